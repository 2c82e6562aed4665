package video.movieous.engine.core.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import video.movieous.engine.base.utils.ULog;

/**
 * Decodes an image file path, a content:// (or file://, android.resource://) uri, or a
 * file:///android_asset/ path into a Bitmap; null on failure.
 */
public class BitmapDecoder {
    private static final String TAG = "BitmapDecoder";
    private static final String ASSET_PREFIX = "file:///android_asset/";

    public static Bitmap decodeFile(Context context, String path) {
        return decodeFile(context, path, 0, 0);
    }

    /**
     * The result fits inside maxWidth x maxHeight keeping its aspect: decoded with the largest power-of-two
     * sample size that stays above the fitted size, then scaled down to it. A smaller image is not enlarged;
     * a bound of 0 means none.
     */
    public static Bitmap decodeFile(Context context, String path, int maxWidth, int maxHeight) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without both bounds the image decodes at full size.
        if (maxWidth > 0 && maxHeight > 0) {
            // The first pass reads only the dimensions; no pixels are allocated.
            options.inJustDecodeBounds = true;
            decode(context, path, options);
            // A size that is not positive means the header could not be read.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                ULog.e(TAG, "decode bounds failed: " + path);
                return null;
            }
            // fit is the scale that meets both bounds, e.g. 4000x3000 into 1000x1000 gives
            // min(0.25, 0.333) = 0.25.
            float fit = Math.min((float) maxWidth / options.outWidth, (float) maxHeight / options.outHeight);
            int sampleSize = 1;
            // Doubles while the sampled image stays at least the fitted size: for fit 0.25, 2 and
            // 4 pass and 8 fails, so 4000x3000 decodes at 1000x750.
            while (sampleSize * 2 * fit <= 1f) {
                sampleSize *= 2;
            }
            // The second pass must decode pixels, so the bounds-only flag is cleared.
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
        }
        Bitmap bitmap = decode(context, path, options);
        if (bitmap == null) {
            ULog.e(TAG, "decode failed: " + path);
            return null;
        }
        // Sampling can leave the image up to twice the fit; this scales it down exactly. A smaller
        // bitmap is never enlarged.
        if (maxWidth > 0 && maxHeight > 0 && (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight)) {
            float fit = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
            // Math.max keeps each side at least one pixel for very thin images.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * fit)),
                    Math.max(1, Math.round(bitmap.getHeight() * fit)), true);
            // createScaledBitmap can return the same bitmap; recycling it then would destroy the
            // result.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    private static Bitmap decode(Context context, String path, BitmapFactory.Options options) {
        // Order matters: the asset prefix also contains "://", so it is tested before the uri
        // branch; anything else is a file path.
        try (InputStream in = path.startsWith(ASSET_PREFIX)
                ? context.getAssets().open(path.substring(ASSET_PREFIX.length()))
                : path.contains("://") ? context.getContentResolver().openInputStream(Uri.parse(path))
                : new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | RuntimeException e) {
            ULog.e(TAG, "open " + path + " failed: " + e.getMessage());
            return null;
        }
    }
}
