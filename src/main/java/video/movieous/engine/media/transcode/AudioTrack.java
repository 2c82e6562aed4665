/*
 * Transcodes one audio track: samples go from the extractor into a decoder, decoded buffers pass
 * through an AudioFrameSink into the encoder, and encoded output is written to the muxer. setup
 * must run before drain or setAudioListener. Each drain call runs the stages from the muxer end
 * back to the extractor, so output buffers are freed before new input is pushed, and it reports
 * whether any stage moved data. The helper drains return 0 when nothing was done, 1 when a format
 * or buffer change means they should be called again, and 2 when a buffer was handled.
 */
package video.movieous.engine.media.transcode;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

import video.movieous.engine.UAudioFrameListener;
import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.media.util.MediaCodecBuffers;

public class AudioTrack extends TrackTranscoder {
    private AudioFrameSink frameSink;
    private boolean hasAudioFrame;

    public AudioTrack(MediaExtractor extractor, int trackIndex, MediaFormat targetFormat, MuxerWrapper muxer) {
        super(extractor, trackIndex, targetFormat, muxer);
    }

    @Override
    public void setup() throws IOException {
        // The superclass selects the track and configures the encoder from targetFormat. The
        // decoder below uses the extractor's own track format.
        super.setup();
        encoder.start();
        encoderStarted = true;

        hasAudioFrame = false;

        MediaFormat format = extractor.getTrackFormat(trackIndex);
        decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        decoder.configure(format, null, null, 0);
        decoder.start();
        decoderStarted = true;

        frameSink = new AudioFrameSink(decoder, encoder, targetFormat);
        logTag = "AudioTrackTranscoder";
    }

    public void setAudioListener(UAudioFrameListener listener) {
        // Valid only after setup, since frameSink is created there.
        frameSink.setAudioListener(listener);
    }

    @Override
    public boolean drain() {
        boolean progress = false;

        // The encoder is emptied first so that its input buffers are free when the frame sink
        // feeds it.
        while (drainEncoder(0) != 0) {
            // transcode all frames from encoder to muxer
            progress = true;
        }

        int status;
        // Repeats only on status 1, so at most one decoded buffer is handed to the sink per drain
        // call.
        do {
            status = drainDecoder(0);
            if (status != 0) {
                progress = true;
            }
        } while (status == 1);

        while (frameSink.drainFrames(0)) {
            progress = true;
        }

        while (drainExtractor(0) != 0) {
            // transcode all samples from extractor to decoder
            progress = true;
        }
        return progress;
    }

    private int drainDecoder(long timeoutUs) {
        if (decoderEos) return 0;
        int result = decoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
        switch (result) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                frameSink.setDecoderFormat(decoder.getOutputFormat());
                return 1; // not output, try again
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                return 1; // not output, try again
            default:
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    ULog.i(logTag, "audio decoder eos, track index = " + trackIndex);
                    decoderEos = true;
                    // A decoder end of stream is passed to the sink as index -1. If the decoder
                    // never produced a sized buffer, the encoder is marked finished directly, so
                    // isFinished turns true without waiting for an encoder end of stream.
                    if (hasAudioFrame) {
                        frameSink.queueFrame(-1, 0);
                    } else {
                        ULog.i(logTag, "no audio frame, exit encoder");
                        encoderEos = true; // exit loop
                    }
                } else if (bufferInfo.size > 0) {
                    if (!hasAudioFrame) {
                        hasAudioFrame = true;
                    }
                    // The decoder buffer is not released here; its index goes to the sink together
                    // with its timestamp.
                    frameSink.queueFrame(result, bufferInfo.presentationTimeUs);
                }
                ULog.v(logTag, "drainDecoder: pts = " + bufferInfo.presentationTimeUs / 1000
                        + ", track: " + trackIndex);
                return 2;
        }
        return 0;
    }

    private int drainEncoder(long timeoutUs) {
        if (encoderEos) return 0;
        int result = encoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
        switch (result) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                // should happen before receiving buffers, and should only happen once
                if (encoderFormat != null) {
                    throw new RuntimeException("Audio output format changed twice.");
                }
                // The muxer track is registered with the encoder's actual output format, which
                // must arrive once and before any encoded buffer. A second change, or a buffer
                // arriving first, throws.
                encoderFormat = encoder.getOutputFormat();
                sampleWriter.setTrackFormat(MuxerWrapper.TrackType.AUDIO, encoderFormat);
                return 1;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                return 1; // not output, try again
            default:
                if (encoderFormat == null) {
                    throw new RuntimeException("Could not determine actual output format.");
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    ULog.i(logTag, "audio encoder eos, track index = " + trackIndex);
                    encoderEos = true;
                    // The end-of-stream buffer is cut to size 0 with its flags kept, so only the
                    // flag reaches the muxer.
                    bufferInfo.set(0, 0, 0, bufferInfo.flags);
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data is dropped here, because the configuration travels in the
                    // output format already given to the muxer.
                    encoder.releaseOutputBuffer(result, false);
                    return 1;
                }
                // Output timed before the trim start, less 50 ms, is released without being
                // written. lastPtsUs follows only the written samples, for getDurationUs.
                if (isAfterTrimStart(bufferInfo.presentationTimeUs)) {
                    ByteBuffer encodedData = MediaCodecBuffers.getOutputBuffer(encoder, result);
                    sampleWriter.writeSampleData(MuxerWrapper.TrackType.AUDIO, encodedData, bufferInfo);
                    lastPtsUs = bufferInfo.presentationTimeUs;
                }
                encoder.releaseOutputBuffer(result, false);
                ULog.v(logTag, "writeSampleData: pts = " + bufferInfo.presentationTimeUs / 1000
                        + ", track: " + trackIndex);
                return 2;
        }
        return 0;
    }
}
