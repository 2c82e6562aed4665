// Stand-in for the GL renderer: a filter that, after drawing its frame, calls drawStickers with
// its program still bound, so overlays are drawn with the same attributes. It keeps the frame
// size (syncSize on a change) and the bitmap cache its overlays share.
package video.movieous.engine.core;

import video.movieous.engine.core.cache.BitmapCache;

public class FilterSpec extends BaseFilter {
    protected BitmapCache bitmapCache = new BitmapCache();
    protected int frameWidth;
    protected int frameHeight;

    public void setBitmapCache(BitmapCache cache) {
        bitmapCache = cache;
    }

    public int getSurfaceWidth() {
        return getWidth();
    }

    public int getSurfaceHeight() {
        return getHeight();
    }

    protected void syncSize() {
    }

    protected void drawStickers() {
    }

    @Override
    protected void onFrameDrawn() {
        if (frameWidth != getWidth() || frameHeight != getHeight()) {
            frameWidth = getWidth();
            frameHeight = getHeight();
            syncSize();
        }
        drawStickers();
        super.onFrameDrawn();
    }
}
