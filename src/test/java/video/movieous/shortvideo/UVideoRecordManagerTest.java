/*
 * Drives UVideoRecordManager under Robolectric with shadowed cameras, microphone, media player and
 * media extractor, and checks what reaches its listeners and the files it writes. setUp empties
 * the shared event list and installs these fakes before each test. preview() and surface() then
 * act out the view being laid out and the system handing it a surface. The record, audio and save
 * listeners are static and all append to one events list, which the tests compare in order.
 * recordClip pairs a fresh finished latch with onRecordFinish, so a clip is waited for only
 * through that helper. Each test builds its own manager, starts its preview before recording and
 * releases it at the end.
 */
package video.movieous.shortvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Looper;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import video.movieous.engine.base.utils.BaseUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import video.movieous.engine.UAudioFrameListener;
import video.movieous.engine.UCameraFocusListener;
import video.movieous.engine.URecordListener;
import video.movieous.engine.UVideoFrameListener;
import video.movieous.engine.UVideoSaveListener;
import video.movieous.engine.view.UTextureView;

@RunWith(RobolectricTestRunner.class)
public class UVideoRecordManagerTest {
    /** Events of the record listener, the focus listener and the save listener, in order. */
    static final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Replaced by recordClip before each clip and counted down by onRecordFinish; volatile so the
     * listener, whatever thread calls it, sees the latch recordClip set.
     */
    static volatile CountDownLatch finished;
    /**
     * Reset by recordClip and incremented by the audio listener while recordClip's polling loop
     * reads it.
     */
    static volatile int audioFrames;

    @Before
    public void setUp() {
        // The static listeners and this list outlive each test, so it starts empty here for the
        // order checks.
        events.clear();
        // Both permissions are granted on the application before any test opens the camera or the
        // microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        BaseUtils.init(RuntimeEnvironment.getApplication()); // the SDK keeps the first test's context
        // Any data source given to a MediaPlayer reports a 1000 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Camera ids equal the facing constants, so id 0 is the back camera and id 1 the front
        // one, which getLastOpenedCameraId is checked against later.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // The microphone gives 16-bit stereo samples of value 16 at 44100 Hz, paced like a real one.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeps for the play time of the requested bytes at 4 bytes per stereo frame:
                    // 4096 bytes gives 4096000 / 176400 = 23 ms.
                    Thread.sleep(size * 1000L / (44100 * 4));
                } catch (InterruptedException ignored) {
                }
                // Even bytes 0x10 and odd bytes 0 make every little-endian 16-bit sample 16, the
                // microphone value the music test expects.
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (byte) (i % 2 == 0 ? 0x10 : 0x00);
                }
                // Always fills the whole request, so no read comes up short.
                return size;
            }
        });
    }

    /**
     * Builds a resumed activity whose content is a 360x640 UTextureView inside a FrameLayout, then
     * runs the main looper so the view is attached and laid out before a manager is bound to it.
     */
    static UTextureView preview() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        UTextureView view = new UTextureView(activity);
        root.addView(view, new FrameLayout.LayoutParams(360, 640));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /** The system hands the shown view its surface, after the preview was started (onResume). */
    static void surface(UTextureView view) {
        // Calls the listener directly with a texture named 0 at the view's 360x640, the size the
        // video frame listener later reports.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 360, 640);
    }

    /**
     * Shared by every test; onRecordFinish needs the finished latch that recordClip sets before a
     * clip is stopped.
     */
    static final URecordListener RECORD_LISTENER = new URecordListener() {
        @Override
        public void onRecordStart() {
            events.add("start");
        }

        @Override
        public void onRecordFinish(String file, long durationMs) {
            events.add("finish");
            finished.countDown();
        }

        @Override
        public void onClipChanged(long totalDurationMs, int clipCount) {
            events.add("clips " + clipCount + " " + totalDurationMs);
        }
    };

    /**
     * Counts chunks for recordClip's wait; a microphone failure shows up in events instead.
     */
    static final UAudioFrameListener AUDIO_LISTENER = new UAudioFrameListener() {
        @Override
        public void onAudioFrameAvailable(ByteBuffer buf, int size, long ptsUs) {
            audioFrames++;
        }

        @Override
        public void onAudioRecordFailed(int code) {
            events.add("audio failed " + code);
        }
    };

    /** Records until the microphone gave a few chunks, then stops and waits for the finished clip. */
    static void recordClip(Runnable start, Runnable stop) throws InterruptedException {
        // A new latch and counter for each clip, so the wait covers only this clip's chunks and
        // finish.
        finished = new CountDownLatch(1);
        audioFrames = 0;
        start.run();
        // Polls every 20 ms for at most 250 rounds, about 5 s, and goes on once 8 chunks of about
        // 23 ms each arrived, so each clip holds at least about 184 ms of audio.
        for (int i = 0; i < 250 && audioFrames < 8; i++) {
            Thread.sleep(20);
        }
        stop.run();
        // onRecordFinish must arrive within 5 s of the stop call.
        assertTrue(finished.await(5, TimeUnit.SECONDS));
    }

    /**
     * Expects the combine call to have reported failure 20008 through the save listener by the
     * time it returns, and no output file.
     */
    static void assertLicenceRefusesCombine(java.util.function.BiConsumer<String, UVideoSaveListener> combine) {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "combined.mp4");
        combine.accept(out.getPath(), new UVideoSaveListener() {
            @Override
            public void onVideoSaveSuccess(String path) {
                events.add("saved");
            }

            @Override
            public void onVideoSaveFail(int code) {
                events.add("save failed " + code);
            }

            @Override
            public void onVideoSaveProgress(float progress) {
            }
        });
        assertEquals("save failed 20008", events.get(events.size() - 1));
        assertFalse(out.exists());
    }

    static Camera camera(UVideoRecordManager manager) {
        // Reads the private camera field of the inner mVideoRecordManager by reflection, so
        // renaming that field breaks these tests.
        return ReflectionHelpers.getField(manager.mVideoRecordManager, "camera");
    }

    private static void setCameraParameters(Camera camera, String flattened) {
        Camera.Parameters params = camera.getParameters();
        // The given pairs are appended to the current flattened string, so unflatten keeps every
        // existing key and adds or overrides the listed ones.
        params.unflatten(params.flatten() + ";" + flattened);
        camera.setParameters(params);
    }

    /** Clips with the microphone's audio; count and duration follow recording, removing and releasing. */
    @Test
    public void recordsClipsThenRemovesThemAndCombineIsRefused() throws Exception {
        UTextureView view = preview();
        UVideoRecordManager manager = new UVideoRecordManager().init(view)
                .setRecordListener(RECORD_LISTENER).setAudioFrameListener(AUDIO_LISTENER)
                .setVideoFrameListener(new UVideoFrameListener() {
                    @Override
                    public void onSurfaceCreated() {
                    }

                    @Override
                    public void onSurfaceChanged(int width, int height) {
                        events.add("surface " + width + "x" + height);
                    }

                    @Override
                    public void onSurfaceDestroyed() {
                    }

                    @Override
                    public int onDrawFrame(int texId, int width, int height) {
                        events.add("draw " + width + "x" + height);
                        return texId;
                    }
                });
        manager.startPreview();
        // With no facing chosen, the first preview opens the front camera, id 1.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        Camera first = camera(manager);
        // a front sensor at 0 degrees needs no display turn
        assertEquals(0, shadowOf(first).getDisplayOrientation());
        surface(view);
        assertTrue(shadowOf(first).isPreviewing());
        // the first frame reaches the caller's listener with the turned preview size
        assertEquals(List.of("surface 360x640", "draw 480x640"), events);
        // Cleared so the clip events below are compared from their start.
        events.clear();
        // starting the preview again (the app's "back") first lets the open camera go
        manager.startPreview();
        assertTrue(shadowOf(first).isReleased());
        assertTrue(shadowOf(camera(manager)).isPreviewing());

        // Each call returns only after 8 microphone chunks and the finish callback.
        recordClip(manager::startRecord, manager::stopRecord);
        assertFalse(manager.isRecording());
        recordClip(manager::startRecord, manager::stopRecord);
        assertEquals(2, manager.getClipCount());
        int total = manager.getClipsDurationMs();
        // each 4096-byte chunk of 16-bit stereo at 44100 Hz lasts about 23 ms
        assertTrue("duration " + total, total >= 2 * 7 * 23 && total < 5000);
        // The first clip's duration is not known to the test, so its clips event is cut to "clips
        // 1"; the second must carry the same total getClipsDurationMs returns, and each clips
        // event comes between start and finish.
        assertEquals(List.of("start", "clips 1", "finish", "start", "clips 2 " + total, "finish"),
                events.stream().map(e -> e.startsWith("clips 1") ? "clips 1" : e).toList());
        // Each clip has its own file, and the second one is not empty.
        List<String> paths = manager.mVideoRecordManager.getClipPathList();
        assertNotEquals(paths.get(0), paths.get(1));
        assertTrue(new File(paths.get(1)).length() > 0);

        // Combining the two clips fails with code 20008 and writes nothing.
        assertLicenceRefusesCombine(manager::combineClip);

        // Removing the last clip deletes its file and reports the remaining count and duration
        // through onClipChanged.
        manager.removeLastClip();
        assertEquals(1, manager.getClipCount());
        assertFalse(new File(paths.get(1)).exists());
        assertEquals("clips 1 " + manager.getClipsDurationMs(), events.get(events.size() - 1));
        // Removing all clips deletes the remaining file and reports zero clips and 0 ms.
        manager.removeAllClips();
        assertEquals(0, manager.getClipCount());
        assertEquals(0, manager.getClipsDurationMs());
        assertFalse(new File(paths.get(0)).exists());
        assertEquals("clips 0 0", events.get(events.size() - 1));

        // The assertion right after requestRender needs the bitmap callback to have run by then.
        manager.captureVideoFrame(bitmap -> events.add("frame"));
        view.requestRender(); // as the camera's next frame does
        assertEquals("frame", events.get(events.size() - 1));
        Camera second = camera(manager);
        // Stopping the preview releases the camera the second startPreview opened.
        manager.stopPreview();
        assertTrue(shadowOf(second).isReleased());
        manager.release();
    }

    /** Camera switch, zoom, flash (also as the light around recording) and tap-to-focus. */
    @Test
    public void switchesCameraZoomsLightsAndFocuses() throws Exception {
        UTextureView view = preview();
        UVideoRecordManager manager = new UVideoRecordManager().init(view)
                .setRecordListener(RECORD_LISTENER).setAudioFrameListener(AUDIO_LISTENER);
        manager.startPreview();
        surface(view);
        Camera front = camera(manager);
        // Switching goes from the front to the back camera, id 0, releasing the old camera and
        // previewing on the new one.
        manager.switchCamera();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isReleased());
        Camera camera = camera(manager);
        assertTrue(shadowOf(camera).isPreviewing());

        // The camera's parameters as first set list no zoom or flash, so both report unsupported
        // and the light cannot be turned on.
        assertFalse(manager.isCameraZoomSupported());
        assertFalse(manager.isCameraFlashSupported());
        assertFalse(manager.turnCameraLight(true));
        // From here: zoom up to 60, flash modes off and torch, and one focus area.
        setCameraParameters(camera, "zoom-supported=true;max-zoom=60;flash-mode-values=off,torch;max-num-focus-areas=1");
        assertTrue(manager.isCameraZoomSupported());
        // The zoom argument acts as a percentage of max-zoom: 50 of 60 gives 30, and 150 is held
        // at 60.
        manager.setCameraZoom(50);
        assertEquals(30, camera.getParameters().getZoom());
        manager.setCameraZoom(150);
        assertEquals(60, camera.getParameters().getZoom());
        assertTrue(manager.isCameraFlashSupported());
        // red-eye is not among the listed flash modes, so it is refused.
        assertFalse(manager.setCameraFlashMode("red-eye"));

        // With the light enabled, the torch is on once startRecord returns and off again after
        // stopRecord.
        manager.setLightOnEnalbed(true);
        recordClip(() -> {
            manager.startRecord();
            events.add("light " + camera.getParameters().getFlashMode());
        }, manager::stopRecord);
        assertEquals("off", camera.getParameters().getFlashMode());
        assertTrue(events.contains("light torch"));

        manager.setFocusListener(new UCameraFocusListener() {
            @Override
            public void onManualFocusStart(boolean success) {
                events.add("focus start " + success);
            }

            @Override
            public void onManualFocusStop(boolean success) {
                events.add("focus stop " + success);
            }
        });
        // Tapping at 100,200 asks the camera to autofocus on one area.
        manager.focus(100, 200);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // the tap's area in the driver's -1000..1000 space: a tenth of the 360x640 view's width
        assertEquals(new Rect(-544, -431, -344, -319), camera.getParameters().getFocusAreas().get(0).rect);
        // A successful focus leaves start then stop, both true, as the last two events.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(List.of("focus start true", "focus stop true"), events.subList(events.size() - 2, events.size()));
        manager.release();
    }

    /** Background music is decoded and mixed into the recorded microphone audio at the set volumes. */
    @Test
    public void mixesBackgroundMusicIntoTheRecording() throws Exception {
        // One second of 16-bit stereo music with every sample 1000, little-endian like the
        // microphone's bytes.
        ByteBuffer music = ByteBuffer.allocate(44100 * 4).order(ByteOrder.LITTLE_ENDIAN);
        while (music.hasRemaining()) {
            music.putShort((short) 1000);
        }
        // Served by the shadow extractor as a raw 44100 Hz stereo track under /music.m4a; no other
        // path is registered.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/music.m4a"),
                MediaFormat.createAudioFormat("audio/raw", 44100, 2), music.array());
        UVideoRecordManager manager = new UVideoRecordManager().init(preview())
                .setRecordListener(RECORD_LISTENER).setAudioFrameListener(AUDIO_LISTENER);
        manager.startPreview();
        // music that cannot be decoded leaves the microphone's audio as it is
        manager.setMusicFile("/missing.m4a");
        recordClip(manager::startRecord, manager::stopRecord);
        // Second clip: the music from its start at half volume, the microphone doubled.
        manager.setMusicFile("/music.m4a");
        manager.setMusicPositionMs(0);
        manager.setMusicVolume(0.5f);
        manager.setOriginVolume(2f);
        recordClip(manager::startRecord, manager::stopRecord);

        List<String> clips = manager.mVideoRecordManager.getClipPathList();
        // Clip 1 keeps the microphone's 16; clip 2 mixes 16 × 2 + 1000 × 0.5 = 532.
        int[] expected = {16, 16 * 2 + 500};
        for (int clip = 0; clip < 2; clip++) {
            byte[] recorded = Files.readAllBytes(new File(clips.get(clip)).toPath());
            // Each clip file's first 4096 bytes are read as 2048 little-endian 16-bit samples, all
            // of which must equal the expected value.
            ByteBuffer samples = ByteBuffer.wrap(recorded).order(ByteOrder.LITTLE_ENDIAN);
            assertTrue(recorded.length >= 4096);
            for (int i = 0; i < 2048; i++) {
                assertEquals("sample " + i, expected[clip], samples.getShort(i * 2));
            }
        }
        manager.release();
    }
}
