/*
 * Couples a photo-movie animation to a renderer and an optional MediaPlayer. Calls go in this
 * order: setRenderer, then setConfig, which binds the config to the renderer and creates a fresh
 * clock that reports back to this player, then setDataSource if wanted, then prepare, whose
 * asynchronous load result gates start. Each clock tick arrives in onProgress, which draws that
 * movie time and forwards progress; onEnd restarts clock and music when looping. reset tears down
 * clock, config and music, so setConfig and prepare must run again before playing.
 */
package video.movieous.engine.image;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.image.animation.AnimationController;
import video.movieous.engine.image.animation.ValueAnimationController;
import video.movieous.engine.image.render.Renderer;
import video.movieous.engine.image.util.ApplicationResource;

/**
 * Plays a photo movie: the config's frames drawn through the renderer as the clock of a
 * ValueAnimationController moves, with background music in step.
 */
public class ImagePlayer implements AnimationController.AnimationListener {

    private static final String TAG = "ImagePlayer";
    /**
     * The clock ticks with the display frames.
     */
    private static final int FPS = 60;

    public interface Listener {
        void onProgress(ImagePlayer player, float progress);

        void onPrepared(ImagePlayer player, int duration, int fps);

        void onError(ImagePlayer player);
    }

    private Renderer renderer;
    private AnimationConfig config;
    private ValueAnimationController controller;
    private AnimationController.AnimationListener animationListener;
    private Listener listener;
    private MediaPlayer music;
    private boolean looping;
    private boolean prepared;

    public ImagePlayer(Context context) {
        // Hands the context's resources to the shared ApplicationResource instance.
        ApplicationResource.getInstance().setResources(context.getResources());
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public void setAnimationListener(AnimationController.AnimationListener listener) {
        this.animationListener = listener;
    }

    public void setPlayerListener(Listener listener) {
        this.listener = listener;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        if (music != null) {
            music.setLooping(looping);
        }
    }

    public void setConfig(AnimationConfig config) {
        this.config = config;
        // renderer must already be set; setConfig dereferences it.
        renderer.setConfig(config);
        // Each config gets its own controller, which reports ticks to this player as its
        // AnimationListener.
        controller = new ValueAnimationController(config);
        controller.setListener(this);
    }

    public void setDataSource(Context context, Uri uri) {
        releaseMusic();
        try {
            music = new MediaPlayer();
            music.setDataSource(context, uri);
            // Looping is copied here because setLooping only reaches a player that already exists.
            music.setLooping(looping);
            music.prepare();
        } catch (Exception e) {
            ULog.e(TAG, "music error: " + e);
            releaseMusic();
        }
    }

    /**
     * Loads the images into the sprites, then reports onPrepared, or onError when no frame can be
     * built.
     */
    public void prepare() {
        // Captured so that a load finishing after setConfig or reset has switched configs is
        // ignored, instead of marking the new config prepared.
        final AnimationConfig current = config;
        prepared = false;
        current.load(renderer.getWidth(), renderer.getHeight(), success -> {
            if (current != config) {
                return;
            }
            // prepared is set even when there is no listener, so start still works without one.
            prepared = success;
            if (listener == null) {
                return;
            }
            if (success) {
                listener.onPrepared(ImagePlayer.this, current.getDuration(), FPS);
            } else {
                listener.onError(ImagePlayer.this);
            }
        });
    }

    public void start() {
        // start before a successful prepare does nothing, for the clock and the music alike.
        if (!prepared) {
            return;
        }
        controller.start();
        if (music != null) {
            music.start();
        }
    }

    public void pause() {
        if (controller != null) {
            controller.pause();
        }
        if (music != null && music.isPlaying()) {
            music.pause();
        }
    }

    /**
     * Stops playback and releases the config's sprites and the music.
     */
    public void reset() {
        pause();
        if (controller != null) {
            // Unlinked before being dropped, so a late tick from the old controller cannot call
            // back into this player.
            controller.setListener(null);
            controller = null;
        }
        if (config != null) {
            config.release();
            config = null;
        }
        prepared = false;
        releaseMusic();
    }

    private void releaseMusic() {
        if (music != null) {
            music.release();
            music = null;
        }
    }

    @Override
    public void onStart() {
        if (animationListener != null) {
            animationListener.onStart();
        }
    }

    @Override
    public void onPause() {
        if (animationListener != null) {
            animationListener.onPause();
        }
    }

    @Override
    public void onResume() {
        if (animationListener != null) {
            animationListener.onResume();
        }
    }

    @Override
    public void onEnd() {
        if (animationListener != null) {
            animationListener.onEnd();
        }
        if (looping) {
            // The clock restarts, while the music is only rewound: with setLooping it keeps
            // playing, and seekTo(0) lines it up with the new pass.
            controller.start();
            if (music != null) {
                music.seekTo(0);
            }
        } else if (music != null && music.isPlaying()) {
            music.pause();
        }
    }

    @Override
    public void onProgress(int time) {
        renderer.drawFrame(time);
        if (animationListener != null) {
            animationListener.onProgress(time);
        }
        if (listener != null) {
            // Progress is time divided by the total duration; for example, 4500 ms into a 7000 ms
            // movie (a 1000 ms opening plus two 3000 ms images) reports about 0.64.
            listener.onProgress(this, time / (float) config.getDuration());
        }
    }
}
