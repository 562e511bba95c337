// Stand-in for Universal Image Loader's LimitedDiscCache (the modified variant with the Boolean flag that
// FlaggedDiscCache overrides): files named by a FileNameGenerator in one directory, oldest deleted past a size limit.
package com.nostra13.universalimageloader.cache.disc;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class LimitedDiscCache {
    protected final File cacheDir;
    protected final FileNameGenerator fileNameGenerator;
    private final int sizeLimit;
    private final Map<File, Long> putDates = new HashMap<File, Long>();
    private int cacheSize;

    /** sizeLimit is in the unit of getSize (bytes for FlaggedDiscCache); 0 or less means no limit. */
    public LimitedDiscCache(File cacheDir, FileNameGenerator fileNameGenerator, int sizeLimit) {
        this.cacheDir = cacheDir;
        this.fileNameGenerator = fileNameGenerator;
        this.sizeLimit = sizeLimit;
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                putDates.put(file, file.lastModified());
                cacheSize += getSize(file);
            }
        }
    }

    protected abstract int getSize(File file);

    /** Records a file written to get(key); the oldest files are deleted while the cache is over its limit. */
    public synchronized void put(String key, File file) {
        if (putDates.put(file, System.currentTimeMillis()) == null)
            cacheSize += getSize(file);
        while (sizeLimit > 0 && cacheSize > sizeLimit && putDates.size() > 1) {
            File oldest = Collections.min(putDates.entrySet(), Map.Entry.comparingByValue()).getKey();
            putDates.remove(oldest);
            cacheSize -= getSize(oldest);
            oldest.delete();
        }
    }

    /** The file for key; it may not exist yet. */
    public File get(String key) {
        return new File(cacheDir, fileNameGenerator.generate(key));
    }

    public void put(String key, File file, Boolean flag) {
        put(key, file);
    }

    public File get(String key, Boolean flag) {
        return get(key);
    }

    /** Deletes the files of cacheDir. */
    public synchronized void clear() {
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files)
                file.delete();
        }
        putDates.clear();
        cacheSize = 0;
    }
}
