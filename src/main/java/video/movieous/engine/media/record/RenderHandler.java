/*
 * Draws a GL texture into a window surface on its own thread, sharing the EGL context of the
 * thread that sets the window. All state is guarded by one lock object. create, setWindow and quit
 * each post a request and then wait on the lock until the render thread notifies, while
 * requestFrame only adds to a counter and returns. Under the lock, the run loop rebuilds EGL when
 * a window is pending and takes one pending frame, then draws outside the lock or sleeps until
 * notified. Frames requested while there is no window or the texture id is negative are counted
 * off without drawing.
 */
package video.movieous.engine.media.record;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;

import video.movieous.engine.core.FrameSize;
import video.movieous.engine.core.env.EglEnvironment;

/**
 * Renders frames to a window surface on its own thread.
 */
public final class RenderHandler implements Runnable {
    private final Object lock = new Object();

    private boolean hasPendingWindow;
    private boolean released;
    private int pendingFrames;
    private int textureId = -1;

    private EGLContext eglContext;
    private EglEnvironment eglEnv;
    private EglEnvironment.EglWindowSurface windowSurface;
    private Object pendingWindow;
    private FrameTexture texture;

    /**
     * Starts the render thread and waits until it is running.
     */
    public static RenderHandler create(String name) {
        RenderHandler renderHandler = new RenderHandler();
        // The lock is held while the thread starts, so run cannot reach its first notifyAll until
        // this thread is already waiting, and the wakeup cannot be missed.
        synchronized (renderHandler.lock) {
            new Thread(renderHandler, TextUtils.isEmpty(name) ? "RenderHandler" : name).start();
            try {
                renderHandler.lock.wait();
            } catch (final InterruptedException e) {
            }
        }
        return renderHandler;
    }

    /**
     * the texture id of the Surface.
     */
    public final int getTextureId() {
        return textureId;
    }

    /**
     * Throws for any type other than Surface, SurfaceTexture or SurfaceHolder. The EGL context
     * current on the calling thread is captured here for sharing. The call blocks until the render
     * thread has built its surface in initEgl and notified.
     */
    public final void setWindow(final Object surface, int textureId) {
        if (!(surface instanceof Surface) && !(surface instanceof SurfaceTexture) && !(surface instanceof SurfaceHolder))
            throw new RuntimeException("unsupported window type:" + surface);
        synchronized (lock) {
            if (released) return;
            eglContext = EGL14.eglGetCurrentContext();
            this.textureId = textureId;
            pendingWindow = surface;
            hasPendingWindow = true;
            lock.notifyAll();
            try {
                lock.wait();
            } catch (final InterruptedException e) {
            }
        }
    }

    public final void requestFrame() {
        synchronized (lock) {
            if (released) return;
            // Requests accumulate: three calls before the loop wakes give three separate draws,
            // one per pass.
            pendingFrames++;
            lock.notifyAll();
        }
    }

    public final void quit() {
        synchronized (lock) {
            if (released) return;
            // Blocks until run has left its loop and released EGL, which ends with notifyAll.
            released = true;
            lock.notifyAll();
            try {
                lock.wait();
            } catch (final InterruptedException e) {
            }
        }
    }

    /**
     * this can only called on inner thread.
     */
    @Override
    public final void run() {
        boolean requestFrame;
        synchronized (lock) {
            released = false;
            hasPendingWindow = false;
            pendingFrames = 0;
            lock.notifyAll();
        }
        while (true) {
            synchronized (lock) {
                if (released) break;
                if (hasPendingWindow) {
                    hasPendingWindow = false;
                    initEgl();
                }
                // One frame is taken per pass, so the lock is free while each frame is drawn.
                requestFrame = pendingFrames > 0;
                if (requestFrame) pendingFrames--;
            }
            if (requestFrame) {
                if (eglEnv != null && this.textureId >= 0) {
                    // The window surface is made current on this thread before drawing, and
                    // swapBuffers presents the frame.
                    windowSurface.makeCurrent();
                    texture.drawTexture(this.textureId);
                    windowSurface.swapBuffers();
                }
            } else {
                synchronized (lock) {
                    try {
                        // Sleeps until requestFrame, setWindow or quit notifies. A notify sent since
                        // the check above is seen here, so it is not lost. An interrupt ends the loop
                        // and releases resources.
                        if (!released && !hasPendingWindow && pendingFrames == 0) lock.wait();
                    } catch (final InterruptedException e) {
                        break;
                    }
                }
            }
        }
        // release all resources.
        synchronized (lock) {
            released = true;
            releaseEgl();
            lock.notifyAll();
        }
    }

    private void initEgl() {
        // The surface, texture and environment of any earlier window are torn down first, so a
        // later setWindow replaces the target. This runs on the render thread with the lock held,
        // and the notifyAll at the end releases the waiting setWindow caller.
        releaseEgl();
        eglEnv = new EglEnvironment(eglContext, false);
        windowSurface = eglEnv.createWindowSurface(pendingWindow);
        windowSurface.makeCurrent();
        texture = new FrameTexture();
        pendingWindow = null;
        lock.notifyAll();
    }

    private void releaseEgl() {
        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }
        if (texture != null) {
            texture.release();
            texture = null;
        }
        if (eglEnv != null) {
            eglEnv.release();
            eglEnv = null;
        }
    }

    class FrameTexture extends FrameSize {
        /**
         * Stores the id in the inherited textureId field before the inherited drawFrame is called.
         */
        void drawTexture(int texture) {
            this.textureId = texture;
            drawFrame();
        }
    }
}
