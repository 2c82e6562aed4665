package video.movieous.engine.core.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory bitmaps keyed by path or text, shared by the stickers of one filter; sized by bytes
 * (an eighth of the heap). A miss (or a null key) returns null.
 */
public class BitmapCache {
    /**
     * Capacity in bytes is maxMemory / 8, capped to int, e.g. a 256 MB heap gives 32 MB.
     */
    private final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Must be in bytes to match the capacity; counting entries would let the cache
                    // hold that many bitmaps.
                    return value.getByteCount();
                }
            };

    public Bitmap getBitmap(String key) {
        return key == null ? null : cache.get(key);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }
}
