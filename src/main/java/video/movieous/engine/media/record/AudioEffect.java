package video.movieous.engine.media.record;

/**
 * Audio effect setting of a capture; it has no setting yet.
 */
public class AudioEffect {
}
