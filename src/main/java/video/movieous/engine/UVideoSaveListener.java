package video.movieous.engine;

/**
 * Outcome and progress (0..1) of a save; error codes: 20008 unauthorized, 20101 save failed, 20107 missing input.
 */
public interface UVideoSaveListener {
    void onVideoSaveSuccess(String path);

    void onVideoSaveFail(int code);

    void onVideoSaveProgress(float progress);

    /**
     * A default no-op, so listeners that never cancel need not implement it.
     */
    default void onVideoSaveCancel() {
    }
}
