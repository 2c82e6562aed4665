/*
 * Checks that the combiner joins clips registered with Robolectric's shadow extractor into one
 * output file. It must report progress once per clip and then a final result. A missing input must
 * end in failure. Every track is filled with a single constant byte, so each stretch of the output
 * shows which clip and track it came from.
 */
package video.movieous.engine.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoCombinerTest {

    /**
     * An array of one repeated value makes each track recognisable inside the joined output.
     */
    private static byte[] fill(int size, int value) {
        byte[] b = new byte[size];
        Arrays.fill(b, (byte) value);
        return b;
    }

    /**
     * Registers a 320×240 AVC video track and a 44.1 kHz stereo AAC audio track under the same
     * path.
     */
    private static void clip(String path, byte[] video, byte[] audio) {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat("video/avc", 320, 240), video);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), audio);
    }

    @Test
    public void joinsClipsTrackByTrackAndReportsEachClip() throws Exception {
        clip("/clips/a.mp4", fill(300, 1), fill(100, 2));
        clip("/clips/b.mp4", fill(200, 3), fill(50, 4));
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "joined.mp4");
        List<String> events = new ArrayList<>();

        boolean ok = new VideoCombiner(Arrays.asList("/clips/a.mp4", "/clips/b.mp4"), out.getPath(),
                new VideoCombiner.CombineListener() {
                    @Override
                    public void onCombineProcessing(int current, int sum) {
                        events.add(current + "/" + sum);
                    }

                    @Override
                    public void onCombineFinished(boolean success, String file) {
                        events.add(success + " " + file);
                    }
                }).combine();

        assertTrue(ok);
        // Progress arrives as current/sum for each clip in order, and then one finish callback
        // with success and the output path.
        assertEquals(Arrays.asList("1/2", "2/2", "true " + out.getPath()), events);
        // Robolectric's muxer writes the samples as they come: each clip's video, then its audio.
        byte[] expected = new byte[650];
        // The expected file is 300 + 100 + 200 + 50 = 650 bytes, each block copied in at the
        // running offset 0, 300, 400 and 600.
        System.arraycopy(fill(300, 1), 0, expected, 0, 300);
        System.arraycopy(fill(100, 2), 0, expected, 300, 100);
        System.arraycopy(fill(200, 3), 0, expected, 400, 200);
        System.arraycopy(fill(50, 4), 0, expected, 600, 50);
        assertArrayEquals(expected, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void missingClipEndsInFailure() {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.mp4");
        // The flag starts as true, so the assertion below passes only if the finish callback ran
        // and reported false.
        boolean[] result = {true};
        // combine's return value is ignored here; the failure is read from the callback alone.
        new VideoCombiner(Arrays.asList("/clips/missing.mp4"), out.getPath(), new VideoCombiner.CombineListener() {
            @Override
            public void onCombineProcessing(int current, int sum) {
            }

            @Override
            public void onCombineFinished(boolean success, String file) {
                result[0] = success;
            }
        }).combine();
        assertEquals(false, result[0]);
    }
}
