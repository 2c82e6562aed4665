/*
 * Tests two transcode pieces. MuxerWrapper holds samples back until every expected track has a
 * format. AudioTrack transcodes an extracted track into the wrapper and drops samples that come
 * too early for the trim start. Robolectric's MediaMuxer writes sample bytes to the file in the
 * order they arrive, so the file's contents and length show what got through.
 */
package video.movieous.engine.media.transcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import video.movieous.engine.UMediaTrimTime;
import video.movieous.engine.media.util.MediaUtil;

@RunWith(RobolectricTestRunner.class)
public class TranscodeRulesTest {

    private static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    /**
     * The presentation time is always 0; only offset, size and flags vary between the samples used
     * here.
     */
    private static MediaCodec.BufferInfo info(int offset, int size, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(offset, size, 0, flags);
        return info;
    }

    @Test
    public void muxerWaitsForEveryExpectedTrackThenWritesQueuedSamplesInOrder() throws Exception {
        File out = file("mux.mp4");
        MediaMuxer muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MuxerWrapper wrapper = new MuxerWrapper(muxer);
        // With no track declared missing, the wrapper waits for both an audio and a video format
        // before it starts.
        wrapper.setMissingTrackCount(0);
        wrapper.setTrackFormat(MuxerWrapper.TrackType.AUDIO, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2));
        ByteBuffer sample = ByteBuffer.wrap(new byte[]{9, 1, 2, 9});
        // Offset 1 and size 2 select the bytes 1 and 2 out of 9, 1, 2, 9.
        wrapper.writeSampleData(MuxerWrapper.TrackType.AUDIO, sample, info(1, 2, 0));
        // the caller reuses its buffer at once; the queued copy must keep the old bytes
        sample.put(1, (byte) 7).put(2, (byte) 7);
        // A codec-config buffer sent before the start must not reach the file.
        wrapper.writeSampleData(MuxerWrapper.TrackType.AUDIO, ByteBuffer.wrap(new byte[]{5}), info(0, 1, MediaCodec.BUFFER_FLAG_CODEC_CONFIG));
        assertFalse(wrapper.isStarted());

        wrapper.setTrackFormat(MuxerWrapper.TrackType.VIDEO, MediaFormat.createVideoFormat("video/avc", 320, 240));
        // The second format starts the muxer and flushes the queued audio sample; the video sample
        // written next follows it, so the file reads 1, 2, 3.
        assertTrue(wrapper.isStarted());
        wrapper.writeSampleData(MuxerWrapper.TrackType.VIDEO, ByteBuffer.wrap(new byte[]{3}), info(0, 1, 0));
        muxer.stop();
        muxer.release();
        // codec config is not a sample
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(out.toPath()));

        MediaMuxer singleMuxer = new MediaMuxer(file("one.mp4").getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MuxerWrapper single = new MuxerWrapper(singleMuxer);
        single.setTrackFormat(MuxerWrapper.TrackType.VIDEO, MediaFormat.createVideoFormat("video/avc", 320, 240));
        assertFalse(single.isStarted());
        // Declaring one track missing lets a video-only wrapper start at once.
        single.setMissingTrackCount(1);
        assertTrue(single.isStarted());
        singleMuxer.stop();
        singleMuxer.release();
    }

    /** Transcodes one second of audio (Robolectric's extractor gives every sample the time 0). */
    private long transcodeAudio(UMediaTrimTime trim) throws Exception {
        // A separate source name for each trim start keeps each call's shadow track apart.
        String source = "/audio" + (trim == null ? -1 : trim.startTimeMs) + ".m4a";
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source),
                MediaFormat.createAudioFormat("audio/raw", 44100, 2), new byte[44100 * 4]);
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(source);
        File out = file("audio.mp4");
        MediaMuxer muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MuxerWrapper wrapper = new MuxerWrapper(muxer);
        // Only audio will arrive, so one track is declared missing and the audio format alone
        // starts the muxer.
        wrapper.setMissingTrackCount(1);
        AudioTrack track = new AudioTrack(extractor, 0,
                MediaUtil.createAudioFormat(44100, AudioFormat.CHANNEL_IN_STEREO, 2, 96000), wrapper);
        track.setTrimTime(trim);
        track.setup();
        // drain is called until the track reports finished, capped at 100000 rounds so a stuck
        // track fails the assertion instead of looping.
        for (int i = 0; i < 100000 && !track.isFinished(); i++) {
            track.drain();
        }
        assertTrue(track.isFinished());
        track.release();
        // stop is called only on a muxer the wrapper has started.
        if (wrapper.isStarted()) {
            muxer.stop();
        }
        muxer.release();
        return out.length();
    }

    @Test
    public void audioTrackEndsAtInputEndAndTrimStartDropsEarlierSamples() throws Exception {
        // Without a trim, all 176400 bytes reach the file.
        assertEquals(44100 * 4, transcodeAudio(null));
        // samples up to 50 ms before the trim start are kept
        assertEquals(44100 * 4, transcodeAudio(new UMediaTrimTime(40, 900)));
        // Every sample has time 0, which is 40 ms before a 40 ms start and so is kept. Against a
        // 50 ms start the samples are dropped and the file stays empty.
        assertEquals(0, transcodeAudio(new UMediaTrimTime(50, 900)));
    }
}
