// Stand-in for the GL renderer: an input that plays a video through the given player into its
// own external texture (set up on the first draw), with the player's controls.
package video.movieous.engine.video;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLES20;
import android.view.Surface;

import video.movieous.engine.base.utils.BaseUtils;
import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.core.BaseFilter;
import video.movieous.engine.core.env.GLEnvironment;
import video.movieous.engine.video.player.IMediaPlayer;

public class VideoInput extends BaseFilter implements SurfaceTexture.OnFrameAvailableListener {
    private final GLEnvironment environment;
    private final IMediaPlayer player;
    private SurfaceTexture surfaceTexture;
    private boolean prepared;
    private boolean startWhenPrepared;

    public VideoInput(GLEnvironment environment, IMediaPlayer player, Uri uri, boolean looping,
                      IMediaPlayer.OnPreparedListener preparedListener,
                      IMediaPlayer.OnCompletionListener completionListener) {
        this.environment = environment;
        this.player = player;
        setFragmentShader("#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "uniform samplerExternalOES inputImageTexture;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main() {\n" +
                "   gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "}\n");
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
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        player.setSurface(new Surface(surfaceTexture), surfaceTexture);
    }

    @Override
    protected void updateFrame() {
        surfaceTexture.updateTexImage();
        super.updateFrame();
    }

    @Override
    protected void onDrawFrame() {
        prepareDraw();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(0x8D65, textureId);
        GLES20.glUniform1i(textureUniformHandle, 0);
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
    }
}
