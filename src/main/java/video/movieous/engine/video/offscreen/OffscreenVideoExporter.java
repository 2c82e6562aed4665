/*
 * Renders a source video through a filter pipeline off screen and re-encodes it into an MP4,
 * optionally keeping its audio track. The constructor reads the duration and display size from the
 * file. The fluent setters then configure filters, options, trim and listeners, and save or
 * saveAsync runs doSave on a TaskExecutor worker. There, each decoded video frame passes through
 * the FrameListener into the SurfaceTextureSource that feeds the EnvironmentState pipeline, while
 * a polling loop drains the tracks into a shared MuxerWrapper and reports progress. The tracks
 * read from the extractor opened by the constructor, and doSave releases it along with the muxer
 * and the pipeline.
 */
package video.movieous.engine.video.offscreen;

import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

import video.movieous.engine.UAVOptions;
import video.movieous.engine.UAudioFrameListener;
import video.movieous.engine.UMediaTrimTime;
import video.movieous.engine.UVideoFrameListener;
import video.movieous.engine.UVideoSaveListener;
import video.movieous.engine.base.task.TaskExecutor;
import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.core.BaseFilter;
import video.movieous.engine.core.EnvironmentState;
import video.movieous.engine.core.FrameSize;
import video.movieous.engine.media.codec.SurfaceTextureSource;
import video.movieous.engine.media.transcode.AudioTrack;
import video.movieous.engine.media.transcode.FrameListener;
import video.movieous.engine.media.transcode.MuxerWrapper;
import video.movieous.engine.media.transcode.Track;
import video.movieous.engine.media.transcode.VideoTrack;
import video.movieous.engine.media.util.MediaUtil;

public class OffscreenVideoExporter {

    private String sourcePath;
    /**
     * Source length in microseconds; applyTrim overwrites it with the trim length, so progress and
     * any later setTrimTime check use that span.
     */
    private long durationUs;
    private MediaExtractor extractor;
    private MediaUtil.TrackInfo trackInfo;
    private EnvironmentState renderPipeline;
    private SurfaceTextureSource textureSource;
    /**
     * Set by cancel on the caller's thread and read by the save loop on the worker thread, hence
     * volatile; saveAsync clears it.
     */
    private volatile boolean cancelled;
    private UVideoSaveListener saveListener;
    private UVideoFrameListener videoFrameListener;
    private UAudioFrameListener audioFrameListener;
    /**
     * Last reported progress in thousandths, so listener calls are spaced by more than 10 per
     * mille (1%).
     */
    private long lastProgressPermille;
    private UMediaTrimTime trimTime;
    /**
     * Display size after rotation, or 0 when the file has no video track or reading failed;
     * options may override it for encoding.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Passed to the pipeline's frame output only when the pipeline is first built, so it must be
     * set before the first addRenderer or save to take effect.
     */
    private ByteBuffer frameBuffer;
    private int backgroundColor = Color.BLACK;

    private UAVOptions options;

    private FrameDrawListener frameDrawListener;

    public OffscreenVideoExporter(String path) {
        sourcePath = path;
        // getMetadata reports duration in milliseconds; it is kept in microseconds to match track
        // timestamps, e.g. 5000 ms becomes 5,000,000 us.
        durationUs = MediaUtil.getMetadata(path).duration * 1000L;
        // Failures inside are caught and logged, leaving trackInfo null, so doSave later reports a
        // missing video track.
        readVideoSize();
    }

    /**
     * The pipeline is built on first use, so filters added here follow the FrameSize filter that
     * initRenderPipeline installs, in call order.
     */
    public OffscreenVideoExporter addRenderer(BaseFilter renderer) {
        initRenderPipeline();
        renderPipeline.addFilter(renderer);

        return this;
    }

    public OffscreenVideoExporter setFrameDrawListener(FrameDrawListener listener) {
        frameDrawListener = listener;
        return this;
    }

    public OffscreenVideoExporter setOptions(UAVOptions options) {
        this.options = options;
        return this;
    }

    public OffscreenVideoExporter setBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    /**
     * Keeps the trim only when end is positive, end is after start and start lies in [0,
     * duration); end may exceed the duration. Example: for a 10 s file, 2000–5000 ms gives
     * 2,000,000 and 5,000,000 us and is kept, while a start of 12000 ms is ignored and any earlier
     * trim stays.
     */
    public OffscreenVideoExporter setTrimTime(UMediaTrimTime time) {
        if (time == null) {
            return this;
        }
        long startUs = time.startTimeMs * 1000;
        long endUs = time.endTimeMs * 1000;
        if (endUs > 0 && endUs > startUs) {
            if (startUs >= 0 && startUs < durationUs) {
                trimTime = time;
            }
        }
        return this;
    }

    public OffscreenVideoExporter setSaveListener(UVideoSaveListener listener) {
        saveListener = listener;
        return this;
    }

    public OffscreenVideoExporter setVideoFrameListener(UVideoFrameListener listener) {
        videoFrameListener = listener;
        return this;
    }

    public OffscreenVideoExporter setAudioFrameListener(UAudioFrameListener listener) {
        audioFrameListener = listener;
        return this;
    }

    public OffscreenVideoExporter setFrameBuffer(ByteBuffer buffer) {
        frameBuffer = buffer;
        return this;
    }

    private void readVideoSize() {
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(sourcePath);
            trackInfo = MediaUtil.getTrackInfo(extractor);
            if (trackInfo == null || trackInfo.videoFormat == null) {
                return;
            }

            int w = trackInfo.videoFormat.getInteger(MediaFormat.KEY_WIDTH);
            int h = trackInfo.videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
            int rotation = 0;

            // The format's rotation key is preferred; otherwise the retriever metadata is parsed,
            // and a missing value makes parseInt throw, which leaves rotation at 0.
            if (trackInfo.videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                rotation = trackInfo.videoFormat.getInteger(MediaFormat.KEY_ROTATION);
            } else {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(sourcePath);
                    String rotationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    rotation = Integer.parseInt(rotationStr);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                } finally {
                    mmr.release();
                }
            }

            // Portrait videos: swap width and height
            if (rotation == 90 || rotation == 270) {
                // XOR swap without a temporary, e.g. 1920x1080 at 90 degrees becomes 1080x1920.
                w ^= h;
                h ^= w;
                w ^= h;
            }

            videoWidth = w;
            videoHeight = h;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs its body only once. That first call fixes the texture source size from the options or
     * the source, and hands over the video frame listener and frame buffer as they are at that
     * moment.
     */
    private void initRenderPipeline() {
        if (renderPipeline != null) {
            return;
        }

        textureSource = new SurfaceTextureSource();
        textureSource.setSize(getVideoWidth(), getVideoHeight());

        renderPipeline = new EnvironmentState();
        renderPipeline.setVideoFrameListener(videoFrameListener);
        renderPipeline.onSurfaceCreated(null, null);
        renderPipeline.setInput(textureSource);
        renderPipeline.addFilter(new FrameSize());
        renderPipeline.getFrameOutput().setBuffer(frameBuffer);
    }

    /**
     * Any failure, including a missing key or a null format, yields defaultValue, so format
     * lookups never throw to callers.
     */
    private int getFormatInt(String name, int defaultValue, boolean audio) {
        try {
            return audio ? trackInfo.audioFormat.getInteger(name) : trackInfo.videoFormat.getInteger(name);
        } catch (Exception ignored) {
        }
        return defaultValue;
    }

    private AudioTrack createAudioTrack(MediaFormat format, final MuxerWrapper muxer) {
        return new AudioTrack(extractor, trackInfo.audioTrackIndex, format, muxer);
    }

    private VideoTrack createVideoTrack(MediaFormat format, final MuxerWrapper muxer) {
        // For each frame, the draw listener gets the presentation time before the texture source
        // is updated to that time.
        return new VideoTrack(extractor, trackInfo.videoTrackIndex, format, muxer, new FrameListener() {
            @Override
            public void onFrameAvailable(long timeUs) {
                if (frameDrawListener != null) {
                    frameDrawListener.onFrameDraw(timeUs);
                }
                textureSource.updateFrame(timeUs);
            }

            @Override
            public SurfaceTexture getSurfaceTexture() {
                return textureSource.getSurfaceTexture();
            }
        });
    }

    private int getAudioBitrate() {
        if (options != null) {
            return options.optInt("audio-bitrate", 96 * 1000);
        }
        return 96 * 1000;
    }

    private int getAudioSampleRate() {
        // Uses the source rate, or 44100 when it is absent, unless the audio-sample-rate option
        // overrides it.
        int sampleRate = getFormatInt(MediaFormat.KEY_SAMPLE_RATE, 44100, true);
        if (options != null) {
            sampleRate = options.optInt("audio-sample-rate", sampleRate);
        }
        return sampleRate;
    }

    /**
     * Prefers the source channel mask; failing that, two channels map to stereo and any other
     * count, 6 included, maps to mono. Only called when an audio format exists.
     */
    private int getAudioChannelConfig() {
        int defaultChannelConfig;
        if (trackInfo.audioFormat.containsKey(MediaFormat.KEY_CHANNEL_MASK)) {
            defaultChannelConfig = getFormatInt(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO, true);
        } else {
            int channelCount = getFormatInt(MediaFormat.KEY_CHANNEL_COUNT, 1, true);

            if (channelCount == 2) {
                defaultChannelConfig = AudioFormat.CHANNEL_IN_STEREO;
            } else {
                defaultChannelConfig = AudioFormat.CHANNEL_IN_MONO;
            }
        }
        if (options != null) {
            return options.optInt("audio-channel-config", defaultChannelConfig);
        }
        return defaultChannelConfig;
    }

    /**
     * When the caller forces a channel config, the count follows it (stereo gives 2, anything else
     * 1) so that it matches the format; otherwise the source count is used, or 1 if it is absent.
     */
    private int getAudioChannelCount(int channelConfig) {
        int channelCount = getFormatInt(MediaFormat.KEY_CHANNEL_COUNT, 1, true);

        if (options != null && options.containsKey("audio-channel-config")) {
            if (channelConfig == AudioFormat.CHANNEL_IN_STEREO) {
                channelCount = 2;
            } else {
                channelCount = 1;
            }
        }
        return channelCount;
    }

    private int getVideoWidth() {
        int w = videoWidth;
        if (options != null) {
            w = options.optInt("video-width", w);
        }
        return w;
    }

    private int getVideoHeight() {
        int h = videoHeight;
        if (options != null) {
            h = options.optInt("video-height", h);
        }
        return h;
    }

    /**
     * A missing bitrate key gives 4 Mbps, while an explicit 0 falls back to fps × width × height ×
     * 0.2, e.g. 30 × 1280 × 720 × 0.2 = 5,529,600 bps; the option overrides both.
     */
    private int getVideoBitrate() {
        int bitrate = getFormatInt(MediaFormat.KEY_BIT_RATE, 4000 * 1000, false);
        if (bitrate == 0) {
            bitrate = (int) (getVideoFrameRate() * getVideoWidth() * getVideoHeight() * 0.2);
        }
        if (options != null) {
            bitrate = options.optInt("video-bitrate", bitrate);
        }
        return bitrate;
    }

    /**
     * A rate of 0 is treated like a missing one (30 fps), which also keeps the bitrate estimate
     * from becoming 0.
     */
    private int getVideoFrameRate() {
        int fps = getFormatInt(MediaFormat.KEY_FRAME_RATE, 30, false);
        if (fps == 0) {
            fps = 30;
        }
        if (options != null) {
            fps = options.optInt("video-fps", fps);
        }
        return fps;
    }

    private int getVideoProfile() {
        int profile = getFormatInt(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, false);
        if (options != null) {
            profile = options.optInt("video-profile", profile);
        }
        return profile;
    }

    /**
     * Defaults to a key frame every second; doSave sets the key only for positive values.
     */
    private int getVideoKeyframeInterval() {
        if (options != null) {
            return options.optInt("video-keyframe-interval", 1);
        }
        return 1;
    }

    /**
     * Averages video and audio when both exist, e.g. 0.6 and 0.4 give 0.5, which is 500 per mille.
     * The listener fires only after a rise of more than 10 per mille, so after a report at 100 the
     * next needs more than 110.
     */
    private void updateSaveProgress(Track videoTrack, Track audioTrack) {
        // Each track's progress is clamped to 1. With video only, the video progress is the whole
        // progress.
        float videoProgress = videoTrack == null ? 0 : Math.min(1, (float) videoTrack.getDurationUs() / durationUs);
        float audioProgress = audioTrack == null ? 0 : Math.min(1, (float) audioTrack.getDurationUs() / durationUs);
        if (saveListener != null) {
            float saveProgress = audioTrack == null ? videoProgress : (videoProgress + audioProgress) / 2.0f;
            float progressPermille = saveProgress * 1000;
            if (progressPermille - lastProgressPermille > 10) {
                saveListener.onVideoSaveProgress(saveProgress);
                lastProgressPermille = (long) progressPermille;
            }
        }
    }

    /**
     * Only raises the flag; the worker loop then exits, releases everything and reports
     * onVideoSaveCancel.
     */
    public synchronized void cancel() {
        ULog.i("OffscreenVideo", "cancelSave");
        cancelled = true;
    }

    public void save(String output) {
        // Passes the size with options applied; doSave falls back to the source size if either
        // value is 0.
        saveAsync(output, getVideoWidth(), getVideoHeight());
    }

    public synchronized void saveAsync(final String path, final int width, final int height) {
        // Reset on each save before its task starts, so a cancel right after this call holds.
        cancelled = false;
        TaskExecutor.execute(new TaskExecutor.Task("", 0L, "") {
            @Override
            public void doWork() {
                // Exceptions from doSave, including the no-video-track IOException, become
                // onVideoSaveFail instead of escaping the worker.
                try {
                    doSave(path, width, height);
                } catch (Exception e) {
                    ULog.i("OffscreenVideo", "onVideoSaveFail");
                    e.printStackTrace();
                    if (saveListener != null) {
                        saveListener.onVideoSaveFail(20101);
                    }
                }
            }
        });
    }

    /**
     * Called after the tracks' setup. durationUs becomes trim.getDuration() milliseconds times
     * 1000, so progress is measured against the trimmed span.
     */
    private void applyTrim(Track videoTrack, Track audioTrack) {
        UMediaTrimTime trim = trimTime;
        if (trim != null && trim.endTimeMs > 0) {
            durationUs = trim.getDuration() * 1000;
            ULog.i("OffscreenVideo", "mExtractor seekTo: " + trim.startTimeMs + ", duration = " + trim.getDuration());
            if (trim.startTimeMs > 0) {
                // Seek, advance, then seek again, each to the previous sync sample, leaving the
                // extractor at the last key frame not after the start; a start of 0 does no
                // seeking.
                extractor.seekTo(trim.startTimeMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                extractor.advance();
                extractor.seekTo(trim.startTimeMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            if (videoTrack != null) {
                videoTrack.setTrimTime(trim);
            }
            if (audioTrack != null) {
                audioTrack.setTrimTime(trim);
            }
        }
    }

    /**
     * Runs on the worker and blocks until both tracks finish or a cancel is seen. The pipeline is
     * sized and prepared before the tracks are created, trim is applied after setup, and the
     * pipeline and tracks are released before the muxer is stopped and the extractor released.
     */
    private void doSave(String output, int width, int height) throws IOException {
        // With no video track, nothing is written and the save is reported as failed.
        if (trackInfo == null || trackInfo.videoFormat == null) {
            extractor.release();
            throw new IOException("no video track in " + sourcePath);
        }

        ULog.i("OffscreenVideo", "save video, width = " + width + ", height = " + height + ", output = " + output);
        // A 0 dimension from saveAsync means the source display size is used.
        if (width == 0 || height == 0) {
            width = videoWidth;
            height = videoHeight;
        }

        MuxerWrapper muxer;
        initRenderPipeline();
        renderPipeline.onSurfaceChanged(null, width, height);
        renderPipeline.setRenderSize(videoWidth, videoHeight, width, height, 1003);
        renderPipeline.setBackgroundColor(backgroundColor);
        renderPipeline.prepare();

        MediaFormat videoFormat = MediaUtil.createVideoFormat(width, height, getVideoBitrate(), getVideoFrameRate(), getVideoProfile(), MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        if (getVideoKeyframeInterval() > 0) {
            int keyframeInterval = getVideoKeyframeInterval();
            ULog.i("OffscreenVideo", "set gop size: " + keyframeInterval);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyframeInterval);
        }
        MediaMuxer mediaMuxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        muxer = new MuxerWrapper(mediaMuxer);

        boolean isDisabledAudio = options != null && options.optBoolean("audio-disable", false);
        if (trackInfo.audioFormat == null || isDisabledAudio) {
            // 无音频或者设置禁用音频
            muxer.setMissingTrackCount(1);
            Track videoTrack = createVideoTrack(videoFormat, muxer);
            videoTrack.setup();
            applyTrim(videoTrack, null);
            while (!videoTrack.isFinished() && !cancelled) {
                // drain returns false when no work was done. The loop then sleeps 10 ms instead
                // of spinning.
                boolean didWork = videoTrack.drain();

                // Checked again after drain so that a cancel during a slow step stops the loop
                // before progress is reported.
                if (cancelled) {
                    break;
                }

                updateSaveProgress(videoTrack, null);

                if (!didWork) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            renderPipeline.release();
            videoTrack.release();
        } else {
            final int sampleRate = getAudioSampleRate();
            final int channelConfig = getAudioChannelConfig();
            final int channelCount = getAudioChannelCount(channelConfig);
            MediaFormat audioFormat = MediaUtil.createAudioFormat(sampleRate, channelConfig, channelCount, getAudioBitrate());

            muxer.setMissingTrackCount(0);
            Track videoTrack = createVideoTrack(videoFormat, muxer);
            Track audioTrack = createAudioTrack(audioFormat, muxer);
            videoTrack.setup();
            audioTrack.setup();
            ((AudioTrack) audioTrack).setAudioListener(audioFrameListener);
            applyTrim(videoTrack, audioTrack);
            // Keeps looping until both tracks report finished or cancel is set.
            while ((!videoTrack.isFinished() || !audioTrack.isFinished()) && !cancelled) {
                boolean didWork = videoTrack.drain();
                // audio is only processed when the video track did no work
                didWork = didWork || audioTrack.drain();

                if (cancelled) {
                    break;
                }

                updateSaveProgress(videoTrack, audioTrack);

                if (!didWork) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            renderPipeline.release();
            ULog.i("OffscreenVideo", "videoTrack release");
            videoTrack.release();
            ULog.i("OffscreenVideo", "audioTrack release");
            audioTrack.release();
        }

        ULog.i("OffscreenVideo", "muxer stop");
        // A cancel before the muxer started leaves nothing to stop.
        if (!cancelled || muxer.isStarted()) {
            mediaMuxer.stop();
        }
        ULog.i("OffscreenVideo", "muxer release");
        mediaMuxer.release();
        ULog.i("OffscreenVideo", "extractor release");
        extractor.release();
        ULog.i("OffscreenVideo", "stop save task");

        // Only cancel or success is reported here; failures reach the listener through the catch
        // in saveAsync.
        if (saveListener != null) {
            if (cancelled) {
                saveListener.onVideoSaveCancel();
            } else {
                saveListener.onVideoSaveSuccess(output);
            }
        }
    }

    /**
     * Called from the video track's frame callback with the frame time in microseconds, just
     * before the texture source is updated.
     */
    public interface FrameDrawListener {
        void onFrameDraw(long timeUs);
    }
}
