package video.movieous.engine.base.utils;

import android.os.Environment;

import java.io.File;

/**
 * The SDK's default folders under external storage (movieous/shortvideo/), created when asked for.
 */
public final class DefaultPaths {
    public static String getRootPath() {
        return dir(new File(Environment.getExternalStorageDirectory(), "movieous/shortvideo"));
    }

    public static String getCacheDir() {
        return dir(new File(getRootPath(), "cache"));
    }

    /**
     * A new recording file name in the cache directory.
     */
    public static String getDefaultPath() {
        // getCacheDir ends with a separator, so the file name joins on directly.
        return getCacheDir() + "movieous_record_" + System.currentTimeMillis() + ".mp4";
    }

    /**
     * A failed mkdirs is ignored; the path is returned anyway, with a trailing separator so a name
     * can be appended.
     */
    private static String dir(File dir) {
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }
}
