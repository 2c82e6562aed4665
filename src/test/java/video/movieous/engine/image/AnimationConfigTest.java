/*
 * Tests how a photo movie's configuration is built from a group of image tasks and then loaded.
 * ConfigFactory builds a config of consecutive tracks, an opening and then one track per image,
 * and config.load fetches each needed image once, gives a failed image's track a loaded one, and
 * reports success only when every image has answered. FakeTask keeps each load callback and
 * answers only when the test calls finish, so tests control the order in which images complete.
 * Further tests check time-to-track lookup and local progress, repetition to a track's image
 * count, the renderer's draw calls, a UriImageTask decoding a cached PNG on shared threads, and
 * one load answering several configs.
 */
package video.movieous.engine.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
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
import video.movieous.engine.image.loader.UriImageTask;
import video.movieous.engine.image.overlay.SlideSprite;
import video.movieous.engine.image.render.Renderer;
import video.movieous.engine.image.scene.Track;
import video.movieous.engine.image.util.ApplicationResource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimationConfigTest {

    /** Answers a load when finish is called, with its bitmap or, without one, a failure. */
    static class FakeTask extends ImageTask {
        /**
         * Null when built with width 0, which makes finish report a failure.
         */
        final Bitmap result;
        final List<Callback> callbacks = new ArrayList<>();
        int loads;

        FakeTask(int width, int height) {
            super("fake", 2);
            result = width > 0 ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : null;
        }

        @Override
        public void load(int requestLevel, Callback callback) {
            // Counts calls so tests can check an image was requested only once; the callback waits
            // here until finish.
            loads++;
            callbacks.add(callback);
        }

        void finish() {
            // Sets the inherited state and bitmap before the callbacks run, so they can read them:
            // -1 on failure, 4 when loaded, the same values the UriImageTask test reads through
            // getState.
            state = result == null ? -1 : 4;
            bitmap = result;
            for (Callback callback : callbacks) {
                if (result == null) {
                    callback.onFailed(this, new LoadError());
                } else {
                    callback.onLoaded(this, result);
                }
            }
            // Clearing stops a second finish from answering the same callbacks again.
            callbacks.clear();
        }
    }

    /**
     * A one-element array lets the lambdas store the result; null means no answer has come yet.
     */
    private final Boolean[] loaded = new Boolean[1];

    @Before
    public void setUp() {
        // Configs are built with resources taken from this shared holder, so it must be filled
        // before the first config.
        ApplicationResource.getInstance().setResources(RuntimeEnvironment.getApplication().getResources());
    }

    @Test
    public void tracksFollowEachOtherAndGiveTheirLocalProgress() {
        List<ImageTask> tasks = Arrays.asList(new FakeTask(40, 30), new FakeTask(30, 40));
        AnimationConfig config = ConfigFactory.create(new ImageTaskGroup(tasks), UPhotoMovieType.HORIZONTAL_TRANS);
        int open = ConfigFactory.OPENING_DURATION;
        int image = ConfigFactory.IMAGE_DURATION;
        // With two images: one opening followed by one track per image.
        assertEquals(open + 2 * image, config.getDuration());

        Track opening = config.getTrack(0);
        // Any time from 0 up to open - 1 maps to the opening track.
        assertSame(opening, config.getTrack(open - 1));
        Track first = config.getTrack(open);
        Track second = config.getTrack(open + image);
        assertTrue(first != opening && second != first);
        assertEquals(0f, first.getProgress(open), 0f);
        // Progress is local to a track: at open + image/2 it is (t - open)/image = 0.5, and at
        // open + image + image/4 the second track is at 0.25.
        assertEquals(0.5f, first.getProgress(open + image / 2), 1e-6f);
        assertEquals(0.25f, second.getProgress(open + image + image / 4), 1e-6f);
        // past the end the last track stays at its end; each track needs the images its sprites consume
        assertSame(second, config.getTrack(config.getDuration() + 500));
        assertEquals(1f, second.getProgress(config.getDuration() + 500), 0f);
        assertEquals(1, opening.getImageCount());
        assertEquals(1, second.getImageCount());

        // a fresh config per call over the same group
        AnimationConfig again = ConfigFactory.create(config.getImageLoader(), UPhotoMovieType.HORIZONTAL_TRANS);
        // Same image loader, so images already loaded by the first config are not fetched again.
        assertTrue(again != config && again.getImageLoader() == config.getImageLoader());
        assertEquals(config.getDuration(), again.getDuration());
    }

    @Test
    public void eachTrackGetsItsImageAFailedOneIsReplacedAndNoneLoadedIsAnError() {
        FakeTask a = new FakeTask(40, 30);
        FakeTask broken = new FakeTask(0, 0);
        FakeTask c = new FakeTask(30, 40);
        AnimationConfig config = ConfigFactory.create(new ImageTaskGroup(Arrays.asList(a, broken, c)), UPhotoMovieType.HORIZONTAL_TRANS);
        // Success is reported only after every image has answered, so after a and broken it is
        // still null.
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
        // The failed image's track received one of the loaded images, either a or c.
        List<ImageTask> replaced = config.getTrack(ConfigFactory.OPENING_DURATION + image).getImages();
        assertEquals(1, replaced.size());
        assertTrue(replaced.get(0) == a || replaced.get(0) == c);
        // each image was loaded once although a is shown twice
        assertEquals(1, a.loads);

        // the frame draws the track's sprite with the loaded bitmap
        Renderer renderer = new Renderer();
        // The renderer gets a null surface of 100x100 and records its draw calls for inspection.
        renderer.setSurface(null, 100, 100);
        renderer.setConfig(config);
        // Ten ms into the third image's track, the first draw call uses c's bitmap.
        renderer.drawFrame(ConfigFactory.OPENING_DURATION + 2 * image + 10);
        assertSame(c.result, renderer.getDrawCalls().get(0).texture.getBitmap());
        // halfway to the slide at 0.8 the zoom is halfway: 0.9 of the 30x30 crop, pulled left and down
        renderer.drawFrame(ConfigFactory.OPENING_DURATION + 2 * image + image * 4 / 10);
        RectF shown = renderer.getDrawCalls().get(0).src;
        // At 0.9 of 30 the crop is 27 pixels square, so right 27 puts its left edge at 0, and top
        // 8 is its offset down c's 40-pixel height.
        assertEquals(8f, shown.top, 1e-3f);
        assertEquals(27f, shown.right, 1e-3f);

        FakeTask none = new FakeTask(0, 0);
        // A group whose only image fails has nothing to show, so load reports false.
        AnimationConfig empty = ConfigFactory.create(new ImageTaskGroup(Arrays.<ImageTask>asList(none)), UPhotoMovieType.HORIZONTAL_TRANS);
        empty.load(100, 100, success -> loaded[0] = success);
        none.finish();
        assertFalse(loaded[0]);
    }

    @Test
    public void aTrackNeedingMoreImagesThanLoadedRepeatsThemToItsCount() {
        FakeTask a = new FakeTask(40, 30);
        // Built without ConfigFactory, so the track and its demands are set by hand.
        AnimationConfig config = new AnimationConfig(new ImageTaskGroup(Arrays.<ImageTask>asList(a)));
        // Three sprites make the track need three images while only one is assigned.
        Track track = new Track(1000, new SlideSprite(0, 0), new SlideSprite(0, 0), new SlideSprite(0, 0));
        track.setImages(Arrays.<ImageTask>asList(a));
        config.addTrack(track);
        config.load(100, 100, success -> loaded[0] = success);
        a.finish();
        assertTrue(loaded[0]);
        // The one loaded image is repeated to fill all three slots.
        assertEquals(Arrays.asList(a, a, a), track.getImages());
    }

    @Test
    public void aUriTaskNotLoadedYetOrFailedDecodesAndAnswers() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "task.png");
        // The PNG does not exist yet, so the first load fails.
        UriImageTask task = new UriImageTask(RuntimeEnvironment.getApplication(), "file://" + file, 0);
        List<Object> answers = new ArrayList<>();
        ImageTask.Callback callback = new ImageTask.CallbackAdapter() {
            @Override
            public void onLoaded(ImageTask task, Bitmap bitmap) {
                answers.add(bitmap);
            }

            @Override
            public void onFailed(ImageTask task, LoadError error) {
                // A failure answer records the task's state, which the first check expects to be
                // -1.
                answers.add(task.getState());
            }
        };
        task.load(4, callback);
        awaitAnswers(answers, 1);
        assertEquals(-1, answers.get(0));
        // Writing the PNG after the failure shows that a failed task tries again on its next load.
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        task.load(4, callback);
        awaitAnswers(answers, 2);
        assertEquals(40, ((Bitmap) answers.get(1)).getWidth());
        // The decoded bitmap is also kept on the task, and its state becomes 4.
        assertSame(answers.get(1), task.getBitmap());
        assertEquals(4, task.getState());

        // the tasks of a movie share their decoding threads
        int threads = Thread.activeCount();
        for (int i = 0; i < 6; i++) {
            new UriImageTask(RuntimeEnvironment.getApplication(), "file://" + file, 2).load(4, callback);
        }
        awaitAnswers(answers, 8);
        assertTrue(Thread.activeCount() - threads <= 4);
    }

    private static void awaitAnswers(List<Object> answers, int count) throws InterruptedException {
        // Up to 500 rounds: each sleeps 10 ms for the decoding threads, then runs whatever is
        // queued on the main looper, where the answers arrive.
        for (int i = 0; i < 500 && answers.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, answers.size());
    }

    @Test
    public void anImageStillLoadingAnswersEveryConfigThatAsksForIt() {
        FakeTask a = new FakeTask(40, 30);
        ImageTaskGroup group = new ImageTaskGroup(Arrays.<ImageTask>asList(a));
        final List<Boolean> results = new ArrayList<>();
        // Two configs over the same group: the image is requested once and both callbacks wait on
        // that one load.
        ConfigFactory.create(group, UPhotoMovieType.HORIZONTAL_TRANS).load(100, 100, results::add);
        ConfigFactory.create(group, UPhotoMovieType.HORIZONTAL_TRANS).load(100, 100, results::add);
        assertEquals(1, a.loads);
        a.finish();
        // Finishing that single load answers both configs with true.
        assertEquals(Arrays.asList(true, true), results);
    }
}
