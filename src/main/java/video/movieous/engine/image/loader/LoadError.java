package video.movieous.engine.image.loader;

/**
 * 加载图片发生的错误
 */
public class LoadError {
}
