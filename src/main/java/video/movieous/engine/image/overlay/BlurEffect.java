/*
 * Draws an item and a blurred copy of it over the sprite area, fading between them as progress
 * runs. setItems takes the first item as the source and builds the blurred copy from its bitmap at
 * one eighth scale. layout refits that copy whenever the area changes, and render draws nothing
 * until both items exist.
 */
package video.movieous.engine.image.overlay;

import android.graphics.Bitmap;

import java.util.List;

import video.movieous.engine.image.render.Renderer;
import video.movieous.engine.image.scene.Item;
import video.movieous.engine.image.util.ApplicationResource;
import video.movieous.engine.image.util.transform.BitmapScaler;
import video.movieous.engine.image.render.TextureImage;

public class BlurEffect extends Sprite {

    private Item source;
    private Item blurred;

    private float radius = 10;

    @Override
    public void render(Renderer renderer, float p) {
        if (source == null || blurred == null) {
            return;
        }

        renderer.drawTexture(source.texture, source.bounds, area);
        // The blurred copy goes on top with 1 - p, which falls from 1 at p 0 to 0 at p 1.
        renderer.drawTextureBlended(blurred.texture, 0, 1 - p, blurred.bounds, area);
    }

    @Override
    public int getImageCount() {
        return 1;
    }

    @Override
    public void load() {

    }

    @Override
    public void release() {

    }

    @Override
    public void setItems(List<Item> items) {
        super.setItems(items);
        if (items != null && items.size() > 0) {
            source = items.get(0);
        }

        if (source == null) {
            return;
        }
        // The radius grows with screen density: density 3 gives 30.5, and the blur at one eighth
        // scale uses int(30.5 * 0.125) = 3.
        radius = 10 * ApplicationResource.getInstance().getDensity() + 0.5f;
        Bitmap origin = source.texture.getBitmap();
        BitmapScaler fastBlur = new BitmapScaler(origin, 0.125f);
        Bitmap fastBitmap = fastBlur.blur((int) (radius * 0.125f));
        blurred = new Item();
        blurred.texture = new TextureImage(fastBitmap);
        blurred.texture.setOpaque(false);
        blurred.rect.set(0, 0, fastBitmap.getWidth(), fastBitmap.getHeight());
        // The area may still be empty if layout has not run yet; layout fits the copy again.
        blurred.fitInto(area);
    }

    @Override
    public void layout(int left, int top, int right, int bottom) {
        super.layout(left, top, right, bottom);
        if (blurred != null) {
            blurred.fitInto(area);
        }
    }

}
