// Stand-in for the GL renderer: an input that plays a video through the given player into its
// own external texture (set up on the first draw, drawn as the offscreen source draws its own), with the
// player's controls.
package video.movieous.engine.video;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

import video.movieous.engine.base.utils.BaseUtils;
import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.core.env.GLEnvironment;
import video.movieous.engine.media.codec.SurfaceTextureSource;
import video.movieous.engine.video.player.IMediaPlayer;

public class VideoInput extends SurfaceTextureSource implements SurfaceTexture.OnFrameAvailableListener {
    private final GLEnvironment environment;
    private final IMediaPlayer player;
    private boolean prepared;
    private boolean startWhenPrepared;

    public VideoInput(GLEnvironment environment, IMediaPlayer player, Uri uri, boolean looping,
                      IMediaPlayer.OnPreparedListener preparedListener,
                      IMediaPlayer.OnCompletionListener completionListener) {
        this.environment = environment;
        this.player = player;
        player.setLooping(looping);
        if (completionListener != null) {
            player.setOnCompletionListener(completionListener);
        }
        player.setOnPreparedListener(mp -> {
            prepared = true;
            setSize(mp.getVideoWidth(), mp.getVideoHeight());
            if (startWhenPrepared) {
                mp.start();
            }
            if (preparedListener != null) {
                preparedListener.onPrepared(mp);
            }
        });
        try {
            player.setDataSource(BaseUtils.getContext(), uri);
            player.prepareAsync();
        } catch (Exception e) {
            ULog.e("VideoInput", "can not play " + uri + ": " + e);
        }
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    /**
     * Starts or resumes playback; before the player is prepared it starts once prepared.
     */
    public void resume() {
        if (prepared) {
            player.start();
        } else {
            startWhenPrepared = true;
        }
    }

    public void pause() {
        startWhenPrepared = false;
        if (isPlaying()) {
            player.pause();
        }
    }

    public void stop() {
        startWhenPrepared = false;
        if (prepared) {
            player.stop();
            prepared = false;
        }
    }

    public void releasePlayer() {
        prepared = false;
        player.release();
    }

    public void seekTo(int ms) {
        player.seekTo(ms);
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public void setVolume(float left, float right) {
        player.setVolume(left, right);
    }

    int getVideoWidth() {
        return player.getVideoWidth();
    }

    int getVideoHeight() {
        return player.getVideoHeight();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        environment.requestRender();
    }

    @Override
    protected void onInitTexture() {
        super.onInitTexture();
        SurfaceTexture surfaceTexture = getSurfaceTexture();
        surfaceTexture.setOnFrameAvailableListener(this);
        player.setSurface(new Surface(surfaceTexture), surfaceTexture);
    }

    @Override
    protected void updateFrame() {
        getSurfaceTexture().updateTexImage();
        super.updateFrame();
    }
}
