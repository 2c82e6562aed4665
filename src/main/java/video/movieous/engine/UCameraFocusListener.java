package video.movieous.engine;

/**
 * Reports the start and end of tap-to-focus.
 */
public interface UCameraFocusListener {
    /**
     * Both calls carry a success flag, so a failed focus is still reported.
     */
    void onManualFocusStart(boolean success);

    void onManualFocusStop(boolean success);
}
