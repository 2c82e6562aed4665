// Stand-in for the GL renderer: the render pipeline. It holds one input filter and an ordered
// chain of stages; each frame it draws the input, hands the texture through the frame listener
// and the chain (recorder stages last), copies it to the frame output and fulfils captures.
package video.movieous.engine.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import video.movieous.engine.UBitmapOutputCallback;
import video.movieous.engine.UVideoFrameListener;
import video.movieous.engine.image.ImageFilter;
import video.movieous.engine.media.codec.SurfaceTextureSource;
import video.movieous.engine.media.record.Recorder;

public class EnvironmentState {
    private final List<FrameSize> filters = new CopyOnWriteArrayList<>();
    private final List<UBitmapOutputCallback> captures = new ArrayList<>();
    private final FrameOutput frameOutput = new FrameOutput();
    private BaseFilter input;
    private UVideoFrameListener listener;
    private int width;
    private int height;
    private int backgroundColor = Color.BLACK;
    private boolean stopped;
    private boolean cleared;

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (listener != null) {
            listener.onSurfaceCreated();
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        setSize(width, height);
        if (listener != null) {
            listener.onSurfaceChanged(width, height);
        }
    }

    public void onSurfaceDestroyed() {
        if (listener != null) {
            listener.onSurfaceDestroyed();
        }
    }

    public synchronized void onDrawFrame(GL10 gl) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(Color.red(backgroundColor) / 255f, Color.green(backgroundColor) / 255f,
                Color.blue(backgroundColor) / 255f, Color.alpha(backgroundColor) / 255f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (cleared) {
            cleared = false;
            return;
        }
        if (stopped || input == null) {
            return;
        }
        input.drawFrame();
        int texture = input.textureId;
        if (listener != null) {
            texture = listener.onDrawFrame(texture, input.getWidth(), input.getHeight());
        }
        FrameSize last = input;
        for (FrameSize filter : filters) {
            if (!(filter instanceof Recorder)) {
                filter.processFrame(texture, last);
                texture = filter.textureId;
                last = filter;
            }
        }
        for (FrameSize filter : filters) {
            if (filter instanceof Recorder) {
                filter.processFrame(texture, last);
            }
        }
        frameOutput.read(width, height);
        deliverCaptures();
    }

    public void setInput(BaseFilter input) {
        this.input = input;
        if (input instanceof SurfaceTextureSource) {
            ((SurfaceTextureSource) input).setPipeline(this);
        }
    }

    public BaseFilter getInput() {
        return input;
    }

    public void addFilter(FrameSize filter) {
        addFilter(filters.size(), filter);
    }

    public void addFilter(int index, FrameSize filter) {
        if (!filters.contains(filter)) {
            filters.add(index, filter);
        }
    }

    public void removeFilter(FrameSize filter) {
        filters.remove(filter);
    }

    public List<FrameSize> getFilters() {
        return filters;
    }

    public FrameOutput getFrameOutput() {
        return frameOutput;
    }

    public EnvironmentState setBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    public EnvironmentState setVideoFrameListener(UVideoFrameListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Delivers on the next drawn frame: for a still image its bitmap, otherwise a bitmap of the
     * output size.
     */
    public synchronized void captureFrame(UBitmapOutputCallback callback, boolean withFilters) {
        // withFilters is ignored in this stub. The callback fires on the next drawn frame, and for
        // any input but a still image it gets a blank bitmap of the output size rather than the
        // frame's pixels.
        captures.add(callback);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Scales the source size into the output size by the fill mode code.
     */
    public void setRenderSize(int sourceWidth, int sourceHeight, int outWidth, int outHeight, int scaleMode) {
        setSize(outWidth, outHeight);
        if (input != null) {
            input.setRenderArea(sourceWidth, sourceHeight, outWidth, outHeight, scaleMode);
        }
    }

    public void prepare() {
        stopped = false;
    }

    public void stop() {
        stopped = true;
    }

    /**
     * The next frame shows the background only.
     */
    public void clearFrame() {
        cleared = true;
    }

    public synchronized void release() {
        if (input != null) {
            input.release();
        }
        for (FrameSize filter : filters) {
            filter.release();
        }
        filters.clear();
        input = null;
    }

    private void deliverCaptures() {
        if (captures.isEmpty()) {
            return;
        }
        Bitmap bitmap;
        if (input instanceof ImageFilter.ImageInput) {
            bitmap = ((ImageFilter.ImageInput) input).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        } else {
            bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        }
        List<UBitmapOutputCallback> pending = new ArrayList<>(captures);
        captures.clear();
        for (UBitmapOutputCallback callback : pending) {
            callback.bitmapOutput(bitmap);
        }
    }

    /**
     * Copies each drawn frame into the caller's buffer (RGBA).
     */
    public static class FrameOutput {
        private ByteBuffer buffer;

        public void setBuffer(ByteBuffer buffer) {
            this.buffer = buffer;
        }

        void read(int width, int height) {
            if (buffer != null && buffer.capacity() >= width * height * 4) {
                buffer.clear();
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            }
        }
    }
}
