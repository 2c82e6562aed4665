/*
 * Converts 16-bit PCM between channel layouts, from one ShortBuffer into another, stopping when
 * the input or the output space runs out. DOWNMIX turns interleaved stereo pairs into single mono
 * samples, MONO_TO_STEREO writes each mono sample twice, and PASS_THROUGH copies samples
 * unchanged.
 */
package video.movieous.engine.media.transcode;

import java.nio.ShortBuffer;

public interface AudioRemixer {
    AudioRemixer DOWNMIX = new AudioRemixer() {
        @Override
        public void remix(ShortBuffer inBuff, ShortBuffer outBuff) {
            int inRemaining = inBuff.remaining() / 2;
            int outSpace = outBuff.remaining();
            int samplesToProcess = Math.min(inRemaining, outSpace);
            for (int i = 0; i < samplesToProcess; i++) {
                // Samples are shifted into 0..65535. For example, L = -16384 and R = 0 become
                // 16384 and 32768, take the first branch, mix to 16384, and give an output of
                // -16384.
                int sampleL = inBuff.get() + 32768;
                int sampleR = inBuff.get() + 32768;
                int mixed;
                if (sampleL < 32768 || sampleR < 32768) {
                    mixed = sampleL * sampleR / 32768;
                } else {
                    mixed = (sampleL + sampleR) * 2 - sampleL * sampleR / 32768 - 65535;
                }
                if (mixed == 65536) {
                    mixed = 65535;
                }
                short outSample = (short) (mixed - 32768);
                outBuff.put(outSample);
            }
        }
    };

    static void duplicateMono(ShortBuffer inBuff, ShortBuffer outBuff) {
        int nSamples = Math.min(inBuff.remaining(), outBuff.remaining() / 2);
        for (int i = 0; i < nSamples; i++) {
            short inSample = inBuff.get();
            outBuff.put(inSample);
            outBuff.put(inSample);
        }
    }

    static void passThrough(ShortBuffer inBuff, ShortBuffer outBuff) {
        outBuff.put(inBuff);
    }

    AudioRemixer MONO_TO_STEREO = AudioRemixer::duplicateMono;

    AudioRemixer PASS_THROUGH = AudioRemixer::passThrough;

    void remix(ShortBuffer inBuff, ShortBuffer outBuff);
}
