/*
 * Drives the photo-slideshow manager end to end under Robolectric with native graphics. It writes
 * two solid-colour PNGs, hands them to the manager over a 320x480 render view, and reads the inner
 * renderer's frame clock and draw calls through reflection. With these it checks cropping,
 * playback, looping, pausing, a transition change and finally saving. Time moves only when the
 * test idles the paused main looper, so each check is paced by the idle and await helpers.
 */
package video.movieous.shortvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import video.movieous.engine.UVideoSaveListener;
import video.movieous.engine.image.UPhotoMovieType;
import video.movieous.engine.image.render.Renderer;
import video.movieous.engine.view.UImageRenderView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UImageCombineManagerTest {

    @Test
    public void imagesPlayPauseChangeTransitionAndSave() throws Exception {
        // frames come every 16 ms of the looper's clock; with vsync advancing the clock itself the
        // player's endless clock would never let the looper go idle
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Context app = RuntimeEnvironment.getApplication();
        UShortVideoEnv.init(app, "YOUR_MOVIEOUS_SIGN");
        UImageRenderView view = new UImageRenderView(app);
        // Laying the view out at 320x480 gives it the size whose aspect the first draw call's
        // destination and crop follow.
        view.layout(0, 0, 320, 480);
        UImageCombineManager manager = new UImageCombineManager();
        manager.init(app, view);
        // The renderer sits in a private field of the wrapped manager, so two reflective reads
        // reach it; renaming either field breaks the test here.
        Object inner = field(manager, "mImageCombineManager");
        Renderer renderer = (Renderer) field(inner, "renderer");

        // The first image is landscape 400x300 and the second portrait 300x400, so a drawn
        // texture's width or height tells which image is on screen.
        manager.setImageList(Arrays.asList(image(app, "a.png", 400, 300, Color.RED), image(app, "b.png", 300, 400, Color.BLUE)));
        await(() -> renderer.getFrameTime() > 0);
        // the opening blur draws the first image, cropped to the view's aspect
        Renderer.DrawCall call = renderer.getDrawCalls().get(0);
        assertEquals(400, call.texture.getBitmap().getWidth());
        assertEquals(new RectF(0, 0, 320, 480), call.dst);
        // Cropping the 300 px height to the view's 320:480 aspect leaves a source width of 300 *
        // 320 / 480 = 200 px, allowed 1 px either way.
        assertEquals(300 * 320 / 480f, call.src.width(), 1f);
        int before = renderer.getFrameTime();
        idle(500);
        int later = renderer.getFrameTime();
        assertTrue(later > before);
        // past the 7 s movie it loops and the second image's slide shows on the way
        List<Integer> heights = new ArrayList<>();
        // Steps 20 ms at a time, noting each drawn texture's height, until the frame time drops
        // below the earlier reading, which means playback wrapped; 500 steps cap the wait at 10 s
        // of looper clock.
        for (int i = 0; i < 500 && renderer.getFrameTime() >= later; i++) {
            idle(20);
            heights.add(renderer.getDrawCalls().get(0).texture.getBitmap().getHeight());
        }
        assertTrue(renderer.getFrameTime() < later);
        // A height of 400 only comes from the portrait second image.
        assertTrue(heights.contains(400));

        idle(1000);
        manager.pause();
        int paused = renderer.getFrameTime();
        idle(500);
        assertEquals(paused, renderer.getFrameTime());

        Object config = field(inner, "movieConfig");
        manager.changeTransfer(UPhotoMovieType.HORIZONTAL_TRANS);
        // The transition change installs a different movie config object rather than editing the
        // old one.
        assertNotSame(config, field(inner, "movieConfig"));
        // After the change playback starts over, so the wait is for a frame time at least 50 ms
        // below the one held while paused.
        await(() -> renderer.getFrameTime() >= 0 && renderer.getFrameTime() < paused - 50);
        int replayed = renderer.getFrameTime();
        idle(200);
        assertTrue(renderer.getFrameTime() > replayed);

        final List<Object> saved = new ArrayList<>();
        final float[] progress = {0};
        manager.saveVideo(new UVideoSaveListener() {
            @Override
            public void onVideoSaveSuccess(String path) {
                saved.add(path);
            }

            @Override
            public void onVideoSaveFail(int code) {
                saved.add(code);
            }

            @Override
            public void onVideoSaveProgress(float p) {
                progress[0] = p;
            }
        });
        // Either callback ends the wait, because both add to the same list.
        await(() -> !saved.isEmpty());
        // every frame was drawn; the fake codec gets no surface input, so no sample was encoded
        assertEquals(1f, progress[0], 0f);
        assertEquals(Arrays.asList((Object) 20101), saved);
    }

    /**
     * Writes a solid-colour PNG of the given size into the cache directory, replacing any file of
     * that name, and returns its absolute path.
     */
    private static String image(Context context, String name, int w, int h, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /**
     * Looks the field up only on the object's own runtime class, not its superclasses, and lifts
     * the access check before reading it.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Runs the main-looper tasks that fall due within the next ms of the looper's clock.
     */
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Each round sleeps 5 ms of real time so render threads can work, then moves the looper one 16
     * ms frame; the test fails once 20 s of wall time pass without the condition holding.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
            idle(16);
        }
    }
}
