/*
 * Generic one-method callback that delivers two values of caller-chosen types.
 */
package video.movieous.engine.base.callback;

public interface SingleCallback<T, V> {
    /**
     * 单个回调
     */
    void onSingleCallback(T arg1, V arg2);
}
