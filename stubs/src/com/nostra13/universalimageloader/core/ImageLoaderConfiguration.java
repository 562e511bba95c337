// Stand-in for Universal Image Loader's ImageLoaderConfiguration: the builder calls the app makes, plus discCache(..).
package com.nostra13.universalimageloader.core;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.LimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.URLConnectionImageDownloader;

public final class ImageLoaderConfiguration {
    final Context context;
    final int threadPoolSize;
    final int threadPriority;
    final boolean lifo;
    final FIFOLimitedMemoryCache memoryCache;
    final LimitedDiscCache discCache;
    final URLConnectionImageDownloader downloader;

    private ImageLoaderConfiguration(Builder b) {
        context = b.context;
        threadPoolSize = b.threadPoolSize;
        threadPriority = b.threadPriority;
        lifo = b.order == QueueProcessingType.LIFO;
        memoryCache = b.memoryCache;
        discCache = b.discCache;
        downloader = b.downloader;
    }

    public static class Builder {
        private final Context context;
        private int threadPoolSize = 3;
        private int threadPriority = Thread.NORM_PRIORITY - 1;
        private QueueProcessingType order = QueueProcessingType.FIFO;
        private URLConnectionImageDownloader downloader = new URLConnectionImageDownloader();
        private FIFOLimitedMemoryCache memoryCache;
        private LimitedDiscCache discCache;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder threadPoolSize(int threadPoolSize) {
            this.threadPoolSize = threadPoolSize;
            return this;
        }

        /** A java.lang.Thread priority (1 to 10) for the loading threads. */
        public Builder threadPriority(int threadPriority) {
            // Stored as given; the library's builder clamps it to 1 to 10, while
            // Thread.setPriority throws IllegalArgumentException outside that range.
            this.threadPriority = threadPriority;
            return this;
        }

        /** The disc cache given to discCache(..) carries its own size limit. */
        public Builder discCacheSize(int discCacheSize) {
            return this;
        }

        /** Always so here: the memory cache holds one bitmap per address. */
        public Builder denyCacheImageMultipleSizesInMemory() {
            return this;
        }

        /** The disc cache given to discCache(..) carries its own file name generator. */
        public Builder discCacheFileNameGenerator(FileNameGenerator fileNameGenerator) {
            return this;
        }

        public Builder imageDownloader(URLConnectionImageDownloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public Builder tasksProcessingOrder(QueueProcessingType order) {
            this.order = order;
            return this;
        }

        /** Default: an eighth of the heap. */
        public Builder memoryCache(FIFOLimitedMemoryCache memoryCache) {
            this.memoryCache = memoryCache;
            return this;
        }

        public Builder discCache(LimitedDiscCache discCache) {
            this.discCache = discCache;
            return this;
        }

        public ImageLoaderConfiguration build() {
            // No disc cache is made when discCache(..) was not called, so it stays null; the
            // library's builder makes a default one.
            if (memoryCache == null)
                memoryCache = new FIFOLimitedMemoryCache((int) (Runtime.getRuntime().maxMemory() / 8));
            return new ImageLoaderConfiguration(this);
        }
    }
}
