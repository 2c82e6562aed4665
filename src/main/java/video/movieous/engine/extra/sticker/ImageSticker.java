/*
 * Keeps a texture for a still-image sticker and rebuilds it only when the component's source
 * changes or the component is marked dirty. The bitmap comes from the shared cache by source. It
 * falls back to the component's own bitmap on a cache miss or when dirty. A successful upload
 * clears the dirty flag.
 */
package video.movieous.engine.extra.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.text.TextUtils;

import video.movieous.engine.core.util.BitmapUtils;
import video.movieous.engine.extra.sticker.model.StickerComponent;

public class ImageSticker extends BaseSticker {
    private String lastSource;
    public ImageSticker(Context context, StickerComponent component) {
        super(context, component);
    }

    @Override
    protected void updateTexture() {
        // An empty lastSource never short-circuits, so a sticker whose source is empty re-checks on
        // every frame.
        if (!TextUtils.isEmpty(lastSource) && lastSource.equals(component.source) && !component.dirty) {
            return;
        }
        Bitmap bitmap = bitmapCache.getBitmap(component.source);
        // When dirty, the cached bitmap is ignored so the component's new bitmap is used. If that
        // bitmap is missing, the method returns with dirty still set and tries again on the next
        // frame.
        if (bitmap == null || bitmap.isRecycled() || component.dirty) {
            bitmap = component.bitmap;
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
        }
        if (TextUtils.isEmpty(lastSource) || !lastSource.equals(component.source) || component.dirty) {
            if (textureId != 0) {
                GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                textureId = 0;
            }
            textureId = BitmapUtils.loadTexture(bitmap);
            component.dirty = false;
        }
        lastSource = component.source;
    }
}
