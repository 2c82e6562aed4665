package video.movieous.engine;

/**
 * GL-thread hooks; onDrawFrame returns the texture to use next.
 */
public interface UVideoFrameListener {
    void onSurfaceCreated();

    void onSurfaceChanged(int width, int height);

    void onSurfaceDestroyed();

    /**
     * Return texId to pass the frame through, or another texture id to replace it.
     */
    int onDrawFrame(int texId, int width, int height);
}
