/*
 * Keeps one process-wide LruCache of bitmaps by string key. getInstance creates it on the first
 * call under the class lock, and each later call returns that same object, so every caller reads
 * and writes one shared cache.
 */
package org.cyvivan.pencilsketchphotomaker;

import android.graphics.Bitmap;
import android.util.LruCache;

// Filter results kept in memory, least recently used dropped first, within an eighth of the heap.
public class CacheManager {
    private static CacheManager instance;

    private final LruCache<String, Bitmap> cache;

    private CacheManager() {
        int maxKilobytes = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKilobytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are counted in kilobytes to match the budget. With a 256 MB heap the limit
                // is 32768 KB, and a 960x480 ARGB_8888 bitmap counts 1800 KB, so about 18 of them
                // fit.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static synchronized CacheManager getInstance() {
        if (instance == null)
            instance = new CacheManager();
        return instance;
    }

    public Bitmap getBitmap(String key) {
        return cache.get(key);
    }

    public void setBitmap(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }
}
