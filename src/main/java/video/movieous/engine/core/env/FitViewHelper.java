package video.movieous.engine.core.env;

/**
 * How content (video, camera preview, image) fits inside a view.
 */
public class FitViewHelper {

    public enum ScaleType {
        /**
         * CENTER_CROP fills the view and cuts off the overflow; CENTER_INSIDE shows all of the
         * content.
         */
        CENTER_CROP,
        CENTER_INSIDE
    }
}
