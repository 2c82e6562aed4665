package video.movieous.engine.image.util.transform;

import android.graphics.Bitmap;

interface BitmapTransformer {

    /**
     * Receives the bitmap and the blur radius in its pixels.
     */
    Bitmap transform(Bitmap bitmap, float radius);

}
