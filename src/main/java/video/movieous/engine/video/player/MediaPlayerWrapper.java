/*
 * Adapts android.media.MediaPlayer to IMediaPlayer by subclassing it. Most interface methods are
 * met by the inherited MediaPlayer methods, and the three listener setters register platform
 * listeners that forward to the IMediaPlayer callbacks, passing this wrapper as the player.
 */
package video.movieous.engine.video.player;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Surface;

import video.movieous.engine.base.utils.ULog;

public class MediaPlayerWrapper extends MediaPlayer implements IMediaPlayer {

    @Override
    public void setOnPreparedListener(final IMediaPlayer.OnPreparedListener listener) {
        // The cast selects MediaPlayer's overload; without it, the lambda would match both
        // setOnPreparedListener methods.
        setOnPreparedListener((MediaPlayer.OnPreparedListener) mp -> notifyPrepared(listener, mp));
    }

    /**
     * The platform player argument is unused; the listener always receives this wrapper.
     */
    private void notifyPrepared(IMediaPlayer.OnPreparedListener listener, MediaPlayer mp) {
        listener.onPrepared(this);
    }

    @Override
    public void setOnCompletionListener(final IMediaPlayer.OnCompletionListener listener) {
        setOnCompletionListener((MediaPlayer.OnCompletionListener) mp -> notifyCompletion(listener, mp));
    }

    private void notifyCompletion(IMediaPlayer.OnCompletionListener listener, MediaPlayer mp) {
        listener.onCompletion(this);
    }

    @Override
    public void setOnErrorListener(final IMediaPlayer.OnErrorListener listener) {
        // The callback's boolean goes back to MediaPlayer, where true marks the error as handled.
        setOnErrorListener((MediaPlayer.OnErrorListener) (mp, what, extra) -> notifyError(listener, mp, what, extra));
    }

    private boolean notifyError(IMediaPlayer.OnErrorListener listener, MediaPlayer mp, int what, int extra) {
        return listener.onError(this, what, extra);
    }

    @Override
    public void setPlaySpeed(float speed) {
        // PlaybackParams need API 23 (M); below that the request is only logged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ULog.w("Current system does not support variable speed playback.");
            return;
        }
        // Changes only the speed of the current params, keeping their other settings.
        setPlaybackParams(getPlaybackParams().setSpeed(speed));
    }

    @Override
    public void setSurface(Surface surface, SurfaceTexture surfaceTexture) {
        setSurface(surface);
    }
}
