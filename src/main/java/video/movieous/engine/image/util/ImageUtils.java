/*
 * Computes centered crop rectangles that give a target aspect ratio inside a source size, and
 * creates bitmaps that return null instead of failing on memory exhaustion.
 */
package video.movieous.engine.image.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

public class ImageUtils {

    /**
     * Here cw and ch are the source size and width and height are the target size.
     * computeCropRectF takes the target size first.
     */
    public static Rect computeCropRect(Rect source, int cw, int ch, float width, float height) {
        if (source == null) {
            source = new Rect();
        }
        // Ratios within 0.01 of each other count as equal, so the whole source is used.
        if (Math.abs(width / height - (float) cw / ch) < 0.01) {
            source.top = 0;
            source.left = 0;
            source.bottom = ch;
            source.right = cw;
        } else if ((float) cw / ch > width / height) { // source is wider: crop left and right
            float ratio = height / ch;
            // For a 200x100 source and a 100x100 target, ratio is 1 and left is (200-100)/1/2 =
            // 50, so the crop spans 50 to 150.
            source.left = (int) ((cw * ratio - width) / ratio / 2);
            source.top = 0;
            source.right = cw - source.left;
            source.bottom = ch;
        } else { // source is taller: crop top and bottom
            float ratio = width / cw;
            source.left = 0;
            source.top = (int) ((ch * ratio - height) / ratio / 2);
            source.right = cw;
            source.bottom = ch - source.top;
        }
        return source;
    }

    /**
     * Returns a crop inside cw by ch that has the ratio of width to height, reusing source when it
     * is not null.
     */
    public static RectF computeCropRectF(RectF source, int width, int height, int cw, int ch) {
        if (source == null) {
            source = new RectF();
        }
        // The ratio of the target width and height is matched inside cw by ch; a zero height makes
        // that ratio infinite or NaN.
        if (Math.abs(cw / (float) ch - width / (float) height) < 0.01) {
            source.set(0, 0, cw, ch);
        } else if (width / (float) height > cw / (float) ch) {
            source.left = 0;
            source.right = cw;
            // For a 200x100 target in a 100x100 area, the ratio is 2 and top is 50 -
            // (int)(100/2)/2 = 25, so bottom is 75.
            source.top = ch / 2 - (int) (cw / (width / (float) height)) / 2;
            source.bottom = ch / 2 + (int) (cw / (width / (float) height)) / 2;
        } else {
            source.left = cw / 2 - (int) (ch * (width / (float) height)) / 2;
            source.right = cw / 2 + (int) (ch * (width / (float) height)) / 2;
            source.top = 0;
            source.bottom = ch;
        }
        return source;
    }

    /**
     * Callers must handle null, which is returned when the allocation runs out of memory.
     */
    public static Bitmap createBitmapSafely(int width, int height, Bitmap.Config config) {
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

}
