/*
 * Checks decoding a bitmap from a file, at full size and within a bound, against a solid green
 * 400x200 PNG written to the cache folder before each test. Native graphics mode gives real pixel
 * data, so sizes and colours can be read back.
 */
package video.movieous.engine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import video.movieous.engine.core.bitmap.BitmapDecoder;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapDecoderTest {
    private Context context;
    private String path;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Twice as wide as high, so the bounded decode can show that the aspect ratio is kept.
        Bitmap source = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.GREEN);
        File file = new File(context.getCacheDir(), "wide.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        path = file.getPath();
    }

    @Test
    public void decodedImageFitsInsideTheBound() {
        Bitmap full = BitmapDecoder.decodeFile(context, path);
        assertEquals(400, full.getWidth());
        assertEquals(200, full.getHeight());
        // sampled by 2 to 200x100, then scaled to fit 150x150
        Bitmap bounded = BitmapDecoder.decodeFile(context, path, 150, 150);
        // Fitting 200x100 into 150x150 scales by 150/200 = 0.75, giving 150x75.
        assertEquals(150, bounded.getWidth());
        assertEquals(75, bounded.getHeight());
        // A pixel inside the scaled image confirms the content survived sampling and scaling.
        assertEquals(Color.GREEN, bounded.getPixel(70, 30));
        // a smaller image is not enlarged
        Bitmap small = BitmapDecoder.decodeFile(context, path, 1000, 1000);
        assertEquals(400, small.getWidth());
        assertEquals(200, small.getHeight());
    }

    @Test
    public void missingFileGivesNull() {
        // Both overloads give null for a missing file rather than throwing.
        assertNull(BitmapDecoder.decodeFile(context, path + ".none"));
        assertNull(BitmapDecoder.decodeFile(context, path + ".none", 100, 100));
    }
}
