/*
 * Covers the SDK's licence gate and its background task queue. The first test initialises the
 * environment and expects authorisation to stay refused both while the check runs and after it
 * writes its time, so a clip combine is turned down with code 20008 before the call returns. The
 * second checks that a delayed task queued behind a busy task of the same tag still keeps its full
 * delay. The third writes values into the shared-preferences cache to drive a fresh Authorization
 * directly.
 */
package video.movieous.shortvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import video.movieous.engine.UVideoSaveListener;
import video.movieous.engine.base.auth.Authorization;
import video.movieous.engine.base.task.TaskExecutor;

@RunWith(RobolectricTestRunner.class)
public class UShortVideoEnvTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The check's cache: its keys "ts" and "domainList" hold Base64 text, as the third test writes
     * them.
     */
    private final SharedPreferences cache = app.getSharedPreferences("movieous", Context.MODE_PRIVATE);

    @Test
    public void initRunsTheLicenceCheckWhichRefusesSoCombiningEndsIn20008() throws Exception {
        UShortVideoEnv.init(app, "YOUR_MOVIEOUS_SIGN");
        UShortVideoEnv.checkInitialized();
        // refused while the background check runs, and after it fails to reach the server (it then
        // stores its time; when an earlier test's application started the check, none is stored here)
        assertFalse(Authorization.getInstance().isAuthorized());
        // Polls for up to 3 s of real time until "ts" appears; the loop ends without failing if it
        // never does.
        long end = System.currentTimeMillis() + 3000;
        while (!cache.contains("ts") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(Authorization.getInstance().isAuthorized());

        final List<Integer> failures = new ArrayList<>();
        // The refusal is reported synchronously, since the list is checked right after this call.
        new UVideoRecordManager().combineClip(app.getCacheDir() + "/out.mp4", new UVideoSaveListener() {
            @Override
            public void onVideoSaveSuccess(String path) {
                failures.add(0);
            }

            @Override
            public void onVideoSaveFail(int code) {
                failures.add(code);
            }

            @Override
            public void onVideoSaveProgress(float progress) {
            }
        });
        // Comparing to a one-element list also proves that no success callback and no second
        // failure arrived.
        assertEquals(List.of(20008), failures);
    }

    /** The SDK's background tasks: a delayed one queued behind another of its tag keeps its own delay. */
    @Test
    public void aDelayedTaskQueuedBehindItsTagRunsAtItsOwnTime() throws Exception {
        long start = System.currentTimeMillis();
        final long[] ranAt = {0};
        final CountDownLatch ran = new CountDownLatch(1);
        // The first task holds its tag busy for 300 ms while the second, with the same tag, asks
        // for a 1000 ms delay.
        TaskExecutor.execute(new TaskExecutor.Task("", 0, "env") {
            @Override
            public void doWork() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                }
            }
        });
        TaskExecutor.execute(new TaskExecutor.Task("", 1000, "env") {
            @Override
            public void doWork() {
                ranAt[0] = System.currentTimeMillis();
                ran.countDown();
            }
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // The delay is measured from the test's start, so the time spent waiting behind the first
        // task must not shorten it; the message shows the measured gap.
        assertTrue("ran after " + (ranAt[0] - start) + " ms", ranAt[0] - start >= 1000);
    }

    @Test
    public void aPendingCheckPassesOnlyTheLenientVerifyAndAFailAnswerRefusesBoth() {
        // a fresh check time: no request is started
        String now = Base64.encodeToString(String.valueOf(System.currentTimeMillis()).getBytes(), Base64.DEFAULT);
        cache.edit().putString("ts", now).commit();
        Authorization pending = new Authorization();
        pending.init(app);
        pending.configure(app.getPackageName(), "sign", "ShortVideo");
        // The lenient verify accepts while the answer is still pending, yet isAuthorized stays
        // false.
        assertTrue(pending.verify());
        assertFalse(pending.isAuthorized());

        // The fresh "ts" written above still stands, so the cached answer with status fail alone
        // decides, and both checks refuse.
        String fail = Base64.encodeToString("{\"status\":\"fail\"}".getBytes(), Base64.DEFAULT);
        cache.edit().putString("domainList", fail).commit();
        Authorization refused = new Authorization();
        refused.init(app);
        refused.configure(app.getPackageName(), "sign", "ShortVideo");
        assertFalse(refused.verify());
        assertFalse(refused.isAuthorized());
    }
}
