package video.movieous.engine.image.scene.animation;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Zooms in from the largest window of the area's aspect ratio to END_SCALE of its size. The
 * offsets (-1..1) move the window's centre towards an edge of the first window: 1 reaches it.
 */
public class ScaleAnimation extends Animator {

    static final float END_SCALE = 0.8f;

    private final float offsetX;
    private final float offsetY;

    public ScaleAnimation(Rect rect, RectF bounds, RectF area, float offsetX, float offsetY) {
        super(rect, bounds, area);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    protected void apply(float p) {
        float[] size = cropSize();
        float scale = 1 - (1 - END_SCALE) * p;
        float w = size[0] * scale;
        float h = size[1] * scale;
        float cx = rect.exactCenterX() + offsetX * (size[0] - w) / 2;
        float cy = rect.exactCenterY() + offsetY * (size[1] - h) / 2;
        bounds.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
    }
}
