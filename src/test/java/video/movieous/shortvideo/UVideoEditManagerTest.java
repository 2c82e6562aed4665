/*
 * Tests the video editor against Robolectric's shadow media classes. Players are collected as they
 * are created, every player source reports a 2 s duration, each file made by media gets one mono
 * 44.1 kHz audio track, and the input video's metadata describes a 1280x720 recording turned by 90
 * degrees. Time advances through play, which steps the main looper and sleeps so the editor's
 * position thread can run. One test covers playback, pause, seek, looping, trim ranges and stop.
 * Another checks that volumes, music position, stickers, overlay views and cropping reach the
 * players, the view and the render chain, and a third checks that every export path is refused
 * with 20008 and writes no file.
 */
package video.movieous.shortvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import video.movieous.engine.UAVOptions;
import video.movieous.engine.UAudioMixClip;
import video.movieous.engine.UMediaTrimTime;
import video.movieous.engine.UVideoSaveListener;
import video.movieous.engine.base.utils.BaseUtils;
import video.movieous.engine.core.EnvironmentState;
import video.movieous.engine.extra.CropFilter;
import video.movieous.engine.video.player.MediaPlayerWrapper;
import video.movieous.engine.view.UPaintView;
import video.movieous.engine.view.UTextView;
import video.movieous.engine.view.UTextureView;
import video.movieous.shortvideo.control.BaseRecordManager;
import video.movieous.shortvideo.control.RecordConfig;

@RunWith(RobolectricTestRunner.class)
public class UVideoEditManagerTest {
    /**
     * Every MediaPlayer created during a test, gathered by the shadow's create listener so that
     * the music and clip players can be found by their data source.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Activity activity;
    private FrameLayout root;
    private UTextureView view;
    private String video;
    private String music;
    private String clip;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseUtils.init(activity); // the SDK keeps the first test's context, which may be gone by now
        root = new FrameLayout(activity);
        view = new UTextureView(activity);
        root.addView(view, new FrameLayout.LayoutParams(360, 640));
        activity.setContentView(root);
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        // Any data source reports a duration of 2000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // a 1280x720 recording turned by 90 degrees, 2 s long, with 44.1 kHz mono sound
        video = media("in.mp4");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        // The 90-degree rotation makes the upright picture 720x1280, the frame that the crop and
        // export sizes below are measured in.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        music = media("music.m4a");
        clip = media("clip.m4a");
        // With 0 ms this only drains the tasks already due on the main looper.
        play(0);
    }

    /**
     * Writes 16 zero bytes so the file exists, and registers one 44.1 kHz mono AAC track for its
     * path with the shadow extractor.
     */
    private String media(String name) throws Exception {
        File f = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[16]);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getPath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[1024]);
        return f.getPath();
    }

    /** Moves the clock in 100 ms steps, giving the position thread time to run after each. */
    private static void play(int ms) throws InterruptedException {
        // A 300 ms call takes three steps, each followed by 50 ms of real sleep; 0 ms skips the
        // loop.
        for (int t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first collected player whose data source matches the path, or null if none does.
     */
    private MediaPlayer player(String path) {
        for (MediaPlayer mp : players) {
            if (DataSource.toDataSource(path).equals(shadowOf(mp).getDataSource())) {
                return mp;
            }
        }
        return null;
    }

    private boolean playing(String path) {
        return shadowOf(player(path)).getState() == ShadowMediaPlayer.State.STARTED;
    }

    @Test
    public void playbackReportsPositionPausesSeeksLoopsAndStops() throws Exception {
        List<Integer> positions = new ArrayList<>();
        List<String> events = new ArrayList<>();
        UVideoEditManager editor = new UVideoEditManager().init(view, video);
        // the clip mixer's own 100 ms position updates give way to the listener's interval
        editor.addAudioClip(new UAudioMixClip(clip, 0, 1000, 200, 0.5f));
        // The listener asks for a report every 500 ms, so one second of play gives reports at 500
        // and 1000.
        editor.setVideoPlayerListener(new UVideoPlayListener() {
            @Override
            public void onPrepared() {
                events.add("prepared");
            }

            @Override
            public void onCompletion() {
                events.add("completion");
            }

            @Override
            public void onPositionChanged(int currentTimeMs) {
                positions.add(currentTimeMs);
            }
        }, 500);
        editor.start();
        play(0);
        assertTrue(editor.isPlaying());
        play(1000);
        assertEquals(List.of(500, 1000), positions);

        editor.pause();
        play(300);
        assertFalse(editor.isPlaying());
        // The position stays at 1000 through 300 ms of clock while paused.
        assertEquals(1000, editor.getCurrentPosition());
        editor.resume();
        editor.seekTo(1800);
        play(0);
        assertTrue(editor.isPlaying());
        assertEquals(1800, editor.getCurrentPosition());
        play(300); // the end restarts the video from the start
        assertEquals(List.of("prepared", "completion"), events);
        assertTrue(editor.isPlaying());
        // From 1800, 300 ms passes the 2000 ms end; looping restarts at 0 and the remaining 100 ms
        // leaves the position at 100.
        assertEquals(100, editor.getCurrentPosition());

        // within a trim range a frame drawn past its end and the video's end both go back to its start
        editor.setTrimTime(new UMediaTrimTime(500, 1500));
        play(1100);
        // Setting the trim range moved playback to its 500 ms start, since 500 + 1100 = 1600; no
        // frame has been drawn yet, so the position can stand past the 1500 end.
        assertEquals(1600, editor.getCurrentPosition());
        // Drawing a frame past the trim end sends playback back to 500.
        view.requestRender();
        play(0);
        assertEquals(500, editor.getCurrentPosition());
        editor.seekTo(1900);
        play(200);
        assertTrue(editor.isPlaying());
        // From 1900, 200 ms crosses the video's 2000 end, which also returns to the trim start
        // 500; the remaining 100 ms gives 600.
        assertEquals(600, editor.getCurrentPosition());

        // With looping off, the same crossing stops playback instead.
        editor.setLoop(false);
        editor.seekTo(1900);
        play(200);
        assertFalse(editor.isPlaying());

        editor.start();
        play(0);
        // After stop, one second of clock brings no position reports and the position reads 0.
        editor.stop();
        positions.clear();
        play(1000);
        assertFalse(editor.isPlaying());
        assertEquals(0, editor.getCurrentPosition());
        assertEquals(List.of(), positions);
        // a new start reports the position again
        editor.start();
        play(1000);
        assertEquals(List.of(500, 1000), positions);
    }

    @Test
    public void editsReachThePreviewAndTheSound() throws Exception {
        MediaPlayerWrapper videoPlayer = new MediaPlayerWrapper();
        // Passing our own player object lets the test read the video's volume from its shadow.
        UVideoEditManager editor = new UVideoEditManager().init(view, video).setMediaPlayer(videoPlayer);
        editor.setMusicFile(music);
        editor.addAudioClip(new UAudioMixClip(clip, 0, 1000, 200, 0.5f));
        editor.start();
        play(400);
        assertTrue(playing(music));
        assertTrue(playing(clip));
        editor.pause();
        assertFalse(playing(music));
        assertFalse(playing(clip));
        editor.resume();
        play(200);
        assertTrue(playing(music));
        assertTrue(playing(clip));

        editor.setVolume(0.3f, 0.7f);
        // The first value of setVolume becomes the video player's left volume.
        assertEquals(0.3f, shadowOf(videoPlayer).getLeftVolume(), 0f);
        editor.setOriginVolume(0.2f);
        // The original-sound volume replaces the 0.3 set a line earlier.
        assertEquals(0.2f, shadowOf(videoPlayer).getLeftVolume(), 0f);
        editor.setMusicVolume(0.4f);
        assertEquals(0.4f, shadowOf(player(music)).getLeftVolume(), 0f);
        editor.setMusicPositionMs(300);
        play(0);
        // setMusicPositionMs seeks the music player itself to 300 ms.
        assertEquals(300, player(music).getCurrentPosition());

        // a sticker's clock is the video position
        USticker sticker = new USticker().init(USticker.StickerType.TEXT, 200, 60).setText("Hi", Color.WHITE);
        editor.addSticker(sticker);
        sticker.start();
        // Starting the sticker makes its start time the video position in seconds; for example
        // 1500 ms gives 1.5.
        assertEquals(editor.getCurrentPosition() / 1000f, sticker.getStickerRender().getStartTime(), 0f);

        UPaintView paint = new UPaintView(activity);
        UTextView text = new UTextView(activity);
        editor.addPaintView(paint);
        editor.addTextView(text);
        // Paint and text views are added to root, the texture view's parent, and removeTextView
        // detaches the text view again.
        assertSame(root, paint.getParent());
        assertSame(root, text.getParent());
        editor.removeTextView(text);
        assertNull(text.getParent());

        // the crop region is in pixels of the upright 720x1280 picture and must lie inside it
        editor.setCropRegion(100, 10, 720, 720);
        assertEquals(0f, view.getAspectRatio(), 0f);
        // Rows 280 to 1000 of 1280 at full width fit inside the picture and form a square, so the
        // ratio is 1.
        editor.setCropRegion(0, 280, 720, 720);
        assertEquals(1f, view.getAspectRatio(), 0f);
        editor.undoCropRegion();
        // Undoing the crop restores the full picture's 720 / 1280 = 0.5625.
        assertEquals(720f / 1280, view.getAspectRatio(), 0f);
        // the export goes back to the uncropped size
        Object inner = field(editor, UVideoEditManager.class, "mVideoEditManager");
        // The export options sit in the inner manager's config, a private field declared on
        // BaseRecordManager.
        UAVOptions options = ((RecordConfig) field(inner, BaseRecordManager.class, "config")).getOptions();
        assertEquals(720, options.optInt("video-width", 0));
        assertEquals(1280, options.optInt("video-height", 0));

        editor.setOverlayVideoFile(clip, clip);
        editor.stop();
        // Stopping also halts the music and clip players.
        assertFalse(playing(music));
        assertFalse(playing(clip));
        // a crop set while stopped applies once playback starts again
        editor.setCropRegion(0, 280, 720, 720);
        assertEquals(1f, view.getAspectRatio(), 0f);
        editor.start();
        play(0);
        EnvironmentState chain = (EnvironmentState) field(inner, BaseRecordManager.class, "renderManager");
        // Once playback starts, the render chain holds a CropFilter, so the crop set while stopped
        // has reached it.
        assertTrue(chain.getFilters().stream().anyMatch(f -> f instanceof CropFilter));
    }

    /**
     * Looks the field up on the given class, which may be a superclass of the owner's, then lifts
     * the access check before reading it.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void savingTranscodingMergingAndCombiningAreRefusedWithoutLicence() {
        List<Integer> codes = new ArrayList<>();
        UVideoSaveListener listener = new UVideoSaveListener() {
            @Override
            public void onVideoSaveSuccess(String path) {
                codes.add(0);
            }

            @Override
            public void onVideoSaveFail(int code) {
                codes.add(code);
            }

            @Override
            public void onVideoSaveProgress(float progress) {
            }
        };
        String out = new File(activity.getCacheDir(), "out.mp4").getPath();
        UVideoEditManager editor = new UVideoEditManager().init(view, video).setVideoSaveListener(listener);
        editor.save(out);
        editor.transcode(video, out, new UMediaTrimTime(500, 1500), listener);
        editor.mergeVideo(List.of(video, video), out, false, listener);
        editor.mergeVideo(List.of(video), out, true, listener);
        editor.combineClip(out, listener);
        // Five calls give five codes in call order, and the list is checked right after them, so
        // each refusal arrives before its call returns.
        assertEquals(List.of(20008, 20008, 20008, 20008, 20008), codes);
        // None of the refused exports created the output file.
        assertFalse(new File(out).exists());
    }
}
