/*
 * Describes one sticker layer. The sticker classes read its type, size, box, source, frames,
 * colour and paint, and TextSticker writes back its height and box size.
 */
package video.movieous.engine.extra.sticker.model;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextPaint;

import java.io.Serializable;
import java.util.List;

/**
 * One sticker layer. cycleDurationMs is the loop length of an animated (file) sticker.
 */
public class StickerComponent implements Serializable {
    public long id;
    public String name;
    public AnchorBox box;
    public int frameCount;
    public List<String> frames;
    public ComponentType type = ComponentType.FILE;
    public int width, height;
    public String source;
    public int cycleDurationMs;
    public int textColor = Color.RED;
    public TextPaint textPaint;
    public Bitmap bitmap;
    /**
     * Set to force ImageSticker or TextSticker to rebuild its texture. They clear it after a
     * successful upload.
     */
    public boolean dirty;

    public StickerComponent() {
        // The default id comes from System.nanoTime() at construction; findComponent matches on
        // it.
        this.id = System.nanoTime();
    }

    @Override
    public String toString() {
        return "Component{" +
                "type='" + type + '\'' +
                ", width=" + width + "\'" +
                ", height=" + height +
                '}';
    }

    public enum ComponentType {
        TEXT, IMAGE, FILE
    }
}
