package video.movieous.shortvideo.record.preview;

import android.view.View;

import video.movieous.shortvideo.USticker;

/**
 * Holds a sticker view together with its timestamp and slot index; sticker is set later, not by
 * the constructor.
 */
public class StickerSlot {
    public View view;
    public USticker sticker;
    public long timestamp;
    public int index;

    public StickerSlot(View view, long timestamp, int index) {
        this.view = view;
        this.timestamp = timestamp;
        this.index = index;
    }
}
