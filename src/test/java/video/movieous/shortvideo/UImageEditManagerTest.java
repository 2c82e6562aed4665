/*
 * Checks that the photo editor composites a text sticker, a text view and a freehand stroke over a
 * decoded image and writes the result at the preview size. It lays out a 360x640 texture view in
 * an activity, saves a 720x1280 green PNG as input, and draws one stroke by touch. It then saves
 * twice, the second time after swapping in the full-size bitmap, and reads the inner manager's
 * view slots by reflection to see how the overlay views were scaled.
 */
package video.movieous.shortvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import video.movieous.engine.base.utils.BaseUtils;
import video.movieous.engine.view.UPaintView;
import video.movieous.engine.view.UTextView;
import video.movieous.engine.view.UTextureView;
import video.movieous.shortvideo.control.BaseRecordManager;
import video.movieous.shortvideo.record.preview.StickerSlot;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UImageEditManagerTest {

    @Test
    public void editedImageIsSavedToFile() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK utilities are bound to this activity's context before any of the SDK views below
        // are built.
        BaseUtils.init(activity);
        FrameLayout root = new FrameLayout(activity);
        UTextureView preview = new UTextureView(activity);
        root.addView(preview, new FrameLayout.LayoutParams(360, 640));
        activity.setContentView(root);

        File input = new File(activity.getCacheDir(), "photo.png");
        Bitmap photo = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(input)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The target size 360x640 is exactly half the photo's 720x1280 in each dimension.
        UImageEditManager editor = new UImageEditManager().init(preview).setFilePath(input.getPath(), 360, 640);
        editor.addSticker(new USticker().init(USticker.StickerType.TEXT, 200, 60)
                .setText("Hi", Color.WHITE).setPosition(10, 10).setDuration(0, 1000));
        UTextView text = new UTextView(activity);
        text.setText("caption");
        editor.addTextView(text);
        UPaintView paint = new UPaintView(activity);
        editor.addPaintView(paint);
        // Runs pending main-thread work so the added views are in place before touches reach the
        // paint view.
        shadowOf(Looper.getMainLooper()).idle();
        // A press at (20, 20) and a release at (200, 300) 10 ms later make one stroke across the
        // paint view.
        paint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 200, 300, 0));

        File output = new File(activity.getCacheDir(), "edited/photo.jpg");
        Bitmap[] saved = new Bitmap[1];
        // The callback result is checked straight after this call, so the save has to complete on
        // this thread before returning.
        editor.save(output.getPath(), bitmap -> saved[0] = bitmap);

        assertNotNull(saved[0]);
        Bitmap written;
        try (FileInputStream in = new FileInputStream(output)) {
            written = BitmapFactory.decodeStream(in);
        }
        assertNotNull(written);
        // The file carries the target size, not the photo's own size.
        assertEquals(360, written.getWidth());
        assertEquals(640, written.getHeight());

        // a larger second image places the caption at its own size
        editor.setBitmap(photo);
        editor.save(output.getPath(), bitmap -> saved[0] = bitmap);
        Field slots = BaseRecordManager.class.getDeclaredField("viewStickers");
        Field inner = UImageEditManager.class.getDeclaredField("mImageEditManager");
        slots.setAccessible(true);
        inner.setAccessible(true);
        List<StickerSlot> views = (List<StickerSlot>) slots.get(inner.get(editor));
        // Two view slots are expected, matching the text view and the paint view added above.
        assertEquals(2, views.size());
        for (StickerSlot slot : views) {
            // The second bitmap is 720 px wide against the 360 px view, so each slot's sticker
            // comes out twice its view's width.
            assertEquals(slot.view.getWidth() * 2, slot.sticker.getWidth());
        }
    }
}
