package video.movieous.shortvideo.record.preview;

import android.view.View;

import video.movieous.shortvideo.USticker;

/**
 * Holds a sticker view together with its start and end time in milliseconds; sticker is set
 * later, not by the constructor.
 */
public class StickerSlot {
    public View view;
    public USticker sticker;
    public long startTimeMs;
    public int endTimeMs;

    public StickerSlot(View view, long startTimeMs, int endTimeMs) {
        this.view = view;
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
    }
}
