package video.movieous.engine.sticker;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.extra.sticker.model.StickerComponent;

/**
 * Loads the frames of an animated (file) sticker from a folder.
 */
public class StickerLoader {
    private static final String TAG = "StickerLoader";

    /**
     * Puts the image files of the folder, sorted by name, into component.frames and their count into
     * frameCount. The folder is a directory on disk, else a folder of the app's assets (frames then
     * read as file:///android_asset/ paths).
     */
    public static void loadStickerFiles(Context context, StickerComponent component, String folder) {
        if (component == null) {
            ULog.e(TAG, "loadStickerFiles: no sticker component");
            return;
        }
        File dir = new File(folder);
        // list() is skipped for anything that is not a directory; then the name is tried as an
        // assets folder.
        String[] names = dir.isDirectory() ? dir.list() : null;
        String prefix = dir.getPath() + File.separator;
        if (names == null) {
            try {
                names = context.getAssets().list(folder);
            } catch (IOException e) {
                ULog.e(TAG, "loadStickerFiles: " + e.getMessage());
            }
            prefix = "file:///android_asset/" + dir.getPath() + "/";
        }
        List<String> frames = new ArrayList<>();
        if (names != null) {
            // Name order is frame order, so frame numbers need zero padding: "f10" sorts before
            // "f2".
            Arrays.sort(names);
            for (String name : names) {
                // The extension match ignores case; other files are skipped.
                if (name.toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g|webp|bmp)")) {
                    frames.add(prefix + name);
                }
            }
        }
        // A folder that cannot be read gives an empty list and a count of 0, not null.
        component.frames = frames;
        component.frameCount = frames.size();
        ULog.i(TAG, "loadStickerFiles: " + folder + ", frames = " + frames.size());
    }
}
