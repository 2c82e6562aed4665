/*
 * Tests turning Android bitmaps into GIFs two ways: through UGifGenerator, which reports progress,
 * success or cancel to a UVideoSaveListener while the test waits, and through GifEncoder writing
 * straight to a stream. Results are read back with the JDK's ImageIO GIF reader to check frame
 * count, colours, delays and the looping block. Recorder appends each callback to events under the
 * list's lock, and waitUntil polls has() while running the main looper.
 */
package video.movieous.shortvideo.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import video.movieous.engine.UVideoSaveListener;
import video.movieous.shortvideo.UGifGenerator;

@RunWith(RobolectricTestRunner.class)
public class UGifGeneratorTest {
    private final File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.gif");
    /**
     * Callbacks in arrival order, guarded by its own lock in Recorder.add and has().
     */
    private final List<String> events = new ArrayList<>();

    private class Recorder implements UVideoSaveListener {
        @Override
        public void onVideoSaveSuccess(String path) {
            add("success " + path);
        }

        @Override
        public void onVideoSaveFail(int code) {
            add("fail " + code);
        }

        @Override
        public void onVideoSaveProgress(float progress) {
            add("progress " + progress);
        }

        @Override
        public void onVideoSaveCancel() {
            add("cancel");
        }

        void add(String event) {
            // Every add and read holds the list's lock, so has() polling from the test thread sees
            // callbacks added from any thread.
            synchronized (events) {
                events.add(event);
            }
        }
    }

    /**
     * The row stride equals the width, so pixels must hold w × h ARGB values in row order.
     */
    private static Bitmap frame(int w, int h, int[] pixels) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.setPixels(pixels, 0, w, 0, 0, w, h);
        return b;
    }

    private static Bitmap solid(int color) {
        int[] px = new int[16 * 8];
        Arrays.fill(px, color);
        return frame(16, 8, px);
    }

    /**
     * Polls for up to 10 s, running the main looper's posted tasks every 10 ms, then runs it once
     * more so callbacks posted at the end are delivered.
     */
    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean has(String prefix) {
        synchronized (events) {
            return events.stream().anyMatch(e -> e.startsWith(prefix));
        }
    }

    private static ImageReader reader(byte[] gif) throws Exception {
        // Takes the first GIF reader ImageIO offers; getNumImages(true) later makes it scan the
        // whole stream.
        ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(gif));
        r.setInput(in);
        return r;
    }

    private static IIOMetadataNode child(IIOMetadataNode node, String name) {
        // Gives the first matching descendant, or null when the tag is absent.
        return (IIOMetadataNode) node.getElementsByTagName(name).item(0);
    }

    @Test
    public void bitmapsBecomeALoopingAnimatedGifWithProgressAndSuccess() throws Exception {
        int[] colors = {0xffff0000, 0xff00ff00, 0xff0000ff};
        List<Bitmap> bitmaps = new ArrayList<>();
        for (int c : colors) {
            bitmaps.add(solid(c));
        }
        // Three frames 200 ms apart.
        new UGifGenerator().start(bitmaps, 200, out.getPath(), new Recorder());
        waitUntil(() -> has("success") || has("fail"));

        // Progress starts at 0.01, then gives i / 3 for i = 1 and 2, with no 1.0 before success.
        assertEquals(Arrays.asList("progress 0.01", "progress 0.33333334", "progress 0.6666667",
                "success " + out.getPath()), events);
        ImageReader r = reader(Files.readAllBytes(out.toPath()));
        assertEquals(3, r.getNumImages(true));
        for (int i = 0; i < 3; i++) {
            // Solid colours must decode exactly, checked at one inner pixel.
            assertEquals(colors[i], r.read(i).getRGB(5, 5));
            IIOMetadataNode meta = (IIOMetadataNode) r.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            // GIF delays are in hundredths of a second: 200 ms is 20.
            assertEquals("20", child(meta, "GraphicControlExtension").getAttribute("delayTime"));
            IIOMetadataNode app = child(meta, "ApplicationExtension");
            if (i == 0) {
                // Only the first frame carries the NETSCAPE2.0 looping block; its data {1, 0, 0}
                // is sub-block 1 with a loop count of 0, meaning loop forever.
                assertEquals("NETSCAPE", app.getAttribute("applicationID"));
                assertEquals("2.0", app.getAttribute("authenticationCode"));
                assertTrue(Arrays.equals(new byte[]{1, 0, 0}, (byte[]) app.getUserObject()));
            }
        }
    }

    @Test
    public void cancellingWhileEncodingReportsCancelAndWritesNoFile() throws Exception {
        UGifGenerator generator = new UGifGenerator();
        List<Bitmap> bitmaps = Arrays.asList(solid(0xff000000), solid(0xffffffff), solid(0xff808080));
        generator.start(bitmaps, 100, out.getPath(), new Recorder() {
            @Override
            public void onVideoSaveProgress(float progress) {
                super.onVideoSaveProgress(progress);
                // Cancelling inside the first progress callback must stop the encoding before any
                // further progress or success and leave no output file.
                generator.cancel();
            }
        });
        waitUntil(() -> has("cancel"));
        assertEquals(Arrays.asList("progress 0.01", "cancel"), events);
        assertFalse(out.exists());
    }

    @Test
    public void encoderWritesHeaderFramesAndTrailerAndKeepsUpTo256ColoursExactly() throws Exception {
        // 200 exact colours at random: the LZW table fills and restarts several times
        int w = 128;
        int h = 96;
        Random random = new Random(7);
        int[] palette = new int[200];
        for (int i = 0; i < palette.length; i++) {
            // Each channel's low three bits are cleared.
            palette[i] = 0xff000000 | (random.nextInt(0x1000000) & 0xf8f8f8);
        }
        int[] noise = new int[w * h];
        for (int i = 0; i < noise.length; i++) {
            // 128 × 96 = 12288 pixels drawn from at most 200 colours, which fit in one GIF
            // palette.
            noise[i] = palette[random.nextInt(palette.length)];
        }
        // a 64 x 64 x 1 gradient has 4096 colours, more than a palette holds
        int[] gradient = new int[w * h];
        for (int i = 0; i < gradient.length; i++) {
            // Red rises by 4 every two columns, from 0 to 252; green is row × 64 / 96 × 4, so row
            // 95 gives 63 × 4 = 252; blue stays 0x80.
            gradient[i] = 0xff000000 | (i % w / 2 * 4) << 16 | (i / w * 64 / h * 4) << 8 | 0x80;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GifEncoder encoder = new GifEncoder();
        // 50 ms must come out as delayTime 5, in hundredths of a second; without repeat, no
        // NETSCAPE2.0 block is written.
        encoder.setDelay(50);
        encoder.setRepeat(false);
        assertTrue(encoder.start(bytes));
        assertTrue(encoder.addFrame(frame(w, h, noise)));
        assertTrue(encoder.addFrame(frame(w, h, gradient)));
        assertTrue(encoder.finish());
        byte[] gif = bytes.toByteArray();

        assertEquals("GIF89a", new String(gif, 0, 6, "US-ASCII"));
        // The logical screen width and height are 16-bit little-endian at bytes 6 to 9, and the
        // stream must end with the 0x3b trailer.
        assertEquals(w, (gif[6] & 0xff) | (gif[7] & 0xff) << 8);
        assertEquals(h, (gif[8] & 0xff) | (gif[9] & 0xff) << 8);
        assertEquals(0x3b, gif[gif.length - 1]);
        assertFalse(new String(gif, "ISO-8859-1").contains("NETSCAPE2.0"));

        ImageReader r = reader(gif);
        assertEquals(2, r.getNumImages(true));
        int[] decoded = r.read(0).getRGB(0, 0, w, h, null, 0, w);
        // The noise frame must round-trip pixel for pixel.
        assertTrue(Arrays.equals(noise, decoded));
        decoded = r.read(1).getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < decoded.length; i++) {
            // Shifts 0, 8 and 16 compare blue, green and red, each allowed to differ by at most 16
            // once 4096 colours are cut to one palette; alpha is not compared.
            for (int shift = 0; shift <= 16; shift += 8) {
                int diff = Math.abs((decoded[i] >> shift & 0xff) - (gradient[i] >> shift & 0xff));
                assertTrue("pixel " + i + " off by " + diff, diff <= 16);
            }
        }
        IIOMetadataNode meta = (IIOMetadataNode) r.getImageMetadata(1).getAsTree("javax_imageio_gif_image_1.0");
        assertEquals("5", child(meta, "GraphicControlExtension").getAttribute("delayTime"));
    }
}
