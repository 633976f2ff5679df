/*
 * Holds one shared LRU cache of bitmap drawables, sized to an eighth of the maximum heap in
 * kilobytes. addToCache raises a drawable's activeRefs before storing it, and entryRemoved lowers
 * it when the entry is evicted or replaced. Each change is followed by recycleIfUnused. hitRatio
 * reports hits over all lookups.
 */
package app.layout;

import android.util.LruCache;

import app.drawable.RecyclingBitmapDrawable;

public final class ImageCache {
    public static ImageCache instance = new ImageCache();

    public static final class BitmapLruCache extends LruCache<String, RecyclingBitmapDrawable> {
        public BitmapLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        public final void entryRemoved(boolean evicted, String key, RecyclingBitmapDrawable oldValue, RecyclingBitmapDrawable newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            // entryRemoved also runs when put replaces a key (evicted false), so the old drawable
            // always loses its reference.
            synchronized (oldValue) {
                oldValue.activeRefs--;
            }
            oldValue.recycleIfUnused();
        }

        @Override
        public final int sizeOf(String key, RecyclingBitmapDrawable value) {
            // Sizes are in kilobytes to match maxSize; a 1920x1080 ARGB_8888 bitmap is 8,294,400
            // bytes, or 8100.
            return value.getBitmap().getByteCount() / 1024;
        }
    }

    public BitmapLruCache cache;

    public ImageCache() {
        int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // With a 256 MB heap limit, memClass is 262144 and the cache holds 32768 KB.
        cache = new BitmapLruCache(memClass / 8);
    }

    public static void addToCache(String key, RecyclingBitmapDrawable value) {
        // This get counts as a hit or miss in hitRatio. An existing key leaves the new value
        // unstored and its count unchanged.
        if (instance.cache.get(key) == null) {
            synchronized (value) {
                value.activeRefs++;
            }
            value.recycleIfUnused();
            instance.cache.put(key, value);
        }
    }

    public static double hitRatio() {
        double d = (double) instance.cache.hitCount();
        int hitCount = instance.cache.hitCount();
        int missCount = instance.cache.missCount();
        // Before any lookup both counts are 0, so this returns NaN.
        return d / ((double) (hitCount + missCount));
    }
}
