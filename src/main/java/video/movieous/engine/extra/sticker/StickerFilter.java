/*
 * Draws a collection of sticker components over each frame as a filter stage. setCollection builds
 * one sticker per component by type and gives each the filter's bitmap cache. setCollection makes
 * no GL calls; textures of dropped stickers are freed later by drawStickers or release. On each
 * draw, with blending on, every sticker receives the shared anchor pair, recomputes its quad for
 * the surface size and draws itself.
 */
package video.movieous.engine.extra.sticker;

import android.content.Context;
import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.core.FilterSpec;
import video.movieous.engine.core.cache.BitmapCache;
import video.movieous.engine.extra.sticker.model.AnchorPair;
import video.movieous.engine.extra.sticker.model.ComponentCollection;
import video.movieous.engine.extra.sticker.model.StickerComponent;

public class StickerFilter extends FilterSpec {
    protected ComponentCollection collection;
    protected List<BaseSticker> stickers = new ArrayList<>();
    // Replaced stickers whose textures are deleted on the next draw, on the GL thread.
    protected List<BaseSticker> replaced = new ArrayList<>();
    protected Context context;
    protected AnchorPair anchorPair;

    public StickerFilter(Context context) {
        this.context = context;
    }

    /**
     * Replaces all stickers; the old ones' textures are released on the next draw. A component
     * whose type is not handled here is skipped.
     */
    public void setCollection(ComponentCollection collection) {
        this.collection = collection;
        replaced.addAll(stickers);
        stickers.clear();
        for (StickerComponent component : this.collection.components) {
            BaseSticker sticker = null;
            switch (component.type) {
                case TEXT:
                    sticker = new TextSticker(context, component);
                    break;
                case IMAGE:
                    sticker = new ImageSticker(context, component);
                    break;
                case FILE:
                    sticker = new AnimatedSticker(context, component);
                    break;
            }
            if (sticker != null) {
                // Stickers get the cache the filter holds at this moment. A later setBitmapCache
                // pushes any new cache to the current stickers.
                sticker.setBitmapCache(bitmapCache);
                stickers.add(sticker);
            }
        }
    }

    public void setAnchorPair(AnchorPair anchorPair) {
        this.anchorPair = anchorPair;
    }

    @Override
    public void release() {
        super.release();
        // Frees textures in both lists. replaced is not cleared here, but a second release finds
        // texture ids already reset to 0.
        for (BaseSticker sticker : stickers) {
            sticker.releaseTexture();
        }
        for (BaseSticker sticker : replaced) {
            sticker.releaseTexture();
        }
    }

    @Override
    public void setBitmapCache(BitmapCache cache) {
        super.setBitmapCache(cache);
        for (BaseSticker sticker : stickers) {
            sticker.setBitmapCache(cache);
        }
    }

    @Override
    protected void syncSize() {
        super.syncSize();
        if (anchorPair != null) {
            // AnchorPair resolves edge and centre ids against width and height, so the anchors
            // follow the frame size.
            anchorPair.width = frameWidth;
            anchorPair.height = frameHeight;
        }
    }

    @Override
    protected void drawStickers() {
        super.drawStickers();
        for (BaseSticker sticker : replaced) {
            sticker.releaseTexture();
        }
        replaced.clear();

        GLES20.glEnable(GLES20.GL_BLEND);
        // Source colour is added unscaled and the destination is scaled by one minus source alpha,
        // which suits textures with premultiplied alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        for (BaseSticker sticker : stickers) {
            // Every sticker shares one anchor pair. It must be set before drawing any sticker,
            // since updateVertices reads it.
            sticker.setAnchorPair(anchorPair);
            // The quad is rebuilt on every frame and normalized against the surface size, not the
            // frame size.
            sticker.updateVertices(getSurfaceWidth(), getSurfaceHeight());
            sticker.draw(textureUniformHandle, attributePosition, attributeTextureCoordinate, coordinateBuffers[2]);
        }

        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
