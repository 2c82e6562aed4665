// Stand-in for the GL renderer of the photo movie (see the class comment); it draws no pixels.
package video.movieous.engine.image.render;

import android.graphics.RectF;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.image.AnimationConfig;

/**
 * Stand-in for the GL renderer: draws the frame of its config at a given time. It draws no
 * pixels; it keeps the output size and the arguments of the draw calls of the last frame.
 */
public class Renderer {

    /**
     * The arguments of one draw call.
     */
    public static class DrawCall {
        public final TextureImage texture;
        public final RectF src;
        public final RectF dst;

        DrawCall(TextureImage texture, RectF src, RectF dst) {
            this.texture = texture;
            this.src = new RectF(src);
            this.dst = new RectF(dst);
        }
    }

    private AnimationConfig config;
    private int width;
    private int height;
    private int frameTime = -1;
    private final List<DrawCall> drawCalls = new ArrayList<>();

    public Renderer() {
    }

    /**
     * A detached copy with the same output size and no view.
     */
    public Renderer(Renderer other) {
        width = other.getWidth();
        height = other.getHeight();
    }

    public void setConfig(AnimationConfig config) {
        this.config = config;
    }

    public AnimationConfig getConfig() {
        return config;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Binds the output to an encoder's input surface of the given size.
     */
    public void setSurface(Surface surface, int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Draws the config's frame at the given time in ms; bound to a surface, the frame is presented
     * with that time.
     */
    public synchronized void drawFrame(int timeMs) {
        drawCalls.clear();
        frameTime = timeMs;
        if (config != null) {
            config.draw(this, timeMs);
        }
    }

    public void drawTexture(TextureImage texture, RectF src, RectF dst) {
        drawCalls.add(new DrawCall(texture, src, dst));
    }

    public void drawTextureBlended(TextureImage texture, int color, float alpha, RectF src, RectF dst) {
        drawCalls.add(new DrawCall(texture, src, dst));
    }

    public synchronized List<DrawCall> getDrawCalls() {
        return new ArrayList<>(drawCalls);
    }

    public int getFrameTime() {
        return frameTime;
    }

    public void release() {
    }
}
