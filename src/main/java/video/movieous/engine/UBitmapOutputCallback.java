package video.movieous.engine;

import android.graphics.Bitmap;

/**
 * Delivers a captured frame or image.
 */
public interface UBitmapOutputCallback {
    /**
     * The bitmap is passed on as is, with no copy made in this interface.
     */
    void bitmapOutput(Bitmap bitmap);
}
