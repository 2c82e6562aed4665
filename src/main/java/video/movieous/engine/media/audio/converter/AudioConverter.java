package video.movieous.engine.media.audio.converter;

import android.media.AudioFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.media.audio.sonic.AudioFormats;
import video.movieous.engine.media.audio.sonic.SonicAudioProcessor;
import video.movieous.engine.media.transcode.AudioRemixer;

/**
 * Converts 16-bit little-endian PCM to another channel count and sample rate (Sonic), and mixes two
 * 16-bit streams with volumes. Offsets are absolute; the buffers' positions and limits are left as
 * they are.
 */
public class AudioConverter {
    private static final String TAG = "AudioConverter";

    private int srcChannels;
    private int dstChannels;
    private AudioRemixer remixer;
    private SonicAudioProcessor sonic;
    // resampled samples that did not fit into the last destination
    private short[] carry = new short[0];

    public boolean initResampler(int srcRate, int srcChannels, int srcBits, int dstRate, int dstChannels, int dstBits) {
        releaseResampler();
        if (srcBits != 16 || dstBits != 16 || srcChannels < 1 || srcChannels > 2 || dstChannels < 1 || dstChannels > 2) {
            ULog.e(TAG, "unsupported conversion: " + srcChannels + "ch/" + srcBits + "bit -> " + dstChannels + "ch/" + dstBits + "bit");
            return false;
        }
        this.srcChannels = srcChannels;
        this.dstChannels = dstChannels;
        if (srcChannels == dstChannels) {
            remixer = AudioRemixer.PASS_THROUGH;
        } else {
            remixer = srcChannels == 2 ? AudioRemixer.DOWNMIX : AudioRemixer.MONO_TO_STEREO;
        }
        if (srcRate != dstRate) {
            sonic = new SonicAudioProcessor();
            sonic.setOutputSampleRateHz(dstRate);
            try {
                sonic.configure(srcRate, dstChannels, AudioFormat.ENCODING_PCM_16BIT);
            } catch (AudioFormats.UnhandledFormatException e) {
                ULog.e(TAG, e.getMessage());
                sonic = null;
                return false;
            }
            sonic.flush();
        }
        return true;
    }

    /**
     * Converts srcLen bytes of src from srcOff into expectedDstLen bytes of dst from dstOff (as far
     * as dst's capacity allows); output beyond that is kept for the next call. Returns the number of
     * bytes written.
     */
    public int resample(ByteBuffer src, int srcOff, int srcLen, ByteBuffer dst, int dstOff, int expectedDstLen) {
        if (remixer == null) {
            return 0;
        }
        int frames = srcLen / (2 * srcChannels);
        ByteBuffer in = src.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        in.limit(srcOff + frames * 2 * srcChannels).position(srcOff);
        ShortBuffer remixed = ShortBuffer.allocate(frames * dstChannels);
        remixer.remix(in.asShortBuffer(), remixed);
        remixed.flip();

        ShortBuffer converted = remixed;
        if (sonic != null) {
            ByteBuffer le = ByteBuffer.allocate(remixed.remaining() * 2).order(ByteOrder.LITTLE_ENDIAN);
            le.asShortBuffer().put(remixed);
            sonic.queueInput(le);
            converted = sonic.getOutput().order(ByteOrder.nativeOrder()).asShortBuffer();
        }

        ShortBuffer all = ShortBuffer.allocate(carry.length + converted.remaining());
        all.put(carry).put(converted).flip();
        ByteBuffer out = dst.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        out.limit(out.capacity()).position(dstOff);
        int frameBytes = 2 * dstChannels;
        int want = Math.min(expectedDstLen, out.remaining()) / frameBytes * dstChannels;
        int count = Math.min(want, all.remaining());
        for (int i = 0; i < count; i++) {
            out.putShort(all.get());
        }
        // The resampler holds back about a frame; a short output repeats its last frame.
        for (int i = count; i < want; i++) {
            out.putShort(out.position() - frameBytes >= dstOff ? out.getShort(out.position() - frameBytes) : 0);
        }
        carry = new short[all.remaining()];
        all.get(carry);
        return want * 2;
    }

    public boolean initMixer(int bufferSize) {
        return bufferSize > 0;
    }

    /**
     * dst = a * aVol + b * bVol over lenBytes of 16-bit samples, clamped to the 16-bit range.
     */
    public void mix(ByteBuffer a, int aOff, float aVol, ByteBuffer b, int bOff, float bVol,
                    ByteBuffer dst, int dstOff, int sampleBits, int lenBytes) {
        if (sampleBits != 16) {
            ULog.e(TAG, "mix supports 16-bit samples only: " + sampleBits);
            return;
        }
        ByteBuffer aView = a.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer bView = b.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer dstView = dst.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        aView.limit(aView.capacity());
        bView.limit(bView.capacity());
        dstView.limit(dstView.capacity());
        for (int i = 0; i + 1 < lenBytes; i += 2) {
            int sa = aOff + i + 2 <= aView.capacity() ? aView.getShort(aOff + i) : 0;
            int sb = bOff + i + 2 <= bView.capacity() ? bView.getShort(bOff + i) : 0;
            int v = Math.round(sa * aVol + sb * bVol);
            dstView.putShort(dstOff + i, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v)));
        }
    }

    public void releaseResampler() {
        remixer = null;
        sonic = null;
        carry = new short[0];
    }

    public void releaseMixer() {
    }
}
