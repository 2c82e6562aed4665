/*
 * Shared base for per-track transcoders, holding the extractor, the decoder and encoder, the
 * end-of-stream flags and the trim window. setup selects the track and configures the encoder from
 * targetFormat. Subclasses create the decoder, start both codecs and drive the drain steps.
 * drainExtractor feeds decoder input and applies the trim end, isAfterTrimStart filters output
 * against the trim start, and release stops and frees whichever codecs exist.
 */
package video.movieous.engine.media.transcode;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

import video.movieous.engine.UMediaTrimTime;
import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.media.util.MediaCodecBuffers;

public abstract class TrackTranscoder implements Track {
    protected String logTag = "TrackTranscoder";

    protected final MediaExtractor extractor;
    protected final int trackIndex;

    protected final MediaFormat targetFormat;

    protected final MuxerWrapper sampleWriter;
    protected MediaFormat encoderFormat;

    protected MediaCodec decoder;
    protected MediaCodec encoder;

    protected boolean encoderStarted;
    protected boolean decoderStarted;

    protected boolean inputEos;
    protected boolean trimEos;
    protected boolean decoderEos;
    protected boolean encoderEos;

    protected final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    protected UMediaTrimTime trimTime;
    protected long ptsOffsetUs;
    protected long lastPtsUs;

    public TrackTranscoder(MediaExtractor extractor, int trackIndex,
            MediaFormat targetFormat, MuxerWrapper sampleWriter) {
        this.extractor = extractor;
        this.trackIndex = trackIndex;
        this.targetFormat = targetFormat;
        this.sampleWriter = sampleWriter;
    }

    @Override
    public void setTrimTime(UMediaTrimTime trimTime) {
        this.trimTime = trimTime;
    }

    @Override
    public void setup() throws IOException {
        extractor.selectTrack(trackIndex);
        encoder = MediaCodec.createEncoderByType(targetFormat.getString(MediaFormat.KEY_MIME));
        encoder.configure(targetFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    @Override
    public boolean isFinished() {
        // True once the encoder has passed end of stream, or as soon as a sample beyond the trim
        // end has been read from the extractor.
        return encoderEos || trimEos;
    }

    @Override
    public void release() {
        // A codec is stopped only if its started flag is set, then released and set to null, so a
        // second call does nothing.
        if (decoder != null) {
            if (decoderStarted) {
                decoder.stop();
            }
            decoder.release();
            decoder = null;
        }
        if (encoder != null) {
            if (encoderStarted) {
                encoder.stop();
            }
            encoder.release();
            encoder = null;
        }
    }

    @Override
    public long getDurationUs() {
        // The first call that sees a nonzero lastPtsUs fixes it as the base. For example, calls
        // made at 2,000,000 and then 3,500,000 return 0, then 1,500,000.
        if (ptsOffsetUs == 0) {
            ptsOffsetUs = lastPtsUs;
        }
        return lastPtsUs - ptsOffsetUs;
    }

    protected int drainExtractor(long timeoutUs) {
        if (inputEos) {
            return 0;
        }

        int sampleTrackIndex = extractor.getSampleTrackIndex();
        // A sample belonging to another track is left in place, without advancing the extractor.
        if (sampleTrackIndex >= 0 && sampleTrackIndex != this.trackIndex) {
            return 0;
        }
        if (trimEos) {
            // Once past the trim end, this track's samples are skipped one per call without being
            // decoded.
            extractor.advance(); // drop the frame
            return 0;
        }

        int result = decoder.dequeueInputBuffer(timeoutUs);
        if (result < 0) {
            return 0;
        }
        // A negative track index means the extractor has no samples left, so an empty
        // end-of-stream buffer is queued.
        if (sampleTrackIndex < 0) {
            ULog.i(logTag, "drainExtractor eos, track = " + this.trackIndex);
            inputEos = true;
            decoder.queueInputBuffer(result, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return 0;
        }

        ByteBuffer inputBuffer = MediaCodecBuffers.getInputBuffer(decoder, result);
        int sampleSize = extractor.readSampleData(inputBuffer, 0);
        // No sample left even though a track index was reported: the end of the input.
        if (sampleSize < 0) {
            inputEos = true;
            decoder.queueInputBuffer(result, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return 0;
        }
        long pts = extractor.getSampleTime();
        // The sample past the trim end is not decoded. An empty end-of-stream buffer goes to the
        // decoder instead, and the sample is skipped.
        if (isTrimEnd(pts)) {
            ULog.i(logTag, "trim eos, track = " + this.trackIndex);
            trimEos = true;
            decoder.queueInputBuffer(result, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            extractor.advance();
            return 0;
        }
        boolean isKeyFrame = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
        ULog.v(logTag, "drainExtractor: pts = " + bufferInfo.presentationTimeUs / 1000
                + ", keyFrame: " + isKeyFrame
                + ", track: " + this.trackIndex);
        decoder.queueInputBuffer(result, 0, sampleSize, extractor.getSampleTime(), isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        extractor.advance();
        return 2;
    }

    private boolean isTrimEnd(long pts) {
        // The end has 300 ms of slack: for endTimeMs 5000, a sample at 5,300,001 µs ends the
        // track, while one at 5,300,000 µs is still decoded.
        return trimTime != null && trimTime.endTimeMs > 0
                && pts > (trimTime.endTimeMs * 1000) + 300000;
    }

    protected boolean isAfterTrimStart(long timeUs) {
        // The start is taken 50 ms early: for startTimeMs 2000, times above 1,950,000 µs pass. A
        // null trim or a start of 0 lets everything pass.
        return trimTime == null || trimTime.startTimeMs == 0
                || timeUs > (trimTime.startTimeMs * 1000) - 50000;
    }
}
