// Stand-in for Universal Image Loader's DisplayImageOptions: only the caching choices the app sets.
package com.nostra13.universalimageloader.core;

public final class DisplayImageOptions {
    final boolean cacheInMemory;
    final boolean cacheOnDisc;

    private DisplayImageOptions(Builder builder) {
        cacheInMemory = builder.cacheInMemory;
        cacheOnDisc = builder.cacheOnDisc;
    }

    public static class Builder {
        private boolean cacheInMemory;
        private boolean cacheOnDisc;

        /** Keep the decoded bitmap in the memory cache. */
        public Builder cacheInMemory() {
            cacheInMemory = true;
            return this;
        }

        /** Keep the fetched file in the disc cache (loadImage always does). */
        public Builder cacheOnDisc() {
            cacheOnDisc = true;
            return this;
        }

        public DisplayImageOptions build() {
            return new DisplayImageOptions(this);
        }
    }
}
