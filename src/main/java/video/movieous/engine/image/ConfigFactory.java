package video.movieous.engine.image;

import java.util.Collections;
import java.util.List;

import video.movieous.engine.image.loader.ImageTask;
import video.movieous.engine.image.loader.ImageTaskGroup;
import video.movieous.engine.image.overlay.BlurEffect;
import video.movieous.engine.image.overlay.SlideSprite;
import video.movieous.engine.image.scene.Track;

/**
 * Builds the movie for a transition type from the group's images. The group is not changed, so
 * every call gives a fresh config over the same images.
 */
public class ConfigFactory {

    static final int OPENING_DURATION = 1000;
    static final int IMAGE_DURATION = 3000;
    private static final float[][] ZOOM_OFFSETS = {{0f, 0f}, {1f, 1f}, {-1f, 1f}, {1f, -1f}, {-1f, -1f}};

    /**
     * HORIZONTAL_TRANS: the first image comes out of a blur, then each image in turn zooms or pans
     * and slides out.
     */
    public static AnimationConfig create(ImageTaskGroup group, UPhotoMovieType type) {
        AnimationConfig config = new AnimationConfig(group);
        List<ImageTask> tasks = group.getAllTasks();
        // With no images the config has no tracks and a duration of 0.
        if (tasks.isEmpty()) {
            return config;
        }
        // The opening uses the first image, which then also gets its own track.
        Track opening = new Track(OPENING_DURATION, new BlurEffect());
        opening.setImages(Collections.singletonList(tasks.get(0)));
        config.addTrack(opening);
        // Total duration is 1000 + 3000 per image, e.g. 4 images give 13000 ms.
        for (int i = 0; i < tasks.size(); i++) {
            // Offsets repeat every five images: image 5 reuses image 0's {0, 0}.
            float[] offset = ZOOM_OFFSETS[i % ZOOM_OFFSETS.length];
            SlideSprite sprite = new SlideSprite(offset[0], offset[1]);
            sprite.setSplit(0.8f);
            Track track = new Track(IMAGE_DURATION, sprite);
            track.setImages(Collections.singletonList(tasks.get(i)));
            config.addTrack(track);
        }
        return config;
    }
}
