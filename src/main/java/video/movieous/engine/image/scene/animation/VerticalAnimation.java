package video.movieous.engine.image.scene.animation;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Pans the largest window of the area's aspect ratio from the top of the image to its bottom.
 */
public class VerticalAnimation extends Animator {

    public VerticalAnimation(Rect rect, RectF bounds, RectF area) {
        super(rect, bounds, area);
    }

    @Override
    protected void apply(float p) {
        float[] size = cropSize();
        float left = rect.left + (rect.width() - size[0]) / 2;
        float top = rect.top + (rect.height() - size[1]) * p;
        bounds.set(left, top, left + size[0], top + size[1]);
    }
}
