package video.movieous.engine.image.util.transform;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Blurs a bitmap with a box blur of the given radius, rows then columns, the lines split across
 * BitmapScaler's thread pool.
 */
public class DefaultBitmapTransformer implements BitmapTransformer {

    @Override
    public Bitmap transform(Bitmap bitmap, float blurRadius) {
        int radius = (int) blurRadius;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        if (radius > 0) {
            blur(pixels, w, h, radius, true);
            blur(pixels, w, h, radius, false);
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    private static void blur(final int[] pixels, final int w, final int h, final int radius, final boolean rows) {
        final int lines = rows ? h : w;
        final int length = rows ? w : h;
        final int step = rows ? 1 : w;
        int n = Math.min(BitmapScaler.processors, lines);
        List<Callable<Void>> jobs = new ArrayList<>();
        for (int k = 0; k < n; k++) {
            final int from = lines * k / n;
            final int to = lines * (k + 1) / n;
            jobs.add(() -> {
                int[] line = new int[length];
                for (int i = from; i < to; i++) {
                    blurLine(pixels, line, rows ? i * w : i, step, radius);
                }
                return null;
            });
        }
        try {
            BitmapScaler.threadPool.invokeAll(jobs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Each pixel becomes the mean of the 2*radius+1 pixels around it, the edge pixels repeated.
     */
    static void blurLine(int[] pixels, int[] line, int start, int step, int radius) {
        int length = line.length;
        for (int i = 0; i < length; i++) {
            line[i] = pixels[start + i * step];
        }
        int[] sum = new int[4];
        for (int i = -radius; i <= radius; i++) {
            add(sum, line[Math.max(0, Math.min(length - 1, i))], 1);
        }
        int div = 2 * radius + 1;
        for (int i = 0; i < length; i++) {
            pixels[start + i * step] = (sum[0] / div) << 24 | (sum[1] / div) << 16 | (sum[2] / div) << 8 | sum[3] / div;
            add(sum, line[Math.max(0, i - radius)], -1);
            add(sum, line[Math.min(length - 1, i + radius + 1)], 1);
        }
    }

    private static void add(int[] sum, int color, int sign) {
        sum[0] += sign * (color >>> 24);
        sum[1] += sign * ((color >> 16) & 0xFF);
        sum[2] += sign * ((color >> 8) & 0xFF);
        sum[3] += sign * (color & 0xFF);
    }
}
