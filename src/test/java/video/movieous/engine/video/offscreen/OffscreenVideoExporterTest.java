package video.movieous.engine.video.offscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import video.movieous.engine.UVideoSaveListener;

@RunWith(RobolectricTestRunner.class)
public class OffscreenVideoExporterTest {

    /** No decoded frame can reach the encoder here (no surfaces): the export ends instead of spinning. */
    @Test
    public void exportEndsWhenNoVideoFrameCanArrive() throws Exception {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/in.mp4"),
                MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[2000]);
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.mp4");
        String[] result = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        new OffscreenVideoExporter("/in.mp4").setSaveListener(new UVideoSaveListener() {
            @Override
            public void onVideoSaveProgress(float percentage) {
            }

            @Override
            public void onVideoSaveSuccess(String path) {
                result[0] = "success " + path;
                done.countDown();
            }

            @Override
            public void onVideoSaveFail(int error) {
                result[0] = "fail " + error;
                done.countDown();
            }
        }).save(out.getPath());
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals("success " + out.getPath(), result[0]);
    }
}
