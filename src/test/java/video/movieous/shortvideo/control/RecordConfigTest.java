/*
 * Checks RecordConfig's defaults, how UAVOptions change them and the output path it hands out,
 * with a new RecordConfig for each test.
 */
package video.movieous.shortvideo.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import video.movieous.engine.UAVOptions;
import video.movieous.engine.base.utils.BaseUtils;
import video.movieous.engine.base.utils.DefaultPaths;

@RunWith(RobolectricTestRunner.class)
public class RecordConfigTest {
    private final RecordConfig config = new RecordConfig();

    {
        // Java runs this block after the config field's initializer, so BaseUtils is set up before
        // each test body but after RecordConfig is constructed.
        BaseUtils.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void withoutOptionsThe720pPortraitDefaultsApply() {
        assertEquals(720, config.getVideoWidth());
        assertEquals(1280, config.getVideoHeight());
        assertEquals(30, config.getVideoFps());
        assertEquals(4000 * 1000, config.getVideoBitrate());
        assertEquals(44100, config.getAudioSampleRate());
        assertEquals(2, config.getAudioChannelCount());
    }

    @Test
    @Config(qualifiers = "land")
    public void aSizeLevelPicksItsRowAndSetValuesWinOverDefaults() {
        // In landscape, size level 2 gives a width of 848 and a height of 480.
        config.setOptions(new UAVOptions().setInteger("record-size-level", 2));
        assertEquals(848, config.getVideoWidth());
        assertEquals(480, config.getVideoHeight());
        // A second setOptions changes only the keys it names; a channel config of 16 yields one
        // channel.
        config.setOptions(new UAVOptions().setInteger("video-width", 500).setInteger("audio-channel-config", 16));
        assertEquals(500, config.getVideoWidth());
        // the level set before is kept
        assertEquals(480, config.getVideoHeight());
        assertEquals(1, config.getAudioChannelCount());
    }

    @Test
    public void theOutputPathIsANewFileInTheCacheDirectory() throws Exception {
        // Two calls 2 ms apart must give different .mp4 paths, both directly inside the cache
        // directory, which must exist.
        String first = config.getOutputPath();
        Thread.sleep(2);
        String second = config.getOutputPath();
        assertEquals(new File(DefaultPaths.getCacheDir()), new File(first).getParentFile());
        assertTrue(new File(first).getParentFile().isDirectory());
        assertTrue(first.endsWith(".mp4"));
        assertNotEquals(first, second);
    }
}
