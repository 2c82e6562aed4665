package video.movieous.engine;

/**
 * Recording state callbacks; implement only the ones needed.
 */
public interface URecordListener {
    default void onRecordStart() {
    }

    default void onRecordStop() {
    }

    default void onRecordFinish(String file, long durationMs) {
    }

    /**
     * totalDurationMs spans all clips so far; clipCount is how many there are.
     */
    default void onClipChanged(long totalDurationMs, int clipCount) {
    }
}
