package video.movieous.engine.image.scene;

import android.graphics.Rect;
import android.graphics.RectF;

import video.movieous.engine.image.render.TextureImage;
import video.movieous.engine.image.util.ImageUtils;

/**
 * One picture placed in a sprite: its texture, the full image rect and the part of it shown.
 */
public class Item {
    public TextureImage texture;
    public final Rect rect = new Rect();
    public final RectF bounds = new RectF();

    /**
     * Sets bounds to the centred crop of rect with the aspect ratio of the area.
     */
    public void fitInto(RectF area) {
        ImageUtils.computeCropRectF(bounds, (int) area.width(), (int) area.height(), rect.width(), rect.height());
    }
}
