/*
 * Player contract mirroring the android.media.MediaPlayer calls, plus a play speed setter and a
 * two-argument setSurface, so implementations can be swapped behind it. Its callback interfaces
 * hand back the IMediaPlayer rather than a platform player.
 */
package video.movieous.engine.video.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;

public interface IMediaPlayer {

    void setDataSource(Context context, Uri uri)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    void setDataSource(String path)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    void prepare() throws IOException, IllegalStateException;

    void prepareAsync() throws IllegalStateException;

    void start() throws IllegalStateException;

    void stop() throws IllegalStateException;

    void pause() throws IllegalStateException;

    void setPlaySpeed(float speed);

    /**
     * Receives both the Surface and its SurfaceTexture, so an implementation can use whichever it
     * needs.
     */
    void setSurface(Surface surface, SurfaceTexture surfaceTexture);

    void release();

    void reset();

    void setVolume(float leftVolume, float rightVolume);

    void setLooping(boolean looping);

    boolean isLooping();

    boolean isPlaying();

    void seekTo(int msec);

    int getCurrentPosition();

    int getDuration();

    int getVideoWidth();

    int getVideoHeight();

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        /**
         * MediaPlayerWrapper returns this result to the platform player's error callback.
         */
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
