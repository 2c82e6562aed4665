/*
 * Shrinks a bitmap once at construction with a filtered scale matrix and then blurs that smaller
 * copy through DefaultBitmapTransformer. If memory runs out during scaling, the original bitmap is
 * used instead.
 */
package video.movieous.engine.image.util.transform;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapScaler {

    private final Bitmap sourceBitmap;
    private final BitmapTransformer transformer;
    private Bitmap blurredBitmap;
    static final int processors = Runtime.getRuntime().availableProcessors();
    /**
     * This pool is shared by all instances through static state, with one thread for each
     * available processor.
     */
    static final ExecutorService threadPool = Executors.newFixedThreadPool(processors);

    public BitmapScaler(Bitmap source, float scale) {
        Bitmap preScaled;
        try {
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            // A scale of 0.5 on a 400x200 source gives a 200x100 bitmap. The blur radius then
            // applies to pixels of this copy.
            preScaled = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            // fall back to the unscaled source
            preScaled = source;
        }
        sourceBitmap = preScaled;
        this.transformer = new DefaultBitmapTransformer();
    }

    public Bitmap blur(int radius) {
        // The result is also kept in blurredBitmap.
        return blurredBitmap = transformer.transform(sourceBitmap, radius);
    }

}
