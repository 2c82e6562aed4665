/*
 * Exercises the audio mixing path. AudioConvertManager decodes a music track from the shadow
 * extractor, converts it to the recording's format and blends it into recorded PCM.
 * AudioConverter's resample and mix are also tested directly. The pcm helper builds little-endian
 * 16-bit buffers of one constant value, so every mixed sample can be predicted from the volumes.
 */
package video.movieous.engine.media.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import video.movieous.engine.media.audio.converter.AudioConverter;

@RunWith(RobolectricTestRunner.class)
public class AudioMixTest {

    /**
     * Writes samples × 2 bytes of the same short and flips the buffer so it reads from the start.
     * Direct buffers play the recorded audio; heap buffers supply the backing array that the
     * shadow track needs.
     */
    private static ByteBuffer pcm(int samples, int value, boolean direct) {
        ByteBuffer b = (direct ? ByteBuffer.allocateDirect(samples * 2) : ByteBuffer.allocate(samples * 2)).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) value);
        }
        b.flip();
        return b;
    }

    /** Music (mono, 22050 Hz) is decoded, resampled to the recording's stereo 44100 Hz and mixed in. */
    @Test
    public void mixesMusicIntoRecordedAudio() {
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 22050, 1);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/music.m4a"), format, pcm(22050, 1000, false).array());
        AudioConvertManager mixer = new AudioConvertManager();
        // The recording's format, 44100 Hz stereo 16-bit, is the target that the mono 22050 Hz
        // music is converted to.
        mixer.setOriginFormat(44100, 2, 16, 8192);
        assertTrue(mixer.setupDecoder("/music.m4a", false));
        // The first volume weighs the recording and the second the music: 2000 × 1.0 + 1000 × 0.5
        // = 2500 for each mixed sample.
        mixer.setVolumes(1.0f, 0.5f);

        int frames = 0;
        for (int round = 0; round < 5; round++) {
            ByteBuffer recorded = pcm(2048, 2000, true);
            // Each call mixes 4096 bytes (1024 stereo frames) in place, with the same buffer
            // passed as input and output.
            mixer.mix(recorded, recorded, 4096);
            for (int i = 0; i < 2048; i++) {
                // i runs over 2048 shorts, so i / 2 is the frame within this round and frames + i
                // / 2 is the frame index since the start.
                short s = recorded.getShort(i * 2);
                // the first output frame of the resampler starts from silence
                if (frames + i / 2 > 0) {
                    assertEquals("sample " + (frames * 2 + i), 2500, s);
                }
            }
            frames += 1024;
        }
        // with mixing off the recording stays as it is
        assertTrue(mixer.disableMixing());
        ByteBuffer recorded = pcm(2048, 2000, true);
        mixer.mix(recorded, recorded, 4096);
        assertEquals(2000, recorded.getShort(100));
    }

    @Test
    public void musicEndIsPaddedWithSilence() {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/short.m4a"),
                MediaFormat.createAudioFormat("audio/raw", 44100, 2), pcm(200, 1000, false).array());
        AudioConvertManager mixer = new AudioConvertManager();
        mixer.setOriginFormat(44100, 2, 16, 8192);
        assertTrue(mixer.setupDecoder("/short.m4a", false));
        ByteBuffer recorded = pcm(2048, 2000, true);
        // The 200 music samples come in the recording's own format, and both volumes stay at their
        // defaults, so the first 200 samples become 2000 + 1000 = 3000. The music then runs out,
        // its missing samples count as silence, and the rest stay 2000.
        mixer.mix(recorded, recorded, 4096);
        assertEquals(3000, recorded.getShort(0));
        assertEquals(3000, recorded.getShort(199 * 2));
        assertEquals(2000, recorded.getShort(200 * 2));
        assertEquals(2000, recorded.getShort(2047 * 2));
    }

    @Test
    public void resampleChangesRateAndChannels() {
        AudioConverter converter = new AudioConverter();
        // stereo 44100 -> stereo 22050: about half the frames
        assertTrue(converter.initResampler(44100, 2, 16, 22050, 2, 16));
        ByteBuffer out = ByteBuffer.allocate(100000);
        // The input holds 88200 shorts (176400 bytes), one second of stereo audio. Halving the
        // rate should give about 22050 frames × 4 = 88200 bytes, allowed to be off by 8 bytes (two
        // frames).
        int written = converter.resample(pcm(44100 * 2, 300, true), 0, 44100 * 4, out, 0, 44100 * 2);
        assertTrue("written " + written, Math.abs(written - 22050 * 4) <= 8);
        // mono -> stereo at the same rate duplicates each sample
        assertTrue(converter.initResampler(8000, 1, 16, 8000, 2, 16));
        ByteBuffer mono = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 1).putShort((short) -2).putShort((short) 3);
        ByteBuffer stereo = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        // odd byte counts are cut to whole frames; what does not fit comes with the next call
        assertEquals(8, converter.resample(mono, 0, 7, stereo, 0, 12));
        assertEquals(-2, stereo.getShort(6));
        ByteBuffer rest = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        // An input length of 0 still releases the held sample, giving 3 in both channels.
        assertEquals(4, converter.resample(mono, 0, 0, rest, 0, 4));
        assertEquals(3, rest.getShort(0));
        assertEquals(3, rest.getShort(2));
        // more than 16 bits is refused
        assertEquals(false, converter.initResampler(44100, 2, 24, 44100, 2, 16));
    }

    @Test
    public void mixWeighsBothStreamsAndClampsToSixteenBits() {
        AudioConverter converter = new AudioConverter();
        ByteBuffer a = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 1000).putShort((short) 30000).putShort((short) -30000);
        ByteBuffer b = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 2000).putShort((short) 10000).putShort((short) -10000);
        // Each result is a × weight plus b × weight: 1000 × 0.5 + 2000 × 0.25 = 1000, 30000 × 0.5
        // + 10000 × 0.25 = 17500, and the negative sample mirrors it.
        converter.mix(a, 0, 0.5f, b, 0, 0.25f, a, 0, 16, 6);
        assertEquals(1000, a.getShort(0));
        assertEquals(17500, a.getShort(2));
        assertEquals(-17500, a.getShort(4));
        // Starting at byte 2 for 4 bytes, 17500 × 2 + 10000 = 45000 clamps to 32767 and −45000
        // clamps to −32768. Sample 0 lies outside the range and is left as it was.
        converter.mix(a, 2, 2f, b, 2, 1f, a, 2, 16, 4);
        assertEquals(Short.MAX_VALUE, a.getShort(2));
        assertEquals(Short.MIN_VALUE, a.getShort(4));
        assertEquals(1000, a.getShort(0));
    }
}
