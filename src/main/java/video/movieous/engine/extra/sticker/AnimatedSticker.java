/*
 * Picks which frame of an animated sticker to show from wall-clock time and keeps one GL texture
 * for that frame. The first call fixes the start time. Each later call maps the time elapsed
 * within the loop to a frame index, gets that frame's bitmap from the shared cache (decoding and
 * caching it on a miss) and rebuilds the texture only when the index changes. The bitmap cache
 * must be set before the first draw.
 */
package video.movieous.engine.extra.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import video.movieous.engine.core.util.BitmapUtils;
import video.movieous.engine.extra.sticker.model.StickerComponent;

/**
 * Plays component.frames in a loop of component.cycleDurationMs milliseconds.
 */
public class AnimatedSticker extends BaseSticker {
    private long startTime = -1;
    private int lastFrame = -1;

    public AnimatedSticker(Context context, StickerComponent component) {
        super(context, component);
    }

    @Override
    protected void updateTexture() {
        if (startTime == -1) {
            startTime = System.currentTimeMillis();
        }

        // A cycleDurationMs of 0 throws ArithmeticException here.
        long elapsed = (System.currentTimeMillis() - startTime) % component.cycleDurationMs;
        // Elapsed time is scaled onto 0..frameCount-1, so the last frame is reached only at the
        // end of the loop. For example, 10 frames, a 1000 ms cycle and 500 ms elapsed give round(9
        // / 1000 * 500) = round(4.5) = 5.
        int frame = Math.round((component.frameCount - 1) * 1.0f / component.cycleDurationMs * elapsed);
        String source = component.frames.get(frame);
        Bitmap bitmap = bitmapCache.getBitmap(source);
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = BitmapUtils.loadBitmap(context, source, component.width, component.height);
            if (bitmap == null || bitmap.isRecycled()) {
                // On a failed load the old texture stays in use and lastFrame is left as it was,
                // so the next draw tries again.
                return;
            }
            bitmapCache.putBitmap(source, bitmap);
        }

        if (lastFrame != frame) {
            if (textureId != 0) {
                GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                textureId = 0;
            }
            textureId = BitmapUtils.loadTexture(bitmap);
        }
        lastFrame = frame;
    }
}
