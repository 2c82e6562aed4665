/*
 * Checks the rectangle arithmetic of three scene animations by driving each with progress values
 * and comparing the rectangles they produce. A slide shifts its area by a fraction of the area's
 * width or height. A scale narrows a centred crop of the image towards one edge. A vertical pan
 * moves a full-width crop from the top of the image to its bottom.
 */
package video.movieous.engine.image.scene.animation;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimationArithmeticTest {

    @Test
    public void slideMovesTheAreaOutByOneWidthOrHeightInItsDirection() {
        RectF area = new RectF(0, 0, 200, 100);
        // At progress 0.5 with direction (1, 0), the 200-wide area moves right by 0.5 × 200 = 100,
        // so it spans 100 to 300.
        assertEquals(new RectF(100, 0, 300, 100), new SlideAnimation(area, 1, 0).computeBounds(0.5f));
        assertEquals(new RectF(0, -100, 200, 0), new SlideAnimation(area, 0, -1).computeBounds(1f));
        SlideAnimation left = new SlideAnimation(area, -1, 0);
        // The new area's width of 100 sets the shift: 0.25 × 100 = 25 to the left.
        left.setArea(new RectF(0, 0, 100, 100));
        assertEquals(new RectF(-25, 0, 75, 100), left.computeBounds(0.25f));
    }

    @Test
    public void zoomShrinksTheCentredCropTowardsTheOffsetEdge() {
        Rect image = new Rect(0, 0, 400, 300);
        RectF bounds = new RectF();
        RectF square = new RectF(0, 0, 100, 100);
        ScaleAnimation zoom = new ScaleAnimation(image, bounds, square, 1f, 1f);
        zoom.update(0f);
        // The square target turns the 400×300 image into a 300×300 crop that keeps the full height
        // and is centred, so it starts at (400 − 300) / 2 = 50.
        assertEquals(new RectF(50, 0, 350, 300), bounds);
        zoom.update(1f);
        // 0.8 of the 300 crop, its right and bottom edges on the first crop's
        assertEquals(new RectF(110, 60, 350, 300), bounds);
        ScaleAnimation centred = new ScaleAnimation(image, bounds, square, 0f, 0f);
        centred.update(0.5f);
        // With offsets 0 the crop stays centred: at progress 0.5 it is 0.9 × 300 = 270 wide, which
        // leaves 15 on each side of the first crop.
        assertEquals(new RectF(65, 15, 335, 285), bounds);
    }

    @Test
    public void verticalPanMovesTheCropFromTheTopToTheBottom() {
        RectF bounds = new RectF();
        VerticalAnimation pan = new VerticalAnimation(new Rect(0, 0, 600, 400), bounds, new RectF(0, 0, 200, 100));
        pan.update(0f);
        // The 2:1 target makes the crop as wide as the 600 image and 300 high, leaving 100 of
        // travel: 0 at the start, 50 halfway and 100 at the end.
        assertEquals(new RectF(0, 0, 600, 300), bounds);
        pan.update(0.5f);
        assertEquals(new RectF(0, 50, 600, 350), bounds);
        pan.update(1f);
        assertEquals(new RectF(0, 100, 600, 400), bounds);
    }
}
