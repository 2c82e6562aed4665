/*
 * Base class for the recording encoders. The constructor registers the stage with its
 * RecordSession. prepare lets the subclass create the codec and then reports onStageAdded, and
 * start starts the codec and runs record on a new thread named after the class. A subclass's
 * record loop watches stopRequested and calls drain, which passes the output format and encoded
 * samples to the session. When record returns or throws, the thread reports onStageStopped and
 * tells the session whether an output format was seen. release stops and frees the codec on the
 * first call only.
 */
package video.movieous.engine.media.record;

import android.media.MediaCodec;

import java.io.IOException;

import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.media.transcode.MuxerWrapper;
import video.movieous.engine.media.util.MediaCodecBuffers;

/**
 * One encoder of a RecordSession with its own thread: prepared, started, stopped (it then drains to
 * the end of its stream) and released. Encoded samples go to the session.
 */
public abstract class MediaStage {
    public interface StageListener {
        void onStageAdded(MediaStage mediaStage);

        void onStageRemoved(MediaStage mediaStage);

        void onStageStopped(MediaStage mediaStage);
    }

    /**
     * drain callers wait up to 10 ms per dequeue with this.
     */
    protected static final long TIMEOUT_US = 10000;

    protected final RecordSession session;
    protected final StageListener listener;
    protected MediaCodec codec;
    /**
     * Set by stop on another thread and polled by record, hence volatile.
     */
    protected volatile boolean stopRequested;
    private final MuxerWrapper.TrackType trackType;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * True once the encoder reported its format; the session uses it to decide whether to keep
     * waiting for this track.
     */
    private boolean hasFormat;
    private boolean started;
    private boolean released;

    protected MediaStage(RecordSession session, StageListener listener, MuxerWrapper.TrackType trackType) {
        this.session = session;
        this.listener = listener;
        this.trackType = trackType;
        // The stage joins the session's list here, so it has to be built before the session
        // starts.
        session.addStage(this);
    }

    /**
     * Creates and configures the codec.
     */
    protected abstract void onPrepare() throws IOException;

    /**
     * Runs on the stage's thread until the stream has ended.
     */
    protected abstract void record();

    protected void onRelease() {
    }

    void prepare() throws IOException {
        onPrepare();
        // The listener hears of the stage only if onPrepare did not throw.
        listener.onStageAdded(this);
    }

    void start() {
        codec.start();
        // release checks this so that stop is only called on a started codec.
        started = true;
        new Thread(() -> {
            try {
                record();
            } catch (Exception e) {
                ULog.e(getClass().getSimpleName(), "record failed: " + e);
            }
            listener.onStageStopped(this);
            // hasFormat tells the session whether this track reached the muxer or should no longer
            // be waited for.
            session.onStageFinished(hasFormat);
        }, getClass().getSimpleName()).start();
    }

    void stop() {
        stopRequested = true;
    }

    /**
     * Writes every encoded sample available to the session; true once the end of stream came out.
     */
    protected boolean drain(long timeoutUs) {
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
            // Nothing ready within the timeout; with a timeout of 0 this returns at once.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                hasFormat = true;
                session.setTrackFormat(trackType, codec.getOutputFormat());
                continue;
            }
            if (index < 0) {
                // Other negative codes carry no sample, so the loop asks again.
                continue;
            }
            // Codec-config buffers are skipped because the track format already carries them.
            if (bufferInfo.size > 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                session.writeSample(trackType, MediaCodecBuffers.getOutputBuffer(codec, index), bufferInfo);
            }
            codec.releaseOutputBuffer(index, false);
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return true;
            }
        }
    }

    public void release() {
        // The flag is checked and set under the lock so only the first caller goes on; the rest of
        // the work runs outside it.
        synchronized (this) {
            if (released) {
                return;
            }
            released = true;
        }
        onRelease();
        if (codec != null) {
            try {
                if (started) {
                    codec.stop();
                }
            } catch (Exception e) {
                ULog.w(getClass().getSimpleName(), "codec stop: " + e);
            }
            codec.release();
            codec = null;
        }
        // Reported only after the codec is freed.
        listener.onStageRemoved(this);
    }
}
