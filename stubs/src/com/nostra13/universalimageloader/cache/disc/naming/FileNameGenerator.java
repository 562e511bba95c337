// Stand-in for Universal Image Loader's FileNameGenerator: names a cache file after an image address.
package com.nostra13.universalimageloader.cache.disc.naming;

public interface FileNameGenerator {
    String generate(String imageUri);
}
