package video.movieous.engine.image.scene.animation;

import android.graphics.RectF;
import android.view.animation.Interpolator;

/**
 * Computes a destination rectangle in the area for a progress 0..1.
 */
public abstract class Animation {

    protected final RectF area = new RectF();
    protected Interpolator interpolator;

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setArea(RectF area) {
        this.area.set(area);
    }

    protected float interpolate(float progress) {
        return interpolator == null ? progress : interpolator.getInterpolation(progress);
    }

    public abstract RectF computeBounds(float progress);
}
