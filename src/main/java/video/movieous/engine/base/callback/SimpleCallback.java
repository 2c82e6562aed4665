/*
 * Base callback with empty success and failure hooks to override.
 */
package video.movieous.engine.base.callback;

public class SimpleCallback {
    /**
     * 成功时的回调
     */
    public void success(Object obj) {
    }

    /**
     * 失败时的回调
     */
    public void failure(Object obj) {
    }
}
