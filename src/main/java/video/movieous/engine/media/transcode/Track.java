package video.movieous.engine.media.transcode;

import java.io.IOException;

import video.movieous.engine.UMediaTrimTime;

/**
 * One transcoded track of an export: set up, drained step by step until finished, then released.
 */
public interface Track {
    void setTrimTime(UMediaTrimTime trimTime);

    void setup() throws IOException;

    /**
     * Moves data one step along the track; true if any stage made progress.
     */
    boolean drain();

    boolean isFinished();

    /**
     * Frees what the track holds; VideoTrack releases its surfaces and EGL state after the base
     * release.
     */
    void release();

    /**
     * Microseconds written since the first sample.
     */
    long getDurationUs();
}
