package video.movieous.engine.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import video.movieous.engine.image.loader.ImageTask;
import video.movieous.engine.image.loader.ImageTaskGroup;
import video.movieous.engine.image.loader.LoadError;
import video.movieous.engine.image.render.Renderer;
import video.movieous.engine.image.scene.Track;
import video.movieous.engine.image.util.ApplicationResource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimationConfigTest {

    /** Answers a load when finish is called, with its bitmap or, without one, a failure. */
    static class FakeTask extends ImageTask {
        final Bitmap result;
        final List<Callback> callbacks = new ArrayList<>();
        int loads;

        FakeTask(int width, int height) {
            super("fake", 2);
            result = width > 0 ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : null;
        }

        @Override
        public void load(int requestLevel, Callback callback) {
            loads++;
            callbacks.add(callback);
        }

        void finish() {
            state = result == null ? -1 : 4;
            bitmap = result;
            for (Callback callback : callbacks) {
                if (result == null) {
                    callback.onFailed(this, new LoadError());
                } else {
                    callback.onLoaded(this, result);
                }
            }
            callbacks.clear();
        }
    }

    private final Boolean[] loaded = new Boolean[1];

    @Before
    public void setUp() {
        ApplicationResource.getInstance().setResources(RuntimeEnvironment.getApplication().getResources());
    }

    @Test
    public void tracksFollowEachOtherAndGiveTheirLocalProgress() {
        List<ImageTask> tasks = Arrays.asList(new FakeTask(40, 30), new FakeTask(30, 40));
        AnimationConfig config = ConfigFactory.create(new ImageTaskGroup(tasks), UPhotoMovieType.HORIZONTAL_TRANS);
        int open = ConfigFactory.OPENING_DURATION;
        int image = ConfigFactory.IMAGE_DURATION;
        assertEquals(open + 2 * image, config.getDuration());

        Track opening = config.getTrack(0);
        assertSame(opening, config.getTrack(open - 1));
        Track first = config.getTrack(open);
        Track second = config.getTrack(open + image);
        assertTrue(first != opening && second != first);
        assertEquals(0f, first.getProgress(open), 0f);
        assertEquals(0.5f, first.getProgress(open + image / 2), 1e-6f);
        assertEquals(0.25f, second.getProgress(open + image + image / 4), 1e-6f);
        // past the end the last track stays at its end; each track needs the images its sprites consume
        assertSame(second, config.getTrack(config.getDuration() + 500));
        assertEquals(1f, second.getProgress(config.getDuration() + 500), 0f);
        assertEquals(1, opening.getImageCount());
        assertEquals(1, second.getImageCount());

        // a fresh config per call over the same group
        AnimationConfig again = ConfigFactory.create(config.getImageLoader(), UPhotoMovieType.HORIZONTAL_TRANS);
        assertTrue(again != config && again.getImageLoader() == config.getImageLoader());
        assertEquals(config.getDuration(), again.getDuration());
    }

    @Test
    public void eachTrackGetsItsImageAFailedOneIsReplacedAndNoneLoadedIsAnError() {
        FakeTask a = new FakeTask(40, 30);
        FakeTask broken = new FakeTask(0, 0);
        FakeTask c = new FakeTask(30, 40);
        AnimationConfig config = ConfigFactory.create(new ImageTaskGroup(Arrays.asList(a, broken, c)), UPhotoMovieType.HORIZONTAL_TRANS);
        config.load(100, 100, success -> loaded[0] = success);
        a.finish();
        broken.finish();
        assertEquals(null, loaded[0]);
        c.finish();
        assertTrue(loaded[0]);
        // opening and first track show a, the third track c; the failed image's track got a loaded one
        int image = ConfigFactory.IMAGE_DURATION;
        assertEquals(Arrays.asList(a), config.getTrack(0).getImages());
        assertEquals(Arrays.asList(a), config.getTrack(ConfigFactory.OPENING_DURATION).getImages());
        assertEquals(Arrays.asList(c), config.getTrack(ConfigFactory.OPENING_DURATION + 2 * image).getImages());
        List<ImageTask> replaced = config.getTrack(ConfigFactory.OPENING_DURATION + image).getImages();
        assertEquals(1, replaced.size());
        assertTrue(replaced.get(0) == a || replaced.get(0) == c);
        // each image was loaded once although a is shown twice
        assertEquals(1, a.loads);

        // the frame draws the track's sprite with the loaded bitmap
        Renderer renderer = new Renderer();
        renderer.setSurface(null, 100, 100);
        renderer.setConfig(config);
        renderer.drawFrame(ConfigFactory.OPENING_DURATION + 2 * image + 10);
        assertSame(c.result, renderer.getDrawCalls().get(0).texture.getBitmap());

        FakeTask none = new FakeTask(0, 0);
        AnimationConfig empty = ConfigFactory.create(new ImageTaskGroup(Arrays.<ImageTask>asList(none)), UPhotoMovieType.HORIZONTAL_TRANS);
        empty.load(100, 100, success -> loaded[0] = success);
        none.finish();
        assertFalse(loaded[0]);
    }

    @Test
    public void anImageStillLoadingAnswersEveryConfigThatAsksForIt() {
        FakeTask a = new FakeTask(40, 30);
        ImageTaskGroup group = new ImageTaskGroup(Arrays.<ImageTask>asList(a));
        final List<Boolean> results = new ArrayList<>();
        ConfigFactory.create(group, UPhotoMovieType.HORIZONTAL_TRANS).load(100, 100, results::add);
        ConfigFactory.create(group, UPhotoMovieType.HORIZONTAL_TRANS).load(100, 100, results::add);
        assertEquals(1, a.loads);
        a.finish();
        assertEquals(Arrays.asList(true, true), results);
    }
}
