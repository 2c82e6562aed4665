/*
 * Runs the duet, view and screen record managers under Robolectric, reusing fixtures, listeners
 * and the shared events list from UVideoRecordManagerTest. The duet and view tests set up a
 * preview, record one clip through the shared recordClip helper, check the clip count and the
 * file, and check that the licence refuses combining. The screen test checks that only a granted
 * result for request code 2019 lets startRecord report a start, and that an unusable output path
 * reports none.
 */
package video.movieous.shortvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static video.movieous.shortvideo.UVideoRecordManagerTest.AUDIO_LISTENER;
import static video.movieous.shortvideo.UVideoRecordManagerTest.RECORD_LISTENER;
import static video.movieous.shortvideo.UVideoRecordManagerTest.assertLicenceRefusesCombine;
import static video.movieous.shortvideo.UVideoRecordManagerTest.events;
import static video.movieous.shortvideo.UVideoRecordManagerTest.preview;
import static video.movieous.shortvideo.UVideoRecordManagerTest.recordClip;
import static video.movieous.shortvideo.UVideoRecordManagerTest.surface;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import video.movieous.engine.UAVOptions;
import video.movieous.engine.view.ULinearLayout;
import video.movieous.engine.view.UTextureView;

/** Duet, view and screen recording. */
@RunWith(RobolectricTestRunner.class)
public class OtherRecordManagersTest {

    @Before
    public void setUp() {
        // Runs the other test class's setup so both classes start from the same shared fixtures.
        new UVideoRecordManagerTest().setUp();
    }

    @Test
    public void duetRecordsTheCameraBesideAVideo() throws Exception {
        UTextureView view = preview();
        UMultiVideoRecordManager manager = new UMultiVideoRecordManager().setVideoFile("/sdcard/duet.mp4")
                .setVideoLayout(UMultiVideoRecordManager.VideoLayout.RIGHT, 0.3f).setScaleType(1003);
        manager.init(view).setRecordListener(RECORD_LISTENER).setAudioFrameListener(AUDIO_LISTENER);
        manager.startPreview();
        // The camera is previewing only after the view's surface has been supplied, which the
        // assertion below checks.
        surface(view);
        Camera camera = UVideoRecordManagerTest.camera(manager);
        assertTrue(shadowOf(camera).isPreviewing());

        recordClip(manager::startRecord, manager::stopRecord);
        assertEquals(1, manager.getClipCount());
        // The clip path is read from the inner video record manager's clip list.
        assertTrue(new File(manager.mVideoRecordManager.getClipPathList().get(0)).length() > 0);
        assertLicenceRefusesCombine(manager::combineClip);
        // the other camera goes into the camera's half of the layout
        manager.switchCamera();
        // Switching opens the back camera and releases the camera that was previewing.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isReleased());
        manager.release();
    }

    @Test
    public void viewRecordingRecordsTheLayoutToTheGivenFile() throws Exception {
        UTextureView view = preview();
        ULinearLayout layout = new ULinearLayout(view.getContext());
        ((ViewGroup) view.getParent()).addView(layout, 320, 240);
        File out = new File(view.getContext().getCacheDir(), "view.mp4");
        UViewRecordManager manager = new UViewRecordManager().init(view)
                .setRecordListener(RECORD_LISTENER).setAudioFrameListener(AUDIO_LISTENER);
        manager.setRecordFile(out.getPath());
        manager.setRecordView(layout);
        // Idling the main looper runs the work posted by the calls above before the surface is
        // supplied.
        shadowOf(Looper.getMainLooper()).idle();
        surface(view);

        recordClip(manager::startRecord, manager::stopRecord);
        assertFalse(manager.isRecording());
        assertEquals(1, manager.getClipCount());
        assertTrue(out.length() > 0);
        assertLicenceRefusesCombine(manager::combineClip);
        // Frame capture and a render request follow the combine refusal; their result is not
        // asserted.
        manager.captureVideoFrame(bitmap -> events.add("frame"));
        view.requestRender();
        // Removing the only clip also deletes the file the layout was recorded into.
        manager.removeLastClip();
        assertEquals(0, manager.getClipCount());
        assertFalse(out.exists());
        manager.release();
    }

    /** Only the system's grant for this request starts the capture of the screen. */
    @Test
    public void screenRecordingStartsOnTheGrantedProjection() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UScreenRecordManager manager = new UScreenRecordManager();
        manager.init(activity, new File(activity.getCacheDir(), "screen.mp4").getPath(), new UAVOptions());
        manager.setRecordStateListener(RECORD_LISTENER);
        manager.requestScreenRecord();
        // Requesting the screen capture starts an activity for result with request code 2019.
        assertTrue(shadowOf(activity).getNextStartedActivityForResult().requestCode == 2019);
        Binder binder = new Binder();
        // The proxy answers asBinder with the binder itself, boolean methods with true, int
        // methods with 0 and every other method with null. The binder is then carried by the
        // result intent.
        binder.attachInterface((IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? binder
                        : method.getReturnType() == boolean.class ? true : method.getReturnType() == int.class ? 0 : null),
                IMediaProjection.class.getName());
        Bundle grant = new Bundle();
        grant.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        Intent data = new Intent().putExtras(grant);
        // A wrong request code and a cancelled result are both refused, and startRecord afterwards
        // reports nothing.
        assertFalse(manager.onActivityResult(1, Activity.RESULT_OK, data));
        assertFalse(manager.onActivityResult(2019, Activity.RESULT_CANCELED, data));
        manager.startRecord();
        assertTrue(events.isEmpty());

        // The matching granted result is accepted, and only then does startRecord report a start.
        assertTrue(manager.onActivityResult(2019, Activity.RESULT_OK, data));
        manager.startRecord();
        assertEquals(List.of("start"), events);

        // an output file that cannot be opened starts no recording
        File file = new File(activity.getCacheDir(), "file");
        assertTrue(file.createNewFile());
        UScreenRecordManager failing = new UScreenRecordManager();
        failing.init(activity, new File(file, "screen.mp4").getPath(), new UAVOptions());
        failing.setRecordStateListener(RECORD_LISTENER);
        failing.requestScreenRecord();
        // The grant is still accepted, but startRecord adds no second start to events.
        assertTrue(failing.onActivityResult(2019, Activity.RESULT_OK, data));
        failing.startRecord();
        assertEquals(List.of("start"), events);
    }
}
