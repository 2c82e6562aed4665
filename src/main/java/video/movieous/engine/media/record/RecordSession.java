/*
 * Owns the MediaMuxer for one output path and the MediaStages that feed it through a MuxerWrapper.
 * start prepares every stage, then starts them all; stop only sets each stage's stop flag. The
 * stage threads then call setTrackFormat, writeSample and finally onStageFinished. The last stage
 * to finish stops the muxer if it ever started, releases stages and muxer, deletes the file when
 * nothing was written, and reports the span between the smallest and largest sample pts. Counters
 * and timestamps are updated under the session's lock.
 */
package video.movieous.engine.media.record;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.URecordListener;
import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.media.transcode.MuxerWrapper;
import video.movieous.shortvideo.util.FileHelper;

/**
 * One recorded clip: the stages that encode it and the MediaMuxer that writes the file. The file is
 * finished once every stage has drained; a stage that ended without output is not waited for.
 */
public class RecordSession {
    private static final String TAG = "RecordSession";

    private final String path;
    /**
     * Filled by MediaStage constructors; its size sets both the muxer's missing-track count and
     * the number of finishes awaited.
     */
    private final List<MediaStage> stages = new ArrayList<>();
    private URecordListener recordListener;
    private MediaMuxer muxer;
    private MuxerWrapper muxerWrapper;
    private boolean started;
    private boolean running;
    private int finishedStages;
    private int stagesWithoutOutput;
    /**
     * -1 means no sample has been written yet.
     */
    private long firstPtsUs = -1;
    private long lastPtsUs;

    public RecordSession(String path) {
        this.path = path;
    }

    public void setRecordListener(URecordListener recordListener) {
        this.recordListener = recordListener;
    }

    void addStage(MediaStage stage) {
        stages.add(stage);
    }

    public synchronized void start() {
        try {
            FileHelper.prepareFile(path);
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxerWrapper = new MuxerWrapper(muxer);
            // At most two tracks: with only a video stage, one track is missing and the muxer
            // starts on the video format alone.
            muxerWrapper.setMissingTrackCount(2 - stages.size());
            for (MediaStage stage : stages) {
                // Every stage is prepared before any is started, so a failing prepare leaves no
                // stage thread running.
                stage.prepare();
            }
            for (MediaStage stage : stages) {
                stage.start();
            }
        } catch (Exception e) {
            ULog.e(TAG, "start failed: " + e);
            // A failed start releases stages and muxer and returns with started and running still
            // false and no onRecordStart.
            release();
            return;
        }
        started = true;
        running = true;
        if (recordListener != null) {
            recordListener.onRecordStart();
        }
    }

    public boolean isStarted() {
        return started;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * Asks every stage to end its stream; the file is finished when the last one has drained.
     */
    public void stop() {
        synchronized (this) {
            if (!running) {
                return;
            }
            // Cleared under the lock so a second stop returns early.
            running = false;
        }
        ULog.i(TAG, "stop: " + path);
        for (MediaStage stage : stages) {
            stage.stop();
        }
    }

    void setTrackFormat(MuxerWrapper.TrackType type, MediaFormat format) {
        muxerWrapper.setTrackFormat(type, format);
    }

    synchronized void writeSample(MuxerWrapper.TrackType type, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // The smallest pts over all tracks, since audio and video samples arrive in no fixed
        // order.
        if (firstPtsUs < 0 || info.presentationTimeUs < firstPtsUs) {
            firstPtsUs = info.presentationTimeUs;
        }
        lastPtsUs = Math.max(lastPtsUs, info.presentationTimeUs);
        muxerWrapper.writeSampleData(type, buffer, info);
    }

    void onStageFinished(boolean hadOutput) {
        synchronized (this) {
            // running turns false as soon as any stage ends, not only the last.
            running = false;
            if (!hadOutput) {
                // Not waited for any more, so the muxer can start with the other tracks.
                stagesWithoutOutput++;
                // For example, with two stages and audio ending without a format, 2 - 2 + 1 = 1
                // track is missing, so the muxer may start with video alone.
                muxerWrapper.setMissingTrackCount(2 - stages.size() + stagesWithoutOutput);
            }
            // Only the call that finishes the last stage goes past this point.
            if (++finishedStages < stages.size()) {
                return;
            }
        }
        // A muxer that never started never had a sample written to the file.
        boolean written = muxerWrapper.isStarted();
        try {
            if (written) {
                muxer.stop();
            }
        } catch (Exception e) {
            ULog.e(TAG, "muxer stop failed: " + e);
            // A failed stop counts as not written, so the file is deleted below.
            written = false;
        }
        release();
        // For example, first pts 1000000 and last 3500000 give 2500 ms.
        long durationMs = firstPtsUs < 0 ? 0 : (lastPtsUs - firstPtsUs) / 1000;
        ULog.i(TAG, "finished: " + path + ", written = " + written + ", duration = " + durationMs + "ms");
        if (!written) {
            new File(path).delete();
        }
        if (recordListener != null) {
            recordListener.onRecordStop();
            if (written) {
                recordListener.onRecordFinish(path, durationMs);
            }
        }
    }

    private void release() {
        for (MediaStage stage : stages) {
            stage.release();
        }
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
    }
}
