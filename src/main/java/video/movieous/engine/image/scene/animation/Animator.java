package video.movieous.engine.image.scene.animation;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.Interpolator;

/**
 * Moves the shown part (bounds) of an image (rect) over the progress, keeping the aspect ratio of
 * the area it is drawn into.
 */
public abstract class Animator {

    protected final Rect rect;
    protected final RectF bounds;
    protected RectF area;
    private Interpolator interpolator;

    protected Animator(Rect rect, RectF bounds, RectF area) {
        this.rect = rect;
        this.bounds = bounds;
        this.area = area;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setArea(RectF area) {
        this.area = area;
    }

    public void update(float progress) {
        apply(interpolator == null ? progress : interpolator.getInterpolation(progress));
    }

    /**
     * The width and height of the largest window of the area's aspect ratio inside rect.
     */
    protected float[] cropSize() {
        float aspect = area.width() / area.height();
        if (rect.width() / (float) rect.height() > aspect) {
            return new float[]{rect.height() * aspect, rect.height()};
        }
        return new float[]{rect.width(), rect.width() / aspect};
    }

    protected abstract void apply(float p);
}
