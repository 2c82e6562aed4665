/*
 * Renders a text sticker into a bitmap and keeps a texture for it, redoing the work when the text
 * changes or the component is marked dirty. On a cache miss or when dirty, it draws the text with
 * the component's paint, or with a derived size and its text colour. The result is rescaled to the
 * component width with its aspect ratio kept, the new size is written back to the component and
 * its box, and the bitmap is cached by text. The texture is then rebuilt and dirty is cleared.
 */
package video.movieous.engine.extra.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.text.TextUtils;

import video.movieous.engine.core.util.BitmapUtils;
import video.movieous.engine.extra.sticker.model.StickerComponent;

public class TextSticker extends BaseSticker {
    private String lastText;

    public TextSticker(Context context, StickerComponent component) {
        super(context, component);
    }

    @Override
    protected void updateTexture() {
        if (!TextUtils.isEmpty(lastText) && lastText.equals(component.source) && !component.dirty) {
            return;
        }
        Bitmap bitmap = bitmapCache.getBitmap(component.source);
        if (bitmap == null || bitmap.isRecycled() || component.dirty) {
            if (component.textPaint != null) {
                bitmap = BitmapUtils.createTextBitmap(component.source, component.textPaint);
            } else if (!TextUtils.isEmpty(component.source)) {
                // The text size is twice the width divided by the character count. For example, a
                // width of 200 and 4 characters gives 100. An empty source has no count and draws
                // nothing new.
                bitmap = BitmapUtils.createColoredTextBitmap(component.source, component.width * 2 / component.source.length(), component.textColor);
            }
            if (bitmap == null || bitmap.isRecycled()) {
                // Returning here leaves dirty set and lastText unchanged, so the next frame tries
                // again.
                return;
            }
            if (bitmap.getWidth() != component.width || bitmap.getHeight() != component.height) {
                // Height follows the bitmap's aspect ratio. For example, a width of 200 and a
                // 400x100 bitmap give a height of 50 and a 200x50 bitmap.
                component.height = (int) (component.width * bitmap.getHeight() * 1.0f / bitmap.getWidth());
                bitmap = BitmapUtils.scaleBitmap(bitmap, component.width, component.height);
            }
            // Keeping the box size equal to the drawn size lets AnchorBox's edge and centre ids
            // resolve against the real text size.
            component.box.width = component.width;
            component.box.height = component.height;
            bitmapCache.putBitmap(component.source, bitmap);
        }

        // Past the early return, the texture is always recreated, even when the bitmap came from
        // the cache.
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
        textureId = BitmapUtils.loadTexture(bitmap);
        component.dirty = false;
        lastText = component.source;
    }
}
