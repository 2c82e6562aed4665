/*
 * Exercises the three kinds of USticker (text, image and a folder of frames) through the
 * BaseStickerRender each one builds. Builder calls set size, text or image, position, angle and
 * time range, and drawing a frame at 720x1280 either uploads the sticker, clearing its component's
 * dirty flag, or leaves it pending when the clock is outside the range. The tests also check that
 * a clone shares the component, that a text emptied after drawing keeps its height, and that
 * adding another sticker releases the earlier one's texture.
 */
package video.movieous.shortvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import video.movieous.engine.base.utils.BaseUtils;
import video.movieous.engine.extra.sticker.model.StickerComponent;
import video.movieous.engine.split.sticker.BaseStickerRender;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UStickerTest {

    @Before
    public void setUp() {
        // Runs before each test, binding the SDK utilities to the application context before any
        // sticker is made.
        BaseUtils.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void textStickerIsPlacedAndDrawnWithinItsTimeRangeAndCloned() {
        // A one-element array lets the test move the clock that the lambda returns; its value is
        // in seconds.
        float[] now = {1f};
        // setDuration takes a start and a length in ms, so 2000 and 3000 give the range 2 s to 5 s
        // checked below.
        USticker sticker = new USticker().init(USticker.StickerType.TEXT, 300, 100)
                .setText("Hello", Color.BLUE)
                .setPosition(40, 60)
                .setAngle(30)
                .setDuration(2000, 3000)
                .setTimeController(() -> now[0], 10000);
        BaseStickerRender render = sticker.getStickerRender();
        StickerComponent component = render.getSticker();
        assertEquals(300, sticker.getWidth());
        assertEquals(30, sticker.getAngle());
        assertEquals("Hello", component.source);
        assertEquals(Color.BLUE, component.textColor);
        // The position becomes the single point in the render's point list.
        assertEquals(Collections.singletonList(new PointF(40, 60)), render.getPoints());
        // the range is kept in seconds, like the clock of the managers
        assertEquals(2f, render.getStartTime(), 0f);
        assertEquals(5f, render.getEndTime(), 0f);

        render.setSize(720, 1280);
        // At 1 s the clock is before the 2 s start, so the frame skips the sticker and its
        // component stays dirty.
        render.drawFrame();
        assertTrue("not drawn before its start", component.dirty);
        now[0] = 3f;
        // At 3 s the clock lies inside 2 s to 5 s, so this draw uploads the sticker and clears the
        // flag.
        render.drawFrame();
        assertFalse("drawn inside its range", component.dirty);
        // the text bitmap's aspect sets the height
        assertTrue(sticker.getHeight() > 0 && sticker.getHeight() != 100);

        USticker clone = sticker.cloneSticker(USticker.StickerType.TEXT);
        // The clone holds the very same component object, while points and time range are copied
        // equal.
        assertSame(component, clone.getStickerRender().getSticker());
        assertEquals(render.getPoints(), clone.getStickerRender().getPoints());
        assertEquals(2f, clone.getStickerRender().getStartTime(), 0f);
        assertEquals(5f, clone.getStickerRender().getEndTime(), 0f);

        // an emptied text draws on with its size kept
        int height = sticker.getHeight();
        sticker.setText("", Color.BLUE);
        render.drawFrame();
        assertEquals(height, sticker.getHeight());
    }

    @Test
    public void imageStickerTakesTheScaledImageAndSize() {
        Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // A 200x100 image is scaled to 80x40, and the sticker's height follows the scaled 40
        // rather than the 100 given to init.
        USticker sticker = new USticker().init(USticker.StickerType.IMAGE, 100, 100)
                .setImage(image, 80, 40)
                .setPosition(0, 0)
                .setDuration(0, 1000);
        StickerComponent component = sticker.getStickerRender().getSticker();
        assertEquals(80, component.bitmap.getWidth());
        assertEquals(40, component.bitmap.getHeight());
        assertEquals(40, sticker.getHeight());
        // setStickerSize replaces both dimensions of the sticker.
        sticker.setStickerSize(120, 60);
        assertEquals(120, sticker.getWidth());
        assertEquals(60, sticker.getHeight());

        sticker.getStickerRender().setSize(720, 1280);
        sticker.getStickerRender().drawFrame();
        assertFalse(component.dirty);

        // a new sticker in the render lets the old one's texture go
        Object old = ((java.util.List<?>) ReflectionHelpers.getField(sticker.getStickerRender(), "stickers")).get(0);
        assertTrue((int) ReflectionHelpers.getField(old, "textureId") != 0);
        // Adding a sized sticker and drawing again leaves the earlier entry's textureId at 0.
        sticker.getStickerRender().addSizedSticker(50, 50);
        sticker.getStickerRender().drawFrame();
        assertEquals(0, (int) ReflectionHelpers.getField(old, "textureId"));
    }

    @Test
    public void fileStickerPlaysTheFramesOfItsFolder() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "frames");
        dir.mkdirs();
        // Three 128x128 PNG frames named frame0 to frame2 fill the folder.
        for (int i = 0; i < 3; i++) {
            Bitmap frame = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(new File(dir, "frame" + i + ".png"))) {
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        USticker sticker = new USticker().init(USticker.StickerType.FILE, 64, 64)
                .setStickerFolder(dir.getPath())
                .setPosition(5, 5)
                .setDuration(0, 4000);
        StickerComponent component = sticker.getStickerRender().getSticker();
        assertEquals(3, component.frameCount);
        assertEquals(new File(dir, "frame0.png").getPath(), component.frames.get(0));

        sticker.getStickerRender().setSize(720, 1280);
        // This draw is only required not to throw.
        sticker.getStickerRender().drawFrame();
    }
}
