/*
 * Base for loading one image: it holds the uri, a numeric state, the level last requested and the
 * decoded bitmap, and subclasses implement load and report progress through Callback. state and
 * bitmap are volatile because a loader may write them on a worker thread while other threads read
 * them.
 */
package video.movieous.engine.image.loader;

import android.graphics.Bitmap;

/**
 * 加载图片的任务
 */
public abstract class ImageTask {
    /**
     * 图片加载的Uri
     */
    protected String uri;

    /**
     * Set by load; UriImageTask treats 2 as asking for onReady only and 4 as also asking for the
     * bitmap through onLoaded.
     */
    protected int requestLevel;

    /**
     * 图片加载的状态
     */
    protected volatile int state;

    protected volatile Bitmap bitmap;

    private ImageSource source;

    public ImageTask(String uri, int state) {
        this(uri, state, null);
    }

    public ImageTask(String uri, int state, ImageSource source) {
        this.uri = uri;
        this.state = state;
        this.source = source;
    }

    /**
     * 获取加载图片的bitmap<br/>
     * 如果图片未加载完成或加载失败，返回null
     *
     * @return 图片的bitmap对象
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * 获取加载任务的Uri
     *
     * @return 任务的Uri
     */
    public String getUri() {
        return uri;
    }

    /**
     * 获取任务的状态
     *
     * @return 任务的当前状态
     */
    public int getState() {
        return state;
    }

    public int getRequestLevel() {
        return requestLevel;
    }

    public ImageSource getSource() {
        return source;
    }

    /**
     * 启动加载图片的任务
     *
     * @param callback 加载回调
     */
    public abstract void load(int requestLevel, Callback callback);

    public interface Callback {
        void onReady(ImageTask task);

        void onLoaded(ImageTask task, Bitmap bitmap);

        void onFailed(ImageTask task, LoadError error);
    }

    /**
     * Empty implementations, so a caller overrides only the events it needs.
     */
    public static class CallbackAdapter implements Callback {

        @Override
        public void onReady(ImageTask task) {

        }

        @Override
        public void onLoaded(ImageTask task, Bitmap bitmap) {

        }

        @Override
        public void onFailed(ImageTask task, LoadError error) {

        }
    }
}
