/*
 * File helpers that fold failure into a boolean: an empty or null path counts as missing or not
 * deleted, and copy errors are logged instead of thrown.
 */
package video.movieous.engine.base.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtil {
    private static final String TAG = "FileUtil";

    public static boolean exists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean copyFile(File src, String dstPath) {
        // FileOutputStream truncates an existing destination, so a copy that fails partway can
        // leave a partial file at dstPath.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dstPath)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            // read returns -1 at end of stream, which ends the loop; both streams close through
            // try-with-resources even on error.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            ULog.e(TAG, "copy " + src + " -> " + dstPath + " failed: " + e.getMessage());
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        return !TextUtils.isEmpty(path) && new File(path).delete();
    }
}
