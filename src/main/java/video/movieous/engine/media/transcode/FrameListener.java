/*
 * Contract for a frame receiver: it supplies a SurfaceTexture and is called with each frame's
 * time.
 */
package video.movieous.engine.media.transcode;

import android.graphics.SurfaceTexture;

public interface FrameListener {
    SurfaceTexture getSurfaceTexture();

    void onFrameAvailable(long timeUs);
}
