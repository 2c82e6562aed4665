/*
 * Sits between a decoder and an encoder. queueFrame records decoder output indices with their pts,
 * and each drainFrames call moves at most one encoder input buffer's worth. convert resamples a
 * decoder buffer into a heap ByteBuffer and gives the decoder buffer back at once. The converted
 * PCM is then handed out in whole frames of at most MAX_CHUNK bytes, each stamped with the frame's
 * pts plus the time of the bytes already used. setDecoderFormat sets up the resampler that convert
 * uses.
 */
package video.movieous.engine.media.transcode;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import video.movieous.engine.UAudioFrameListener;
import video.movieous.engine.media.audio.converter.AudioConverter;
import video.movieous.engine.media.util.MediaCodecBuffers;

/**
 * Carries decoded PCM to the audio encoder: converts it to the encoder's channel count and sample
 * rate, lets the listener change each chunk in place (mixing), and queues it with a pts counted
 * from the samples. Decoder buffers are given back as soon as they are converted.
 */
class AudioFrameSink {
    // chunks stay within what the audio mixers are set up for
    private static final int MAX_CHUNK = 4096;

    private final MediaCodec decoder;
    private final MediaCodec encoder;
    private final int outRate;
    private final int outChannels;
    /**
     * Each entry is {decoder index, pts}, taken out in the order queued.
     */
    private final ArrayDeque<long[]> frames = new ArrayDeque<>();
    private final AudioConverter converter = new AudioConverter();
    private UAudioFrameListener listener;
    private ByteBuffer pcm;
    private long pcmPtsUs;
    private long pcmBytesUsed;
    /**
     * Once set, drainFrames does nothing more.
     */
    private boolean eosQueued;

    AudioFrameSink(MediaCodec decoder, MediaCodec encoder, MediaFormat encoderFormat) {
        this.decoder = decoder;
        this.encoder = encoder;
        outRate = encoderFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        outChannels = encoderFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    void setAudioListener(UAudioFrameListener listener) {
        this.listener = listener;
    }

    void setDecoderFormat(MediaFormat format) {
        converter.initResampler(format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                format.getInteger(MediaFormat.KEY_CHANNEL_COUNT), 16, outRate, outChannels, 16);
    }

    /**
     * Index -1 marks the end of the stream.
     */
    void queueFrame(int decoderIndex, long ptsUs) {
        frames.add(new long[]{decoderIndex, ptsUs});
    }

    boolean drainFrames(long timeoutUs) {
        // Nothing to do: the end was already sent, or no converted PCM is left and no frame is
        // waiting.
        if (eosQueued || ((pcm == null || !pcm.hasRemaining()) && frames.isEmpty())) {
            return false;
        }
        int index = encoder.dequeueInputBuffer(timeoutUs);
        // No encoder input within the timeout; nothing was consumed, so a later call retries from
        // the same state.
        if (index < 0) {
            return false;
        }
        // A new decoder frame is taken only after the current PCM is used up.
        if (pcm == null || !pcm.hasRemaining()) {
            long[] frame = frames.poll();
            // An index of -1 sends the end of stream in this encoder buffer.
            if (frame[0] < 0) {
                encoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                eosQueued = true;
                return false;
            }
            convert((int) frame[0], frame[1]);
        }
        ByteBuffer in = MediaCodecBuffers.getInputBuffer(encoder, index);
        int frameBytes = 2 * outChannels;
        // Whole frames only; for example stereo with 10000 bytes left and a capacity of 8192 gives
        // min(10000, 8192, 4096) = 4096.
        int size = Math.min(Math.min(pcm.remaining(), in.capacity()), MAX_CHUNK) / frameBytes * frameBytes;
        // For example, stereo at 44100 Hz after 2048 bytes used: 512 frames, so the pts is
        // pcmPtsUs + 11609.
        long ptsUs = pcmPtsUs + pcmBytesUsed / frameBytes * 1000000L / outRate;
        ByteBuffer chunk = pcm.duplicate();
        chunk.limit(pcm.position() + size);
        in.clear();
        in.put(chunk);
        pcm.position(pcm.position() + size);
        pcmBytesUsed += size;
        // put moved the position, so it is rewound for the listener to read from the start.
        in.position(0);
        if (listener != null) {
            // The listener may change the bytes in place before the encoder gets them.
            listener.onAudioFrameAvailable(in, size, ptsUs);
        }
        encoder.queueInputBuffer(index, 0, size, ptsUs, 0);
        // True means one buffer was queued and the caller may call again.
        return true;
    }

    private void convert(int decoderIndex, long ptsUs) {
        ByteBuffer out = MediaCodecBuffers.getOutputBuffer(decoder, decoderIndex);
        int offset = out.position();
        int length = out.remaining();
        ByteBuffer converted = ByteBuffer.allocate((int) ((long) length * 2 * outRate / 8000) + 4096);
        int written = converter.resample(out, offset, length, converted, 0, length);
        // The decoder buffer goes back right after conversion; only the converted copy is kept.
        decoder.releaseOutputBuffer(decoderIndex, false);
        converted.limit(written);
        pcm = converted;
        // pcmBytesUsed restarts, so pts counting begins again from this frame's own pts.
        pcmPtsUs = ptsUs;
        pcmBytesUsed = 0;
    }
}
