package video.movieous.engine.image;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.image.loader.ImageTask;
import video.movieous.engine.image.loader.ImageTaskGroup;
import video.movieous.engine.image.loader.LoadError;
import video.movieous.engine.image.render.Renderer;
import video.movieous.engine.image.scene.Track;
import video.movieous.engine.image.selector.ItemPadder;
import video.movieous.engine.image.selector.ItemSelector;

/**
 * The movie: the image group, its tracks played one after another, and the total duration.
 */
public class AnimationConfig {

    public interface LoadListener {
        void onLoaded(boolean success);
    }

    private final ImageTaskGroup taskGroup;
    private final List<Track> tracks = new ArrayList<>();
    private final ItemSelector selector = new ItemPadder();
    /**
     * Sum of the track durations; each new track starts where the previous one ended.
     */
    private int duration;
    private int width;
    private int height;

    public AnimationConfig(ImageTaskGroup taskGroup) {
        this.taskGroup = taskGroup;
    }

    public ImageTaskGroup getImageLoader() {
        return taskGroup;
    }

    public void addTrack(Track track) {
        // The start is set before the duration is added, e.g. tracks of 1000 and 3000 start at 0
        // and 1000, for a total of 4000.
        track.setStart(duration);
        tracks.add(track);
        duration += track.getDuration();
    }

    public int getDuration() {
        return duration;
    }

    /**
     * The track playing at the movie time; the last one past the end.
     */
    public Track getTrack(int time) {
        for (Track track : tracks) {
            // The end is exclusive: at time 1000 the second track plays.
            if (time < track.getStart() + track.getDuration()) {
                return track;
            }
        }
        // Past the end the last track is returned; null only when there are no tracks.
        return tracks.isEmpty() ? null : tracks.get(tracks.size() - 1);
    }

    /**
     * Allocates images to the tracks, loads their bitmaps and hands them to the sprites laid out
     * in width x height. A failed image is replaced by a loaded one when the tracks are
     * allocated again.
     */
    public void load(final int width, final int height, final LoadListener listener) {
        this.width = width;
        this.height = height;
        // An image used by several tracks appears once here, so it is loaded once.
        final List<ImageTask> tasks = allocate();
        if (tasks.isEmpty()) {
            // Reported before load returns.
            listener.onLoaded(false);
            return;
        }
        // Arrays, so the callbacks can change the shared count and flag.
        final int[] left = {tasks.size()};
        final boolean[] failed = {false};
        for (ImageTask task : tasks) {
            taskGroup.load(task, new ImageTask.CallbackAdapter() {
                @Override
                public void onLoaded(ImageTask task, Bitmap bitmap) {
                    done();
                }

                @Override
                public void onFailed(ImageTask task, LoadError error) {
                    failed[0] = true;
                    done();
                }

                private void done() {
                    // Only the last callback to arrive goes on, once for the whole batch.
                    if (--left[0] > 0) {
                        return;
                    }
                    if (failed[0]) {
                        // Reallocation lets the selector swap failed images for loaded ones; the
                        // new task list is not loaded here.
                        allocate();
                    }
                    for (Track track : tracks) {
                        // The first track that cannot load ends with false; later tracks are not
                        // loaded.
                        if (!track.load(width, height)) {
                            listener.onLoaded(false);
                            return;
                        }
                    }
                    listener.onLoaded(true);
                }
            });
        }
    }

    private List<ImageTask> allocate() {
        List<ImageTask> tasks = new ArrayList<>();
        for (Track track : tracks) {
            track.setImages(selector.selectItems(this, track));
            for (ImageTask task : track.getImages()) {
                // A task shared by tracks is listed once.
                if (!tasks.contains(task)) {
                    tasks.add(task);
                }
            }
        }
        return tasks;
    }

    /**
     * Draws the frame at the movie time: the current track's sprites at its local progress. The
     * sprites are laid out again when the renderer's size changed.
     */
    public void draw(Renderer renderer, int time) {
        // Laid out again only when the size changes, not on every frame.
        if (renderer.getWidth() != width || renderer.getHeight() != height) {
            width = renderer.getWidth();
            height = renderer.getHeight();
            for (Track track : tracks) {
                track.layout(width, height);
            }
        }
        Track track = getTrack(time);
        if (track != null) {
            // getProgress turns the movie time into the track's own progress.
            track.draw(renderer, track.getProgress(time));
        }
    }

    public void release() {
        for (Track track : tracks) {
            track.release();
        }
    }
}
