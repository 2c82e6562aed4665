/*
 * Describes where an image comes from, as one uri string.
 */
package video.movieous.engine.image.loader;

/**
 * 图片Source<br/>
 * 描述图片从哪里来
 */
public class ImageSource {
    public String uri;
}
