package video.movieous.engine.image.scene.animation;

import android.graphics.RectF;

/**
 * Slides the area out in the direction (dx, dy), one area width or height at the end.
 */
public class SlideAnimation extends Animation {

    private final int dx;
    private final int dy;
    private final RectF bounds = new RectF();

    public SlideAnimation(RectF maxBounds, int dx, int dy) {
        setArea(maxBounds);
        this.dx = dx;
        this.dy = dy;
    }

    @Override
    public RectF computeBounds(float progress) {
        float p = interpolate(progress);
        bounds.set(area);
        bounds.offset(dx * area.width() * p, dy * area.height() * p);
        return bounds;
    }
}
