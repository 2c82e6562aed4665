package video.movieous.engine.image.loader;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ordered images of a movie. Loads go through the group, so a task that is still decoding for
 * one config also answers the others that ask for it meanwhile.
 */
public class ImageTaskGroup {

    private final List<ImageTask> tasks;
    private final Map<ImageTask, List<ImageTask.Callback>> pending = new HashMap<>();

    public ImageTaskGroup(List<ImageTask> tasks) {
        this.tasks = tasks;
    }

    public List<ImageTask> getAllTasks() {
        return tasks;
    }

    /**
     * Loads the task's bitmap (level 4); the callbacks arrive on the main thread.
     */
    public void load(final ImageTask task, ImageTask.Callback callback) {
        List<ImageTask.Callback> waiting = pending.get(task);
        if (waiting != null) {
            waiting.add(callback);
            return;
        }
        if (task.getState() == 4) {
            task.load(4, callback);
            return;
        }
        waiting = new ArrayList<>();
        waiting.add(callback);
        pending.put(task, waiting);
        task.load(4, new ImageTask.CallbackAdapter() {
            @Override
            public void onLoaded(ImageTask task, Bitmap bitmap) {
                for (ImageTask.Callback c : pending.remove(task)) {
                    c.onLoaded(task, bitmap);
                }
            }

            @Override
            public void onFailed(ImageTask task, LoadError error) {
                for (ImageTask.Callback c : pending.remove(task)) {
                    c.onFailed(task, error);
                }
            }
        });
    }
}
