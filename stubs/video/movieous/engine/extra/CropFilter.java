// Stand-in for the GL renderer: samples only the crop rect (normalised 0..1) of its input.
package video.movieous.engine.extra;

import android.graphics.RectF;

import video.movieous.engine.core.BaseFilter;

public class CropFilter extends BaseFilter {
    private RectF cropRect = new RectF(0f, 0f, 1f, 1f);

    public void setCropRect(RectF rect) {
        cropRect = rect;
        coordinateBuffers[1] = floatBuffer(rect.left, rect.top, rect.right, rect.top,
                rect.left, rect.bottom, rect.right, rect.bottom);
    }

    public RectF getCropRect() {
        return cropRect;
    }
}
