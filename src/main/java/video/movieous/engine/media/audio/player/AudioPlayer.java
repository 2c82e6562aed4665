/*
 * Plays one audio source at a time through a single MediaPlayer that the constructor creates and
 * sets to loop. setDataSource resets the player and prepares it synchronously, and then start,
 * pause, seekTo and stop control it. stop leaves the player prepared and rewound, so start can be
 * called again without loading the source again. The volume given to setVolume is stored and
 * applied again on every start. On KitKat and later, the player gets a subtitle controller through
 * reflection before it is used.
 */
package video.movieous.engine.media.audio.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import video.movieous.engine.base.utils.BaseUtils;
import video.movieous.engine.base.utils.ULog;

public class AudioPlayer implements PlayerControl {
    private String dataSource;
    private MediaPlayer mediaPlayer;

    private MediaPlayer.OnErrorListener errorListener;

    /**
     * Last volume passed to setVolume, used for both channels. start applies it again before
     * playing, and it starts at full volume.
     */
    private float volume = 1f;

    public AudioPlayer() {
        Context context = BaseUtils.getContext();
        mediaPlayer = createMediaPlayer(context);
        // Looping is on from construction, and setLooping can turn it off.
        mediaPlayer.setLooping(true);
    }

    private VolumeFadeTask fadeTask;

    class VolumeFadeTask implements Runnable {
        AudioPlayer player;
        private Handler handler;
        private int duration;
        private long startTime;
        private boolean cancelled;

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            long time = System.currentTimeMillis();
            if (startTime == 0) {
                startTime = time;
            }
            if (time - startTime > duration) {
                synchronized (this) {
                    if (player.isPlaying()) {
                        player.mediaPlayer.stop();
                        try {
                            player.mediaPlayer.prepare();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return;
            }
            player.applyVolume(1F - (time - startTime) / (float)duration);
            handler.postDelayed(this, 50);
        }

        public void cancel() {
            cancelled = true;
            handler.removeCallbacks(this);
            synchronized (this) {
                if (player.isPlaying()) {
                    player.mediaPlayer.stop();
                    try {
                        player.mediaPlayer.prepare();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    @Override
    public void start() {
        if (fadeTask != null) {
            fadeTask.cancel();
            fadeTask = null;
        }
        // Only starts a player that is not already playing. An IllegalStateException, for example
        // from a player with no prepared source, is printed and ignored.
        if (!isPlaying()) {
            applyVolume(volume);
            try {
                mediaPlayer.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does something only while playing, so a paused player keeps its position. After
     * MediaPlayer.stop the player must be prepared again before it can start, which is why prepare
     * comes next and then the rewind to 0.
     */
    public void stop() {
        if (isPlaying()) {
            mediaPlayer.stop();
            try {
                mediaPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer.seekTo(0);
        }
    }

    /**
     * Below KitKat this returns a plain player. Otherwise it builds an
     * android.media.SubtitleController through reflection, with a null time provider and listener.
     * It sets the controller's private mHandler to a Handler on the calling thread's Looper and
     * passes the controller to MediaPlayer.setSubtitleAnchor. Any reflection failure, including a
     * thread with no Looper, is logged, and the player is still returned without the controller.
     */
    private MediaPlayer createMediaPlayer(Context context) {
        MediaPlayer mp = new MediaPlayer();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return mp;
        }
        try {
            Class<?> mediaTimeProviderClazz = Class.forName(
                    "android.media.MediaTimeProvider");
            Class<?> subtitleControllerClazz = Class.forName(
                    "android.media.SubtitleController");
            Class<?> anchorClazz = Class.forName(
                    "android.media.SubtitleController$Anchor");
            Class<?> listenerClazz = Class.forName(
                    "android.media.SubtitleController$Listener");
            Constructor<?> constructor = subtitleControllerClazz.getConstructor(
                    new Class<?>[]{Context.class, mediaTimeProviderClazz, listenerClazz});
            Object subtitleInstance = constructor.newInstance(context, null, null);
            Field handlerField = subtitleControllerClazz.getDeclaredField("mHandler");

            handlerField.setAccessible(true);
            try {
                handlerField.set(subtitleInstance, new Handler());
            } catch (IllegalAccessException e) {
                return mp;
            } finally {
                // Access is reset whether or not the set succeeds. An IllegalAccessException
                // returns the player before the anchor is set.
                handlerField.setAccessible(false);
            }

            Method setSubtitleAnchorMethod = mp.getClass().getMethod("setSubtitleAnchor",
                    subtitleControllerClazz, anchorClazz);
            setSubtitleAnchorMethod.invoke(mp, subtitleInstance, null);
        } catch (Exception e) {
            ULog.e("AudioPlayer", "getMediaPlayer crash ,exception = " + e );
        }
        return mp;
    }
    /**
     * Sets the left and right channels to the same value. Exceptions from the player are printed
     * and swallowed.
     */
    private void applyVolume(float value) {
        try {
            mediaPlayer.setVolume(value, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void release() {
        mediaPlayer.release();
    }

    /**
     * Synchronized with getDataSource. reset clears any earlier source so the same player can be
     * reused, and prepare blocks until the source is ready. The stored dataSource changes only
     * after prepare succeeds, so after a failure it still holds the earlier value. An IOException
     * goes to the error listener, if one is set, as MEDIA_ERROR_IO. Other exceptions from
     * MediaPlayer propagate.
     */
    @Override
    public synchronized void setDataSource(String dataSource){
        try {

            mediaPlayer.reset();
            mediaPlayer.setDataSource(dataSource);
            mediaPlayer.prepare();
            this.dataSource = dataSource;
        } catch (IOException e) {
            e.printStackTrace();
            if (errorListener != null) {
                errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_IO, 0);
            }
        }

    }

    public void setLooping(boolean looping) {
        mediaPlayer.setLooping(looping);
    }

    /**
     * The value is stored even if the player rejects it, so the next start applies it again.
     */
    public void setVolume(float volume) {
        this.volume = volume;
        applyVolume(volume);
    }

    /**
     * MediaPlayer.isPlaying throws IllegalStateException in some states. This method reports those
     * states as not playing, and start, stop and pause use that result to skip their work.
     */
    @Override
    public boolean isPlaying() {
        try {
            return mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * The position is in milliseconds, as MediaPlayer.seekTo expects.
     */
    @Override
    public void seekTo(int position) {
        mediaPlayer.seekTo(position);

    }

    @Override
    public synchronized String getDataSource() {
        return dataSource;
    }
}
