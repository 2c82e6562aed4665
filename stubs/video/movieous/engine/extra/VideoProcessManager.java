// Stand-in for the GL renderer: the per-frame overlay stage ("MV" effect video blended through
// its mask video). It keeps the overlay paths it is given; frames pass through unchanged.
package video.movieous.engine.extra;

public class VideoProcessManager {
    private String overlayPath;
    private String overlayMaskPath;
    private int width;
    private int height;

    public void scheduleOverlay(String effectVideo, String maskVideo, int width, int height) {
        overlayPath = effectVideo;
        overlayMaskPath = maskVideo;
        setSize(width, height);
    }

    public boolean hasOverlay() {
        return overlayPath != null;
    }

    public String getOverlayPath() {
        return overlayPath;
    }

    public String getOverlayMaskPath() {
        return overlayMaskPath;
    }

    public boolean isReady() {
        return width > 0 && height > 0;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int process(int textureId) {
        return textureId;
    }

    public void release() {
        width = 0;
        height = 0;
    }
}
