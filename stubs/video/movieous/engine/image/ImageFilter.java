// Stand-in for the GL renderer: a still-image source; the bitmap is uploaded as the input
// texture on the first draw, and a capture of its pipeline gives the bitmap.
package video.movieous.engine.image;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import video.movieous.engine.Filter;
import video.movieous.engine.core.BaseFilter;
import video.movieous.engine.core.env.RenderEnvironment;
import video.movieous.engine.core.util.BitmapUtils;

public class ImageFilter extends Filter.FilterBuilder {
    private final ImageInput input;

    public ImageFilter(Bitmap bitmap) {
        input = new ImageInput(bitmap);
    }

    @Override
    public BaseFilter createFilter(RenderEnvironment environment) {
        return input;
    }

    @Override
    public float getAspectRatio(RenderEnvironment environment) {
        return input.getWidth() * 1f / input.getHeight();
    }

    public static class ImageInput extends BaseFilter {
        private final Bitmap bitmap;

        ImageInput(Bitmap bitmap) {
            this.bitmap = bitmap;
            setSize(bitmap.getWidth(), bitmap.getHeight());
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        @Override
        protected void onInitTexture() {
            super.onInitTexture();
            textureId = BitmapUtils.loadTexture(bitmap);
        }

        @Override
        protected void onRelease() {
            super.onRelease();
            if (textureId != 0) {
                GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                textureId = 0;
            }
        }
    }
}
