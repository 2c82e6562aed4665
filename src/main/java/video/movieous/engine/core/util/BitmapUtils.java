package video.movieous.engine.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.text.TextPaint;

import video.movieous.engine.core.bitmap.BitmapDecoder;

/**
 * Bitmaps for the stickers: frame files, one-line text, scaling and the texture upload.
 */
public class BitmapUtils {

    /**
     * A frame file decoded to fit inside width x height.
     */
    public static Bitmap loadBitmap(Context context, String path, int width, int height) {
        // Same null-on-failure rules as BitmapDecoder; a width or height of 0 loads full size.
        return BitmapDecoder.decodeFile(context, path, width, height);
    }

    /**
     * Uploads the bitmap into a new GL texture (linear filtering, clamped) and returns its id.
     */
    public static int loadTexture(Bitmap bitmap) {
        // Needs a current GL context on the calling thread; the caller owns the texture and must
        // delete it.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        // Without mipmaps the default mipmap min filter would leave the texture incomplete;
        // GL_LINEAR avoids that.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamping is also required for non-power-of-two sizes in GLES 2.0.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // Unbinds so later GL calls cannot change this texture by accident.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textures[0];
    }

    /**
     * One line of text on a transparent bitmap as wide as the text and as high as the font's line.
     */
    public static Bitmap createTextBitmap(String text, TextPaint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // At least 1x1, since createBitmap rejects zero sizes, e.g. for empty text.
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // ascent is negative, so -ascent puts the baseline low enough for the tallest glyph to
        // start at y = 0.
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }

    public static Bitmap createColoredTextBitmap(String text, int textSize, int color) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(color);
        return createTextBitmap(text, paint);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // filter true smooths the result; the source bitmap is not recycled here.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
