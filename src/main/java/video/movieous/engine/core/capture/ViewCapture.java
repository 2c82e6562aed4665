package video.movieous.engine.core.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Draws a view's content (without its translation or rotation) into an ARGB_8888 bitmap of width x height.
 */
public class ViewCapture {

    /**
     * Returns null when the view or the requested size is empty.
     */
    public static Bitmap capture(View view, int width, int height) {
        // Also keeps the scale below from dividing by a zero view size.
        if (width <= 0 || height <= 0 || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The axes scale on their own, so the aspect is kept only when width and height match the
        // view's ratio.
        canvas.scale((float) width / view.getWidth(), (float) height / view.getHeight());
        view.draw(canvas);
        return bitmap;
    }
}
