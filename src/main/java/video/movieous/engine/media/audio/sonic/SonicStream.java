/*
 * Changes the speed, pitch and sample rate of interleaved 16-bit PCM as a stream. queueInput
 * appends frames to inputBuffer and runs processStream. That step first changes tempo by
 * speed/pitch, finding each chunk's pitch period and cross-fading or repeating whole periods. It
 * then resamples, by rate*pitch, only the frames it has just appended. Output builds up until
 * readOutput drains it from the front, and input shorter than a full chunk waits for the next
 * call. Every buffer counts frames of channels samples each and grows on demand, and flush resets
 * the counters but keeps the arrays.
 */
package video.movieous.engine.media.audio.sonic;

import java.nio.ShortBuffer;
import java.util.Arrays;

final class SonicStream {

    private final int sampleRate;
    private final int channels;
    private final int minPeriod;
    private final int maxPeriod;
    private final int chunkSize;
    /**
     * Input rate divided by output rate, so 44100 Hz in and 48000 Hz out gives 0.91875.
     */
    private final float rate;
    private final float speed;
    private final float pitch;
    private final short[] downSampled;
    private short[] inputBuffer;
    private int inputFrames;
    private short[] outputBuffer;
    private int outputFrames;
    /**
     * Frames still to be copied unchanged after an overlap-add step. While this is positive,
     * processSpeed copies frames instead of searching for a period.
     */
    private int passThroughRemaining;
    /**
     * Last detected period and its mean difference, read by useLastPeriod on the next search.
     */
    private int prevPeriod;
    private int prevMinDiff;
    /**
     * Frames held in copyBuffer for resampling. The last one is kept between calls as the left
     * side of the next interpolation.
     */
    private int copiedFrames;
    private short[] copyBuffer;
    /**
     * Mean difference per frame for the worst and the best period of the last search, set by
     * findPitchPeriodInRange.
     */
    private int maxDiffAvg;
    private int minDiffAvg;
    /**
     * Resampler counters in input frames and output frames. Both go back to 0 once inputPosition
     * reaches the scaled input rate.
     */
    private int outputPosition;
    private int inputPosition;

    public SonicStream(int sampleRate, int channels, float speed, float pitch,
                       int outputSampleRateHz) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.speed = speed;
        this.pitch = pitch;
        rate = (float) sampleRate / outputSampleRateHz;
        // Periods are searched from sampleRate/400 to sampleRate/65 frames. At 44100 Hz that is
        // 110 to 678, and chunkSize is 1356, so a period of maxPeriod frames can be compared with
        // the period that follows it.
        minPeriod = sampleRate / 400;
        maxPeriod = sampleRate / 65;
        chunkSize = maxPeriod * 2;
        downSampled = new short[chunkSize];
        inputBuffer = new short[chunkSize * channels];
        outputBuffer = new short[chunkSize * channels];
        copyBuffer = new short[chunkSize * channels];
    }

    public void queueInput(ShortBuffer input) {
        // Integer division leaves any trailing samples that do not make a whole frame in input.
        int inputFrameCount = input.remaining() / channels;
        inputBuffer = ensureCapacity(inputBuffer, inputFrames, inputFrameCount);
        input.get(inputBuffer, inputFrames * channels, inputFrameCount * channels);
        inputFrames += inputFrameCount;
        processStream();
    }

    public void readOutput(ShortBuffer output) {
        // Copies as many whole frames as both sides allow and shifts the rest to the front, so
        // unread output stays for the next call.
        int frameCount = Math.min(output.remaining() / channels, outputFrames);
        output.put(outputBuffer, 0, frameCount * channels);
        outputFrames -= frameCount;
        System.arraycopy(outputBuffer, frameCount * channels, outputBuffer, 0,
                outputFrames * channels);
    }

    public void flush() {
        inputFrames = 0;
        outputFrames = 0;
        copiedFrames = 0;
        inputPosition = 0;
        outputPosition = 0;
        passThroughRemaining = 0;
        prevPeriod = 0;
        prevMinDiff = 0;
        minDiffAvg = 0;
        maxDiffAvg = 0;
    }

    public int availableFrames() {
        return outputFrames;
    }

    private short[] ensureCapacity(short[] buffer, int frames, int newFrames) {
        int currentFrames = buffer.length / channels;
        if (frames + newFrames <= currentFrames) {
            return buffer;
        }
        // Grows to 1.5 times the old frame count plus the new frames. For example, 1356 frames
        // with 2000 more needed becomes 2034 + 2000 = 4034 frames, and copyOf keeps the existing
        // samples.
        currentFrames = (3 * currentFrames / 2) + newFrames;
        return Arrays.copyOf(buffer, currentFrames * channels);
    }

    private void removeProcessed(int frameCount) {
        int remainingFrames = inputFrames - frameCount;
        System.arraycopy(inputBuffer, frameCount * channels, inputBuffer, 0,
                remainingFrames * channels);
        inputFrames = remainingFrames;
    }

    private void appendToOutput(short[] samples, int start, int frameCount) {
        outputBuffer = ensureCapacity(outputBuffer, outputFrames, frameCount);
        System.arraycopy(samples, start * channels, outputBuffer, outputFrames * channels,
                channels * frameCount);
        outputFrames += frameCount;
    }

    private int passThroughFrames(int start) {
        int frameCount = Math.min(chunkSize, passThroughRemaining);
        appendToOutput(inputBuffer, start, frameCount);
        passThroughRemaining -= frameCount;
        return frameCount;
    }

    /**
     * Averages skipRate frames over all channels into one mono value, giving chunkSize/skipRate
     * values. For example, stereo at skip 11 averages 22 samples into each of 123 values.
     */
    private void downsample(short[] buffer, int position, int skipRate) {
        int frameCount = chunkSize / skipRate;
        int samplesPerValue = channels * skipRate;
        int index = position * channels;
        for (int i = 0; i < frameCount; i++) {
            int value = 0;
            for (int j = 0; j < samplesPerValue; j++) {
                value += buffer[i * samplesPerValue + index + j];
            }
            value /= samplesPerValue;
            downSampled[i] = (short) value;
        }
    }

    /**
     * Average magnitude difference search. For each period it sums |s[i] - s[i+period]| over
     * period samples and keeps the periods with the lowest and highest difference per frame. It
     * compares those ratios by cross-multiplying, which keeps the maths in integers. bestPeriod
     * starts at 0, so the first period always wins the first comparison. Samples are read with a
     * stride of 1, so they must be mono, and computePitchPeriod makes sure they are.
     */
    private int findPitchPeriodInRange(short[] samples, int position, int minPeriod,
                                       int maxPeriod) {
        int bestPeriod = 0;
        int worstPeriod = 255;
        int minDiff = 1;
        int maxDiff = 0;
        position *= channels;
        for (int period = minPeriod; period <= maxPeriod; period++) {
            int diff = 0;
            for (int i = 0; i < period; i++) {
                short sVal = samples[position + i];
                short pVal = samples[position + period + i];
                diff += Math.abs(sVal - pVal);
            }

            if (diff * bestPeriod < minDiff * period) {
                minDiff = diff;
                bestPeriod = period;
            }
            if (diff * worstPeriod > maxDiff * period) {
                maxDiff = diff;
                worstPeriod = period;
            }
        }
        minDiffAvg = minDiff / bestPeriod;
        maxDiffAvg = maxDiff / worstPeriod;

        return bestPeriod;
    }

    /**
     * Reuses the previous period when the new match is weak. That needs a previous period and a
     * nonzero new minimum, a largest difference no more than three times the smallest, and a
     * smallest difference over 1.5 times the previous one. For example, prevMinDiff 100, minDiff
     * 160 and maxDiff 400 give 320 > 300 and 400 ≤ 480, so the old period is kept.
     */
    private boolean useLastPeriod(int minDiff, int maxDiff) {
        if ((minDiff == 0 || prevPeriod == 0)) {
            return false;
        } else if (maxDiff > minDiff * 3) {
            return false;
        } else {
            return minDiff * 2 > prevMinDiff * 3;
        }
    }

    private int computePitchPeriod(short[] samples, int position) {
        // Searches coarsely at about 4 kHz and then refines. At 44100 Hz skip is 11, so the coarse
        // search covers 10 to 61 downsampled frames. A coarse result of 30 becomes 330, and the
        // refinement scans 286 to 374 at full rate, clamped to minPeriod and maxPeriod.
        // Multichannel input is averaged to mono even when skip is 1.
        int skip = sampleRate > 4000 ? sampleRate / 4000 : 1;
        int period, retPeriod;
        if (channels == 1 && skip == 1) {
            period = findPitchPeriodInRange(samples, position, minPeriod, maxPeriod);
        } else {
            downsample(samples, position, skip);
            period = findPitchPeriodInRange(downSampled, 0, minPeriod / skip, maxPeriod / skip);
            if (skip != 1) {
                period *= skip;
                int minP = period - (skip * 4);
                int maxP = period + (skip * 4);
                minP = minP < minPeriod ? minPeriod : minP;
                maxP = maxP > maxPeriod ? maxPeriod : maxP;
                if (channels == 1) {
                    period = findPitchPeriodInRange(samples, position, minP, maxP);
                } else {
                    downsample(samples, position, 1);
                    period = findPitchPeriodInRange(downSampled, 0, minP, maxP);
                }
            }
        }
        retPeriod = period;
        if (useLastPeriod(minDiffAvg, maxDiffAvg)) {
            retPeriod = prevPeriod;
        }
        prevMinDiff = minDiffAvg;
        // Stores the detected period, not the reused one that is returned.
        prevPeriod = period;
        return retPeriod;
    }

    /**
     * Moves output frames from position onward to the end of copyBuffer and cuts the output off at
     * position.
     */
    private void moveOutputToCopy(int position) {
        int frameCount = outputFrames - position;
        copyBuffer = ensureCapacity(copyBuffer, copiedFrames, frameCount);
        System.arraycopy(outputBuffer, position * channels, copyBuffer, copiedFrames * channels,
                channels * frameCount);
        outputFrames = position;
        copiedFrames += frameCount;
    }

    private void removeCopied(int position) {
        if (position == 0) {
            return;
        }
        System.arraycopy(copyBuffer, position * channels, copyBuffer, 0,
                (copiedFrames - position) * channels);
        copiedFrames -= position;
    }

    /**
     * Interpolates linearly between frame inputPosition and the next one. The weights come from
     * where outputPosition falls between them, with both positions scaled to a common unit of
     * oldSampleRate times newSampleRate.
     */
    private short interpolate(short[] in, int inPos, int oldSampleRate, int newSampleRate) {
        short left = in[inPos];
        short right = in[inPos + channels];
        int position = outputPosition * oldSampleRate;
        int leftPosition = inputPosition * newSampleRate;
        int rightPosition = (inputPosition + 1) * newSampleRate;
        int ratio = rightPosition - position;
        int width = rightPosition - leftPosition;
        return (short) ((ratio * left + (width - ratio) * right) / width);
    }

    /**
     * Resamples only the frames appended from position onward. Example for 44100 to 48000 Hz: rate
     * 0.91875 gives newSampleRate 48000, and halving until both rates are at most 16384 gives
     * 12000 and 11025. This keeps the position products inside int range. The loop then writes
     * about 12000 output frames for every 11025 input frames.
     */
    private void resampleOutput(float newRate, int position) {
        if (outputFrames == position) {
            return;
        }
        int oldSampleRate = sampleRate;
        int newSampleRate = (int) (sampleRate / newRate);
        while (newSampleRate > (1 << 14) || oldSampleRate > (1 << 14)) {
            newSampleRate /= 2;
            oldSampleRate /= 2;
        }
        moveOutputToCopy(position);
        // Stops one frame short of copiedFrames because each interpolation reads the next frame.
        // removeCopied keeps that last frame for the next call.
        for (int i = 0; i < copiedFrames - 1; i++) {
            while ((inputPosition + 1) * newSampleRate > outputPosition * oldSampleRate) {
                outputBuffer = ensureCapacity(outputBuffer, outputFrames, 1);
                for (int k = 0; k < channels; k++) {
                    outputBuffer[outputFrames * channels + k] =
                            interpolate(copyBuffer, i * channels + k, oldSampleRate, newSampleRate);
                }
                outputPosition++;
                outputFrames++;
            }
            inputPosition++;
            // At this point outputPosition equals newSampleRate exactly, so both counters restart
            // without losing the phase.
            if (inputPosition == oldSampleRate) {
                inputPosition = 0;
                outputPosition = 0;
            }
        }
        removeCopied(copiedFrames - 1);
    }

    /**
     * Cross-fades n frames for each channel. rampDown falls from full weight and rampUp rises from
     * 0, so at t = n/2 each has a weight of one half.
     */
    private static void overlapAdd(int n, int channels, short[] out, int outPos, short[] rampDown,
                                   int rampDownPos, short[] rampUp, int rampUpPos) {
        for (int i = 0; i < channels; i++) {
            int o = outPos * channels + i;
            int u = rampUpPos * channels + i;
            int d = rampDownPos * channels + i;
            for (int t = 0; t < n; t++) {
                out[o] = (short) ((rampDown[d] * (n - t) + rampUp[u] * t) / n);
                o += channels;
                d += channels;
                u += channels;
            }
        }
    }

    /**
     * Reads period + newSamples frames and writes newSamples frames. Below speed 2, passThroughRemaining
     * frames are then passed through unchanged. Example at speed 1.5: it reads 2p + p and writes p
     * + p, a ratio of 1.5.
     */
    private int overlapAddCompress(short[] samples, int position, float speed, int period) {
        int newSamples;
        if (speed >= 2.0f) {
            // Example at speed 3 with a period of 300: newSamples is 150, and the caller moves
            // ahead 450 frames for 150 frames written.
            newSamples = (int) (period / (speed - 1.0f));
        } else {
            newSamples = period;
            passThroughRemaining = (int) (period * (2.0f - speed) / (speed - 1.0f));
        }
        outputBuffer = ensureCapacity(outputBuffer, outputFrames, newSamples);
        overlapAdd(newSamples, channels, outputBuffer, outputFrames, samples, position, samples,
                position + period);
        outputFrames += newSamples;
        return newSamples;
    }
    /**
     * Writes period + newSamples frames and reads newSamples frames, plus a pass-through from 0.5
     * upward. Example at 0.75: the pass-through is 2p, so it reads 3p and writes 4p.
     */
    private int overlapAddExpand(short[] samples, int position, float pSpeed, int period) {
        int newSamples;
        if (pSpeed < 0.5f) {
            // Example at 0.25 with a period of 300: newSamples is 100, so 100 frames are read and
            // 400 are written.
            newSamples = (int) (period * pSpeed / (1.0f - pSpeed));
        } else {
            newSamples = period;
            passThroughRemaining = (int) (period * (2.0f * pSpeed - 1.0f) / (1.0f - pSpeed));
        }
        outputBuffer = ensureCapacity(outputBuffer, outputFrames, period + newSamples);
        System.arraycopy(samples, position * channels, outputBuffer, outputFrames * channels,
                period * channels);
        // After the first period is copied unchanged, the next frames fade from the following
        // period back into the first one, which repeats it.
        overlapAdd(newSamples, channels, outputBuffer, outputFrames + period, samples,
                position + period, samples, position);
        outputFrames += period + newSamples;
        return newSamples;
    }

    private void processSpeed(float pSpeed) {
        int newSamples;
        int period;
        int position = 0;
        // Waits for a full chunk, because the period search reads up to chunkSize frames from
        // position.
        if (inputFrames < chunkSize) {
            return;
        }
        do {
            if (passThroughRemaining > 0) {
                newSamples = passThroughFrames(position);
            } else {
                period = computePitchPeriod(inputBuffer, position);
                if (pSpeed > 1.0) {
                    // Compressing skips the whole period as well as the new frames, so position
                    // moves ahead by period + newSamples.
                    newSamples = period + overlapAddCompress(inputBuffer, position, pSpeed, period);
                } else {
                    newSamples = overlapAddExpand(inputBuffer, position, pSpeed, period);
                }
            }
            position += newSamples;
        } while (position + chunkSize <= inputFrames);
        removeProcessed(position);
    }

    private void processStream() {
        float pRate;
        float pSpeed;
        // Marks where this call's output begins, so resampleOutput changes only new frames.
        int originalOutputFrames = outputFrames;
        // Tempo is divided by pitch because resampling by pitch afterwards also changes the
        // length. For example, speed 1 and pitch 2 gives pSpeed 0.5, which doubles the length, and
        // pRate 2 then halves it at twice the pitch. A pSpeed within 0.00001 of 1 copies the input
        // straight to the output.
        pSpeed = speed / pitch;
        pRate = rate * pitch;
        if (pSpeed > 1.00001
                || pSpeed < 0.99999) {
            processSpeed(pSpeed);
        } else {
            appendToOutput(inputBuffer, 0, inputFrames);
            inputFrames = 0;
        }
        if (pRate != 1.0) {
            resampleOutput(pRate, originalOutputFrames);
        }
    }

}
