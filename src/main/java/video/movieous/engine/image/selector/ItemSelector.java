/*
 * Chooses the image tasks a track will use from the track and the animation config.
 */
package video.movieous.engine.image.selector;

import java.util.List;

import video.movieous.engine.image.AnimationConfig;
import video.movieous.engine.image.scene.Track;
import video.movieous.engine.image.loader.ImageTask;

public interface ItemSelector {

    List<ImageTask> selectItems(AnimationConfig config, Track track);

}
