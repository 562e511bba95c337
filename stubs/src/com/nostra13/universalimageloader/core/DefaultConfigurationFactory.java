// Stand-in for Universal Image Loader's DefaultConfigurationFactory: only the default file name generator.
package com.nostra13.universalimageloader.core;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

public final class DefaultConfigurationFactory {
    private DefaultConfigurationFactory() {
    }

    public static FileNameGenerator createFileNameGenerator() {
        return new Md5FileNameGenerator();
    }
}
