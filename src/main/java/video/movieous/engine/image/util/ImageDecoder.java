package video.movieous.engine.image.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Decodes local image files.
 */
public class ImageDecoder {

    /**
     * Decodes the file at path, or returns null. With fitScreen the image is sampled down by
     * powers of two while both sides stay at least the screen's short side.
     */
    public static Bitmap decodeBitmap(String path, boolean fitScreen) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (fitScreen) {
            options.inJustDecodeBounds = true;
            decode(path, options);
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            int target = Math.min(metrics.widthPixels, metrics.heightPixels);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= target && options.outHeight / (sample * 2) >= target) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
        }
        return decode(path, options);
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }
}
