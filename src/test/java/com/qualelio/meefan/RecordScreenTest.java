/*
 * Drives the video recording screen by touch. A tap only shows a hint, a long press on the record
 * ring records until release or until the ring runs out, and then the back and save buttons on the
 * option panel decide the outcome. Each test prepares the recorder's environment through the SDK
 * recorder test's setUp and dispatches raw motion events. Waits alternate real sleeps for the
 * recording threads with steps of the main looper for the UI. Further tests cover cancel, denied
 * permissions, and the screens of the other package using this package's Splash and ring view.
 */
package com.qualelio.meefan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.qualelio.meefan.activities.ShortVideo;
import com.qualelio.meefan.views.CircleBarView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import video.movieous.shortvideo.UVideoRecordManagerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordScreenTest {
    @Before
    public void setUp() {
        // permissions, cameras, a paced microphone and playable media, as for the SDK's recorder
        new UVideoRecordManagerTest().setUp();
    }

    /**
     * The release reuses the press's downTime, so down and up form one gesture.
     */
    private static void touch(View v, int action, long downTime) {
        v.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    /**
     * Up to 200 rounds, each sleeping 50 ms of real time and then advancing the main looper by 20
     * ms, so the wait gives up after about 10 s of wall time; the final assertion fails if the
     * condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Long-presses the ring, releases after a moment if asked, and waits until the clip plays back. */
    private static void record(Activity a, boolean release) throws InterruptedException {
        View record = a.findViewById(R.id.record);
        long down = SystemClock.uptimeMillis();
        touch(record, MotionEvent.ACTION_DOWN, down);
        // A second on the main clock lets the press be recognised as a long press, so recording
        // starts before any release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        if (release) {
            // A real pause so the clip has some length before the release stops it.
            Thread.sleep(300);
            touch(record, MotionEvent.ACTION_UP, down);
        }
        // Finishes once the option panel is visible, which is when the clip plays back.
        await(() -> a.findViewById(R.id.opt).getVisibility() == View.VISIBLE);
    }

    @Test
    public void tapHintsLongPressRecordsReleaseStopsThenBackAndSave() throws Exception {
        // Without this, the ring would run its whole course during record's one-second idle and
        // stop the clip before the release.
        ShadowChoreographer.setPaused(true); // the ring advances only with the clock
        ShortVideo a = Robolectric.buildActivity(ShortVideo.class).setup().get();
        View record = a.findViewById(R.id.record);
        long down = SystemClock.uptimeMillis();
        touch(record, MotionEvent.ACTION_DOWN, down);
        // Down and up with no time between is a tap, which only raises the hint toast.
        touch(record, MotionEvent.ACTION_UP, down);
        assertEquals("长按开始录制视频", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.switch_camera).performClick();

        record(a, true);
        // The hint is still the latest toast, so stopping by release raises no other toast, unlike
        // the ring timing out in the next test.
        assertEquals("长按开始录制视频", ShadowToast.getTextOfLatestToast());
        // While the option panel is up the record panel is hidden; back swaps them again for a new
        // take.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.record_panel).getVisibility());
        a.findViewById(R.id.back).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.record_panel).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.opt).getVisibility());

        record(a, true);
        // Save returns RESULT_OK with the clip's path under file_path and finishes; the file must
        // not be empty.
        a.findViewById(R.id.save_record).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(new File(shadowOf(a).getResultIntent().getStringExtra("file_path")).length() > 0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void theTenSecondRingStopsTheRecording() throws Exception {
        // Robolectric steps a view animation frame by frame on its own clock, so the 10.5 s ring ends
        // within the long-press wait unless the choreographer is paused.
        ShortVideo a = Robolectric.buildActivity(ShortVideo.class).setup().get();
        // With no release, only the ring running out can stop the recording, and that raises a
        // toast different from the tap hint.
        record(a, false);
        assertEquals("视频最长时间为10秒", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelReturnsCanceled() {
        ShortVideo a = Robolectric.buildActivity(ShortVideo.class).setup().get();
        a.findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void deniedPermissionsAskForThemThenPointToSettings() {
        // Both permissions are denied before the screen is created, so it requests them during
        // setup with request code 1.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShortVideo a = Robolectric.buildActivity(ShortVideo.class).setup().get();
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        // Denied answers for both permissions lead to a dialog, found here as the latest
        // AlertDialog and checked by its title.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", ((ShadowAlertDialog) Shadow.extract(dialog)).getTitle().toString());

        // an interrupted request delivers empty arrays: a cancellation
        a = Robolectric.buildActivity(ShortVideo.class).setup().get();
        a.onRequestPermissionsResult(1, new String[0], new int[0]);
        // Empty result arrays make the screen finish, as cancel does.
        assertTrue(a.isFinishing());
    }

    @Test
    public void otherVersionScreensUseThisVersionsSplashAndRing() throws Exception {
        // Accepting on the other package's consent screen starts this package's Splash.
        com.qualelio.H5F954BBF.AuthorizationView auth = Robolectric.buildActivity(com.qualelio.H5F954BBF.AuthorizationView.class).setup().get();
        auth.findViewById(R.id.okAuthorizationButton).performClick();
        assertEquals(Splash.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());

        com.qualelio.H5F954BBF.activities.ShortVideo a = Robolectric.buildActivity(com.qualelio.H5F954BBF.activities.ShortVideo.class).setup().get();
        // Its record view is this package's ring class, so the same long-press helper drives it.
        assertTrue(a.findViewById(R.id.record) instanceof CircleBarView);
        // No release here: the recording ends only when the ring runs out, since the choreographer
        // is not paused in this test.
        record(a, false);
        a.findViewById(R.id.save_record).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        // an interrupted permission request (empty arrays) is a cancellation here too
        a = Robolectric.buildActivity(com.qualelio.H5F954BBF.activities.ShortVideo.class).setup().get();
        a.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(a.isFinishing());
    }
}
