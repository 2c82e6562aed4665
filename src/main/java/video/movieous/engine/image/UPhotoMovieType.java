package video.movieous.engine.image;

/**
 * The transition styles of a photo movie.
 */
public enum UPhotoMovieType {
    /**
     * ConfigFactory.create builds this style.
     */
    HORIZONTAL_TRANS
}
