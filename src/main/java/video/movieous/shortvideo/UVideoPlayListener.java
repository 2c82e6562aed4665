package video.movieous.shortvideo;

/**
 * 此类用于定义视频编辑中播放状态监听器，当开始播放、结束播放、播放进度变化的时候回调给该监听器
 */
public interface UVideoPlayListener {

    /**
     * 当准备好输入视频资源的回调
     */
    default void onPrepared() {
    }

    /**
     * 视频已经播放完成
     */
    default void onCompletion() {
    }

    /**
     * 当前视频播放的进度
     *
     * @param currentTimeMs
     */
    default void onPositionChanged(int currentTimeMs) {
    }

}
