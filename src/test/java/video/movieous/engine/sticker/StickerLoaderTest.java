/*
 * Checks that loading a sticker folder puts its image files, sorted by name, into the component's
 * frame list and count. Loading a folder that cannot be found must leave both empty.
 */
package video.movieous.engine.sticker;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

import video.movieous.engine.extra.sticker.model.StickerComponent;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StickerLoaderTest {

    @Test
    public void folderImagesBecomeFramesSortedByName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getCacheDir(), "sticker");
        dir.mkdirs();
        // f10.PNG shows the extension match ignores case, readme.txt must be dropped, and the
        // names must come back as f01, f02, f10.
        for (String name : new String[]{"f02.png", "f10.PNG", "f01.jpg", "readme.txt"}) {
            new File(dir, name).createNewFile();
        }
        StickerComponent component = new StickerComponent();
        StickerLoader.loadStickerFiles(context, component, dir.getPath());
        assertEquals(Arrays.asList(dir + "/f01.jpg", dir + "/f02.png", dir + "/f10.PNG"), component.frames);
        assertEquals(3, component.frameCount);

        // a folder that is neither on disk nor in the assets gives no frames
        StickerLoader.loadStickerFiles(context, component, new File(dir, "none").getPath());
        assertEquals(0, component.frameCount);
        assertEquals(0, component.frames.size());
    }
}
