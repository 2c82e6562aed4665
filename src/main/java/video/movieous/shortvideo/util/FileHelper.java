package video.movieous.shortvideo.util;

import java.io.File;

public final class FileHelper {
    /**
     * Makes an output path ready to write: creates its folders and deletes an old file there.
     */
    public static boolean prepareFile(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // False only when an old file exists and cannot be deleted. A folder that could not be
        // created is not reported here.
        return !file.exists() || file.delete();
    }
}
