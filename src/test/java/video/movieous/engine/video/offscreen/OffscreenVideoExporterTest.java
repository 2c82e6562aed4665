/*
 * Runs the offscreen exporter on shadow-extractor sources and checks that each export reaches a
 * listener callback within 20 seconds. A video source must report success with the output path,
 * and an audio-only source a failure code. The export helper turns either callback into a string
 * and blocks on a latch until one arrives.
 */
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
        assertEquals("success " + out.getPath(), export("/in.mp4", out));

        // a source without a video track is reported as failed, not left waiting
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/in.m4a"),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[2000]);
        // The failure callback must carry the code 20101.
        assertEquals("fail 20101", export("/in.m4a", out));
    }

    private static String export(String source, File out) throws InterruptedException {
        // The one-element array lets the callbacks store their result, and either callback counts
        // down the single latch.
        String[] result = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        new OffscreenVideoExporter(source).setSaveListener(new UVideoSaveListener() {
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
        // If no callback comes within 20 s the assertion fails, so a stuck export fails the test
        // instead of hanging it.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result[0];
    }
}
