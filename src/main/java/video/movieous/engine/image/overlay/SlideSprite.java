/*
 * Shows one image in two phases, split by progress: first a pan or zoom animator over the full
 * area, then a slide that moves the image's display bounds. load picks the animator from the first
 * item's aspect ratio, so items must be set before it runs. layout creates the slide once with a
 * random direction and passes every later area to both animations. render draws nothing until load
 * has built the animator and the item has a texture.
 */
package video.movieous.engine.image.overlay;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;

import video.movieous.engine.image.render.Renderer;
import video.movieous.engine.image.scene.Item;
import video.movieous.engine.image.scene.animation.Animation;
import video.movieous.engine.image.scene.animation.Animator;
import video.movieous.engine.image.scene.animation.ScaleAnimation;
import video.movieous.engine.image.scene.animation.SlideAnimation;
import video.movieous.engine.image.scene.animation.VerticalAnimation;

public class SlideSprite extends Sprite {

    private Animator animator;
    private Animation slideAnimation;

    private Item current;
    private float offsetX;
    private float offsetY;
    /**
     * Fraction of progress given to the first phase; the rest goes to the slide.
     */
    private float split = 0.5f;

    public SlideSprite(float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void setSplit(float split) {
        this.split = split;
    }

    @Override
    public void render(Renderer renderer, float p) {
        if (animator == null || current == null || current.texture == null) {
            return;
        }

        if (p < split) {
            // The animator gets its whole range over 0..split, e.g. p 0.4 with split 0.8 drives it
            // to 0.5.
            animator.update(p / split);
            renderer.drawTexture(current.texture, current.bounds, area);
        } else {
            // The slide also gets its whole range, e.g. p 0.75 with split 0.5 drives it to 0.5.
            RectF displayBounds = slideAnimation.computeBounds((p - split) / (1 - split));
            renderer.drawTexture(current.texture, current.bounds, displayBounds);
        }
    }

    @Override
    public int getImageCount() {
        return 1;
    }

    @Override
    public void load() {
        current = items != null && items.size() > 0 ? items.get(0) : null;
        if (current != null) {
            Bitmap bitmap = current.texture.getBitmap();
            float ratio = (float) bitmap.getWidth() / bitmap.getHeight();

            // Images more than 1.2 times wider than tall, e.g. 1920 by 1080 at 1.78, get the
            // vertical animation; all others, e.g. a square at 1.0, get the scale animation with
            // the constructor offsets.
            if (ratio > 1.2f) {
                animator = new VerticalAnimation(current.rect, current.bounds, area);
            } else {
                animator = new ScaleAnimation(current.rect, current.bounds, area, offsetX, offsetY);
            }
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
        }
    }

    @Override
    public void release() {

    }

    @Override
    public void layout(int left, int top, int right, int bottom) {
        super.layout(left, top, right, bottom);

        // The direction is drawn only on the first layout, so later layouts keep it and only move
        // the slide to the new area.
        if (slideAnimation == null) {
            slideAnimation = chooseSlide(area);
            slideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        } else {
            slideAnimation.setArea(area);
        }

        if (animator != null) {
            animator.setArea(area);
        }
    }

    private SlideAnimation chooseSlide(RectF maxBounds) {
        // Math.random is below 1, so n is 0 to 3, and each case sets a unit sign on either x or y.
        final int n = (int) (Math.random() * 4);
        switch (n) {
            case 0:
                return new SlideAnimation(maxBounds, 1, 0);
            case 1:
                return new SlideAnimation(maxBounds, -1, 0);
            case 2:
                return new SlideAnimation(maxBounds, 0, 1);
            case 3:
                return new SlideAnimation(maxBounds, 0, -1);
        }

        return null;
    }
}
