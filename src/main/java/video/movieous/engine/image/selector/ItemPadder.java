/*
 * Fills a track's image list up to its image count. Track tasks with a state below 2 are dropped.
 * Loader tasks with state 2 or more that are not yet present are picked at random to fill the gap,
 * and if that still falls short, the list repeats its own entries.
 */
package video.movieous.engine.image.selector;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import video.movieous.engine.image.AnimationConfig;
import video.movieous.engine.image.scene.Track;
import video.movieous.engine.image.loader.ImageTask;

public class ItemPadder implements ItemSelector {

    @Override
    public List<ImageTask> selectItems(AnimationConfig config, Track track) {
        if (track == null) {
            return null;
        }

        if (config == null || config.getImageLoader() == null) {
            // Without a loader, the track's list is returned as it is, unfiltered.
            return track.getImages();
        }

        int count = track.getImageCount();
        List<ImageTask> trackImages = track.getImages();

        // only tasks whose state is at least 2 are kept
        final List<ImageTask> result = new LinkedList<>(trackImages);
        // Walking backwards lets removals happen without shifting indexes that are still to be
        // checked.
        for (int i = result.size() - 1; i >= 0; i--) {
            if (result.get(i).getState() < 2) {
                result.remove(i);
            }
        }

        int needCount = count - result.size();

        List<ImageTask> all = config.getImageLoader().getAllTasks();
        List<ImageTask> left = new ArrayList<>();
        for (ImageTask item : all) {
            if (item.getState() >= 2 && !result.contains(item)) {
                if (needCount > 0) {
                    left.add(item);
                } else {
                    // Once the track's own tasks reach the count, the first spare candidate ends
                    // the method and the result is returned untrimmed.
                    return result;
                }
            }
        }

        while (needCount > 0 && left.size() > 0) {
            // Picks are not removed from left, so one task can be added more than once.
            int index = (int) (Math.random() * left.size());
            result.add(left.get(index));
            needCount--;
        }

        // If the loader runs out, earlier entries are repeated in order, as often as needed; an
        // empty result stays short.
        for (int i = 0; i < result.size() && needCount > 0; i++, needCount--) {
            result.add(result.get(i));
        }

        return result;
    }
}
