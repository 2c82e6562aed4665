/*
 * Saves a bitmap to disk as a single file, picking the encoder from the path's extension and
 * reporting success as a boolean.
 */
package video.movieous.engine.base.utils;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import video.movieous.shortvideo.util.FileHelper;

public final class ImageFileUtils {
    /**
     * Writes the bitmap as PNG when the path ends in .png, else as JPEG at quality 100.
     */
    public static boolean writeBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return false;
        }
        FileHelper.prepareFile(path);
        // Lower-casing makes "photo.PNG" select PNG; any other suffix, such as ".webp", falls back
        // to JPEG.
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(path)) {
            // The result is compress's own result; a failure to open or close the stream is logged
            // and returns false.
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            ULog.e("ImageFileUtils", "write " + path + " failed: " + e.getMessage());
            return false;
        }
    }
}
