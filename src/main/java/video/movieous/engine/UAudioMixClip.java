package video.movieous.engine;

/**
 * An audio file to mix in: [startMs, startMs + durationMs] of the file is played from startMsInVideo at volume.
 */
public class UAudioMixClip {
    public String path;
    public int startMs;
    public int durationMs;
    public int startMsInVideo;
    /**
     * 1f is full volume; the constructor always overwrites this default.
     */
    public float volume = 1f;

    public UAudioMixClip(String path, int startMs, int durationMs, int startMsInVideo, float volume) {
        this.path = path;
        this.startMs = startMs;
        this.durationMs = durationMs;
        this.startMsInVideo = startMsInVideo;
        this.volume = volume;
    }
}
