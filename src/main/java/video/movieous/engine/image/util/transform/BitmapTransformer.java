package video.movieous.engine.image.util.transform;

import android.graphics.Bitmap;

interface BitmapTransformer {

    /**
     * Receives the bitmap and a scale value; BitmapScaler passes a thread count here.
     */
    Bitmap transform(Bitmap bitmap, float scale);

}
