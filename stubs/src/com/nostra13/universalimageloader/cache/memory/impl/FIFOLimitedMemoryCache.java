// Stand-in for Universal Image Loader's FIFOLimitedMemoryCache: bitmaps by address, the oldest dropped past a byte limit.
package com.nostra13.universalimageloader.cache.memory.impl;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class FIFOLimitedMemoryCache {
    private final int sizeLimit;
    private final Map<String, Bitmap> bitmaps = new LinkedHashMap<String, Bitmap>();
    private int size;

    /** sizeLimit is in bytes. */
    public FIFOLimitedMemoryCache(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    public synchronized Bitmap get(String key) {
        return bitmaps.get(key);
    }

    public synchronized void put(String key, Bitmap value) {
        Bitmap old = bitmaps.remove(key);
        if (old != null)
            size -= old.getByteCount();
        bitmaps.put(key, value);
        size += value.getByteCount();
        Iterator<Bitmap> oldestFirst = bitmaps.values().iterator();
        // The newest bitmap stays past the limit; the library holds one not under the limit only
        // by weak reference.
        while (size > sizeLimit && bitmaps.size() > 1) {
            size -= oldestFirst.next().getByteCount();
            oldestFirst.remove();
        }
    }

    public synchronized void clear() {
        bitmaps.clear();
        size = 0;
    }
}
