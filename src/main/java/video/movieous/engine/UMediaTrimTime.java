package video.movieous.engine;

/**
 * A trim window in ms; a startTimeMs of 0 means no start trim, an endTimeMs of 0 or less no end trim.
 */
public class UMediaTrimTime {
    public long startTimeMs;
    public long endTimeMs;

    public UMediaTrimTime(long startTimeMs, long endTimeMs) {
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
    }

    /**
     * Without an end trim this goes negative, e.g. 0 - 500 = -500.
     */
    public long getDuration() {
        return endTimeMs - startTimeMs;
    }
}
