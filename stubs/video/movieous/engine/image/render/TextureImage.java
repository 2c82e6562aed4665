// Stand-in for the GL renderer of the photo movie (see the class comment); it draws no pixels.
package video.movieous.engine.image.render;

import android.graphics.Bitmap;

/**
 * Stand-in for the GL renderer: a texture backed by a bitmap; nothing is uploaded.
 */
public class TextureImage {

    private final Bitmap bitmap;

    public TextureImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setOpaque(boolean opaque) {
    }

    /**
     * There is no GL texture to delete; the bitmap belongs to the caller and is not recycled.
     */
    public void release() {
    }
}
