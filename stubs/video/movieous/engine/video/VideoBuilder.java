// Stand-in for the GL renderer: the video source builder. For preview it builds a VideoInput
// playing the file through the given player (a MediaPlayerWrapper when none); for export it hands
// its settings and filters to an OffscreenVideoExporter and saves.
package video.movieous.engine.video;

import android.graphics.Color;
import android.net.Uri;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.Filter;
import video.movieous.engine.UAVOptions;
import video.movieous.engine.UAudioFrameListener;
import video.movieous.engine.UMediaTrimTime;
import video.movieous.engine.UVideoFrameListener;
import video.movieous.engine.UVideoSaveListener;
import video.movieous.engine.core.BaseFilter;
import video.movieous.engine.core.env.RenderEnvironment;
import video.movieous.engine.video.offscreen.OffscreenVideoExporter;
import video.movieous.engine.video.player.IMediaPlayer;
import video.movieous.engine.video.player.MediaPlayerWrapper;

public class VideoBuilder extends Filter.FilterBuilder {
    private final Uri uri;
    private IMediaPlayer mediaPlayer;
    private IMediaPlayer.OnPreparedListener preparedListener;
    private IMediaPlayer.OnCompletionListener completionListener;
    private boolean looping;
    private VideoInput input;

    private final List<BaseFilter> renderers = new ArrayList<>();
    private UMediaTrimTime trimTime;
    private int backgroundColor = Color.BLACK;
    private UAVOptions options;
    private UVideoSaveListener saveListener;
    private OffscreenVideoExporter.FrameDrawListener frameDrawListener;
    private UAudioFrameListener audioListener;
    private UVideoFrameListener frameListener;
    private OffscreenVideoExporter exporter;

    public VideoBuilder(Uri uri) {
        this.uri = uri;
    }

    public VideoBuilder setMediaPlayer(IMediaPlayer player) {
        mediaPlayer = player;
        return this;
    }

    public VideoBuilder setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
        return this;
    }

    public VideoBuilder setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
        return this;
    }

    public VideoBuilder setLooping(boolean looping) {
        this.looping = looping;
        return this;
    }

    @Override
    public BaseFilter createFilter(RenderEnvironment environment) {
        if (input == null) {
            input = new VideoInput(environment, mediaPlayer != null ? mediaPlayer : new MediaPlayerWrapper(),
                    uri, looping, preparedListener, completionListener);
        }
        return input;
    }

    @Override
    public float getAspectRatio(RenderEnvironment environment) {
        VideoInput video = (VideoInput) createFilter(environment);
        return video.getVideoHeight() == 0 ? 1f : video.getVideoWidth() * 1f / video.getVideoHeight();
    }

    public VideoBuilder setTrimTime(UMediaTrimTime trimTime) {
        this.trimTime = trimTime;
        return this;
    }

    public VideoBuilder setBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    public VideoBuilder setOptions(UAVOptions options) {
        this.options = options;
        return this;
    }

    public VideoBuilder setSaveListener(UVideoSaveListener listener) {
        saveListener = listener;
        return this;
    }

    public VideoBuilder setFrameDrawListener(OffscreenVideoExporter.FrameDrawListener listener) {
        frameDrawListener = listener;
        return this;
    }

    public VideoBuilder setAudioListener(UAudioFrameListener listener) {
        audioListener = listener;
        return this;
    }

    public VideoBuilder setFrameListener(UVideoFrameListener listener) {
        frameListener = listener;
        return this;
    }

    public VideoBuilder addFilter(BaseFilter filter) {
        renderers.add(filter);
        return this;
    }

    /**
     * Exports the file with the settings and filters given so far; the settings and the frame
     * buffer are applied before the first filter, which creates the exporter's pipeline.
     */
    public void transcode(String outFile, ByteBuffer frameBuffer) {
        exporter = new OffscreenVideoExporter(uri.getPath())
                .setTrimTime(trimTime)
                .setBackgroundColor(backgroundColor)
                .setOptions(options)
                .setSaveListener(saveListener)
                .setFrameDrawListener(frameDrawListener)
                .setAudioFrameListener(audioListener)
                .setVideoFrameListener(frameListener)
                .setFrameBuffer(frameBuffer);
        for (BaseFilter renderer : renderers) {
            exporter.addRenderer(renderer);
        }
        exporter.save(outFile);
    }

    public void cancelOutput() {
        if (exporter != null) {
            exporter.cancel();
        }
    }
}
