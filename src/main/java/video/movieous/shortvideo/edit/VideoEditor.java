/*
 * Plays one video file on a texture view for preview and exports it with stickers, an overlay
 * effect, a crop and mixed audio clips. setSource reads the file's metadata first. start then
 * builds the player and render chain lazily through initPlayer, and stop tears all of it down so
 * the next start builds it again. A handler thread posts position ticks that feed both the audio
 * clip manager and the play listener. transcode builds a separate builder with cloned stickers and
 * its own frame clock. exportVideos transcodes several files into cache files and merges them once
 * every one has reported success.
 */
package video.movieous.shortvideo.edit;

import android.graphics.RectF;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.Filter;
import video.movieous.engine.UAVOptions;
import video.movieous.engine.UAudioMixClip;
import video.movieous.engine.UMediaTrimTime;
import video.movieous.engine.UVideoFrameListener;
import video.movieous.engine.UVideoSaveListener;
import video.movieous.engine.base.auth.Authorization;
import video.movieous.engine.base.utils.DefaultPaths;
import video.movieous.engine.base.utils.FileUtil;
import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.core.env.FitViewHelper;
import video.movieous.engine.extra.CropFilter;
import video.movieous.engine.extra.VideoProcessManager;
import video.movieous.engine.media.audio.AudioConvertManager;
import video.movieous.engine.media.util.MediaUtil;
import video.movieous.engine.video.VideoBuilder;
import video.movieous.engine.video.VideoInput;
import video.movieous.engine.video.player.IMediaPlayer;
import video.movieous.engine.view.UTextureView;
import video.movieous.shortvideo.USticker;
import video.movieous.shortvideo.UVideoPlayListener;
import video.movieous.shortvideo.control.BaseRecordManager;
import video.movieous.shortvideo.audiomix.AudioClipManager;
import video.movieous.shortvideo.util.FileHelper;

/**
 * Builds on the base record manager's rendering, audio and sticker handling. It receives prepare
 * and completion events from its own preview player, and exportVideo passes this object as the
 * save listener so results reach saveListener.
 */
public class VideoEditor extends BaseRecordManager implements UVideoSaveListener, IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnPreparedListener {
    /**
     * Rotation in degrees taken from the file metadata in setSource.
     */
    protected int rotation;

    /**
     * Preview player made by createPlayer. It is null before the first start and after stop, and
     * most playback methods return early while it is null.
     */
    private VideoInput videoPlayer;
    /**
     * Second player that start, resume, pause and stop handle together with videoPlayer whenever
     * it is non-null.
     */
    private VideoInput audioPlayer2;

    /**
     * Handed to the builder in createPlayer, so it must be set before the start that builds the
     * player.
     */
    private IMediaPlayer mediaPlayer;

    /**
     * Builder of the preview pipeline; stop clears it so createPlayer makes a new one.
     */
    private VideoBuilder playerBuilder;
    /**
     * Builder of the most recent export; cancelTranscode acts on this one only.
     */
    private VideoBuilder transcodeTask;

    /**
     * Set only when setSource finds the file; start and transcode check again that it exists.
     */
    private String filePath;

    /**
     * Both flags are passed to setOutput in initPlayer, so a change takes effect on the next build
     * after stop.
     */
    private boolean videoEnabled;
    private boolean audioEnabled;
    /**
     * Playback as requested through start, resume, pause and stop, kept apart from the player's
     * own state; onCompletion loops only while it is true.
     */
    private volatile boolean playing;
    /**
     * Set by onPrepared or by the first drawn frame, and reset only in release; seekTo is ignored
     * until it is true.
     */
    private boolean prepared;
    /**
     * Looping is done by onCompletion, because the preview player is built with setLooping(false).
     */
    private boolean loop = true;

    /**
     * Guards seekTo and getCurrentTimeMs against each other.
     */
    private Object lock = new Object();
    private UVideoSaveListener saveListener;
    /**
     * The preview seeks to its start when set and wraps back at its end in onDrawFrame;
     * exportVideo passes it to transcode.
     */
    private UMediaTrimTime trimTime;
    /**
     * Sample rate and channel count come from metadata and feed createAudioMixer and the clip
     * mixer setup; zero or less makes createAudioMixer probe the file instead.
     */
    private int sampleRate;
    private int channelCount;

    /**
     * Handler on the "position" thread, created on first use and ended when release quits its
     * looper.
     */
    private Handler positionHandler;
    private AudioClipManager clipMixer;

    private CropFilter cropFilter;
    private UVideoPlayListener playListener;
    private float micVolume = 1.0f;
    /**
     * The last positive interval given to postPositionUpdates; start reuses it to restart the
     * chain after stop.
     */
    private int positionInterval;

    /**
     * The base init runs even when the file is missing. In that case filePath and the metadata
     * fields keep their earlier values.
     */
    public void setSource(UTextureView textureView, String file) {
        TAG = "VideoEditManager";
        super.init(textureView);
        if (!FileUtil.exists(file)) {
            ULog.e(TAG, "error: video file is not exist!");
            return;
        }
        filePath = file;

        MediaUtil.Metadata metadata = MediaUtil.getMetadata(file);

        rotation = metadata.rotation;

        maxDuration = metadata.duration;
        sampleRate = metadata.sampleRate;
        channelCount = metadata.channelCount;
        // An odd multiple of 90 means the picture is shown turned a quarter. For rotation 90 with
        // a stored 1920x1080 frame, 90/90 = 1 is odd, so videoWidth becomes 1080 and videoHeight
        // 1920; for 180, 2 is even and nothing is swapped.
        boolean rotate_90_270 = (metadata.rotation / 90) % 2 != 0;
        videoWidth = rotate_90_270 ? metadata.height : metadata.width;
        videoHeight = rotate_90_270 ? metadata.width : metadata.height;

        ULog.i(TAG, "init: inFile = " + file + ", w = " + videoWidth + ", h = " + videoHeight + ", duration = " + maxDuration);
    }

    /**
     * Takes effect only when createPlayer next runs, that is on the first start or the first start
     * after stop.
     */
    public void setMediaPlayer(IMediaPlayer player) {
        ULog.i(TAG, "setMediaPlayer: " + player);
        mediaPlayer = player;
    }

    public void setRecordEnabled(boolean videoEnabled, boolean audioEnabled) {
        this.videoEnabled = videoEnabled;
        this.audioEnabled = audioEnabled;
    }

    public void setSaveListener(UVideoSaveListener listener) {
        saveListener = listener;
    }

    /**
     * An interval of zero or less stores the listener but leaves any running chain and its
     * interval as they are.
     */
    public void setPlayListener(UVideoPlayListener listener, int positionInterval) {
        playListener = listener;
        postPositionUpdates(positionInterval);
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void addAudioClip(UAudioMixClip clip) {
        if (clip == null) {
            ULog.w(TAG, "UAudioMixClip is null, ignore");
            return;
        }
        if (!FileUtil.exists(clip.path)) {
            ULog.w(TAG, "audio file is not exist, ignore");
            return;
        }

        if (clipMixer == null) {
            clipMixer = new AudioClipManager();
            // The clip mixer needs position updates to place clips in time. A default 100 ms chain
            // is started when no play listener has set one up; a later setPlayListener replaces it
            // with its own interval.
            if (playListener == null) {
                postPositionUpdates(100);
            }
        }
        clipMixer.addClip(clip);
    }

    /**
     * Nothing happens when no clip has ever been added.
     */
    public void removeAudioClip(UAudioMixClip clip) {
        if (clipMixer != null)
            clipMixer.removeClip(clip);
    }

    public void clearAudioClips() {
        if(clipMixer != null) {
            clipMixer.clear();
        }
    }

    /**
     * Builds the pipeline if needed, then resumes video, base audio and the second player, and
     * marks playback as requested.
     */
    public void start() {
        ULog.i(TAG, "start + ");
        if (!FileUtil.exists(filePath)) {
            ULog.e(TAG, "error: video file is not exist!");
            return;
        }

        // Runs on the first start and on the first start after each stop, because stop nulls
        // renderManager.
        if (renderManager == null) {
            initPlayer();
            renderManager.setBackgroundColor(backgroundColor);
            // Stop ends the position chain, so it starts again with the new player.
            if (positionHandler != null) {
                // Uses the interval stored by the last postPositionUpdates call.
                postPositionUpdates(positionInterval);
            }
        }

        // Resuming only when not playing covers both a freshly built player and a paused one.
        if (!videoPlayer.isPlaying()) {
            videoPlayer.resume();
        }

        startAudioPlay();

        if (audioPlayer2 != null && !audioPlayer2.isPlaying()) {
            audioPlayer2.resume();
        }
        playing = true;
        ULog.i(TAG, "start - ");
    }

    /**
     * This method fully stops playback: it stops position updates, releases the renderer and
     * players, and clears the builder. The next start rebuilds everything and starts
     * the position updates again.
     */
    public synchronized void stop() {
        ULog.i(TAG, "stop +");
        if(positionHandler != null) {
            positionHandler.removeCallbacksAndMessages(null);
        }
        if (renderManager != null) {
            renderManager.stop();
            renderManager.release();
            renderManager = null;
        }

        if (videoPlayer != null) {
            videoPlayer.stop();
            videoPlayer.releasePlayer();
            videoPlayer = null;
        }
        // Clearing the builder makes the next start build the whole pipeline again through
        // initPlayer.
        playerBuilder = null;

        // The override below also pauses the clip mixer here.
        stopAudioPlay();
        if (audioPlayer2 != null) {
            audioPlayer2.stop();
            audioPlayer2.releasePlayer();
            audioPlayer2 = null;
        }

        playing = false;
        ULog.i(TAG, "stop -");
    }

    /**
     * Does nothing before the first start or after stop. Unlike start, it never rebuilds the
     * pipeline and resumes without checking isPlaying.
     */
    public synchronized void resume() {
        if (videoPlayer == null) {
            return;
        }
        ULog.i(TAG, "resume");
        videoPlayer.resume();
        startAudioPlay();

        if (audioPlayer2 != null) {
            audioPlayer2.resume();
        }
        playing = true;
    }

    /**
     * Keeps the players and renderer, so resume continues from the same position.
     */
    public synchronized void pause() {
        if (videoPlayer == null) {
            return;
        }
        ULog.i(TAG, "pause +");
        videoPlayer.pause();
        stopAudioPlay();
        if (audioPlayer2 != null) {
            audioPlayer2.pause();
        }
        playing = false;
        ULog.i(TAG, " pause -");
    }

    @Override
    protected void stopAudioPlay() {
        super.stopAudioPlay();
        if (clipMixer != null) {
            clipMixer.pause();
        }
    }

    @Override
    public void release() {
        super.release();
        if (videoPlayer != null) {
            stop();
            prepared = false;
        }

        if (clipMixer != null) {
            clipMixer.release();
        }
        if (positionHandler != null) {
            // Quitting the looper ends the position thread along with any pending ticks.
            positionHandler.getLooper().quit();
        }
    }

    /**
     * Takes the same time values as the trim start; requests made before preparation are logged
     * and dropped.
     */
    public void seekTo(int time) {
        synchronized (lock) {
            if (prepared && videoPlayer != null) {
                ULog.d(TAG, "seekTo: " + time);
                videoPlayer.seekTo(time);
            } else {
                ULog.w(TAG, "seekTo: is not playing!");
            }
        }
    }

    @Override
    public int getCurrentTimeMs() {
        synchronized (lock) {
            return videoPlayer != null ? videoPlayer.getCurrentPosition() : 0;
        }
    }

    /**
     * Only the most recent transcode can be cancelled, since every transcode call replaces
     * transcodeTask.
     */
    public synchronized void cancelTranscode() {
        if (transcodeTask == null) {
            ULog.w(TAG, "cancelTranscode: fail, because no transcode task");
            return;
        }

        transcodeTask.cancelOutput();
    }

    /**
     * Checks, in order, authorization, the output name and the input file. Each failure reports
     * its own code to the saveListener argument, which here hides the field, and returns before
     * any builder is made.
     */
    public synchronized void transcode(final String in, String outFile, UMediaTrimTime trimTime,
                                       UVideoFrameListener frameListener, UVideoSaveListener saveListener) {
        ULog.i(TAG, "transcode +");
        if (!Authorization.getInstance().isAuthorized()) {
            ULog.e("unauthorized !");
            if (saveListener != null) saveListener.onVideoSaveFail(20008);
            return;
        }
        if (TextUtils.isEmpty(outFile)) {
            ULog.e(TAG, "Error: outFile is emplty");
            if (saveListener != null) {
                saveListener.onVideoSaveFail(20101);
            }
            return;
        }

        // An empty input falls back to the file given to setSource.
        String file = !TextUtils.isEmpty(in) ? in : filePath;

        if (!FileUtil.exists(file)) {
            ULog.e(TAG, "transcode error: no video file. file = " + file);
            if (saveListener != null) {
                saveListener.onVideoSaveFail(20107);
            }
            return;
        }

        FileHelper.prepareFile(outFile);

        // The overlay effect is created again for each transcode and released when its offscreen
        // surface is destroyed.
        final VideoProcessManager effectFilter = extraProcessor.hasOverlay() ? new VideoProcessManager() : null;
        if (effectFilter != null) {
            effectFilter.scheduleOverlay(extraProcessor.getOverlayPath(),
                    extraProcessor.getOverlayMaskPath(), videoWidth, videoHeight);
        }

        // Stickers are laid out for the configured output size, not the preview size.
        int width = config.getVideoWidth();
        int height = config.getVideoHeight();
        convertViewsToStickers(width, height, false);

        // Each transcode keeps its own frame time, starting from zero, so that stickers of exports
        // running at once do not read each other's position.
        final long[] positionUs = {0};
        // The draw listener advances this export's own clock, and audio frames come back to
        // onAudioFrameAvailable, where the clips are mixed in.
        transcodeTask = Filter.from(Uri.parse(file))
                .setTrimTime(trimTime)
                .setBackgroundColor(backgroundColor)
                .setOptions(config.getOptions())
                .setSaveListener(saveListener)
                .setFrameDrawListener(presentationTimeUs -> setPositionUs(positionUs, presentationTimeUs))
                .setAudioListener(this)
                .setFrameListener(new UVideoFrameListener() {
                    @Override
                    public void onSurfaceCreated() {
                        if (frameListener != null) {
                            frameListener.onSurfaceCreated();
                        }
                    }

                    @Override
                    public void onSurfaceChanged(int width, int height) {
                        if (frameListener != null) {
                            frameListener.onSurfaceChanged(width, height);
                        }
                    }

                    @Override
                    public void onSurfaceDestroyed() {
                        if (effectFilter != null) {
                            effectFilter.release();
                        }
                        if (frameListener != null) {
                            frameListener.onSurfaceDestroyed();
                        }
                    }

                    // The caller's listener draws first, so the overlay effect is applied on top
                    // of the texture it returns.
                    @Override
                    public int onDrawFrame(int texId, int texWidth, int texHeight) {
                        if (frameListener != null) {
                            texId = frameListener.onDrawFrame(texId, texWidth, texHeight);
                        }
                        if (effectFilter != null) {
                            // The effect takes its size from the first frame's texture, since the
                            // export size is only known once frames arrive.
                            if (!effectFilter.isReady()) {
                                effectFilter.setSize(texWidth, texHeight);
                            }
                            texId = effectFilter.process(texId);
                        }
                        return texId;
                    }
                });

        // Each sticker is cloned so the export drives its own copy, timed in seconds from this
        // export's positionUs rather than from the preview.
        if (stickers != null && !stickers.isEmpty()) {
            for (USticker sticker : stickers) {
                ULog.i(TAG, "add sticker");
                USticker instance = sticker.cloneSticker(sticker.getStickerType());
                instance.setTimeController(() -> getPositionSeconds(positionUs), maxDuration);
                transcodeTask.addFilter(instance.getStickerRender());
            }
        }
        // A new crop filter with the same rect is used for the export. The output size was already
        // set to the crop size in the options by setCropRegion.
        if (cropFilter != null) {
            CropFilter exportCropFilter = new CropFilter();
            exportCropFilter.setCropRect(cropFilter.getCropRect());
            transcodeTask.addFilter(exportCropFilter);
        }

        transcodeTask.transcode(outFile, outputBuffer);
        ULog.i(TAG, "start transcode");
    }

    /**
     * The one-element array is a mutable holder shared by the frame draw lambda that writes it and
     * the sticker time lambdas that read it.
     */
    private void setPositionUs(long[] positionUs, long presentationTimeUs) {
        // Kept in microseconds; getPositionSeconds turns it into seconds, so 5,000,000 us reads
        // back as 5.0.
        positionUs[0] = presentationTimeUs;
    }

    /**
     * Divides by 1000 twice, so 2,500,000 us gives 2.5 seconds.
     */
    private float getPositionSeconds(long[] positionUs) {
        return positionUs[0] / 1000f / 1000f;
    }

    /**
     * Passes this object as listener, so results reach saveListener through the forwarding methods
     * below. The clip mixer is set up with the source's metadata rate and channel count.
     */
    public void exportVideo(String outFile, UVideoFrameListener listener) {
        if (clipMixer != null) {
            // micVolume holds the last value passed to setMicVolume, so the export's
            // clip mix uses the same volume as the preview.
            clipMixer.setVolume(micVolume);
            clipMixer.setupMixers(sampleRate, channelCount);
        }
        transcode(filePath, outFile, trimTime, listener, this);
    }

    /**
     * Seeks only when the start lies in [0, maxDuration). With maxDuration 10000 and a start of
     * 12000 no seek happens, and seekTo itself is ignored before preparation.
     */
    public void setTrimTime(UMediaTrimTime trimTime) {
        this.trimTime = trimTime;
        ULog.i(TAG, trimTime == null ? "setTrimTime: trimTime is null!" :
                "setTrimTime: " + trimTime.startTimeMs + " - " + trimTime.endTimeMs);

        if (trimTime != null && trimTime.startTimeMs >= 0 && trimTime.startTimeMs < maxDuration) {
            seekTo((int) trimTime.startTimeMs);
        }
    }

    /**
     * The overlay is scheduled on the shared processor; transcode checks hasOverlay and makes its
     * own effect for each export.
     */
    public void setOverlayVideo(String effectFile, String maskFile) {
        ULog.i(TAG, "setOverlayVideoFile mv file: " + effectFile + ", mask file: " + maskFile);
        extraProcessor.scheduleOverlay(effectFile, maskFile, videoWidth, videoHeight);
        ULog.i(TAG, "setOverlayVideoFile -");
    }

    /**
     * Does nothing when no crop is set.
     */
    public void undoCropRegion() {
        if (cropFilter == null) {
            return;
        }
        ULog.i(TAG, "undoCropRegion");
        if (renderManager != null) {
            renderManager.removeFilter(cropFilter);
        }
        // Restores the uncropped aspect ratio, and the uncropped picture size in place of the
        // output size that setCropRegion wrote into the options.
        updateAspectRatio(videoWidth * 1.0f / videoHeight);
        UAVOptions configOptions = config.getOptions();
        if (configOptions != null) {
            configOptions.setInteger("video-width", videoWidth);
            configOptions.setInteger("video-height", videoHeight);
        }
        cropFilter = null;
    }

    /**
     * Any previous crop is first taken out of the render chain, and the new one is appended last
     * once the region passes the bounds check.
     */
    public void setCropRegion(int x, int y, int w, int h) {
        ULog.i(TAG, "setCropRegion： x = " + x + ", y = " + y + ", w = " + w + ", h = " + h + ", " + videoWidth + "*" + videoHeight);

        if (cropFilter == null) {
            cropFilter = new CropFilter();
        } else if (renderManager != null) {
            renderManager.removeFilter(cropFilter);
        }

        // crop rect in coordinates relative to the video size
        float left = x * (1 / (float) videoWidth);
        float top = y * (1 / (float) videoHeight);
        float right = left + w * (1 / (float) videoWidth);
        float bottom = top + h * (1 / (float) videoHeight);
        // With h = 0 this is infinite or NaN, but the bounds check below rejects such a region
        // before the ratio is used, because top equals bottom.
        float aspectRatio = w * 1.0f / h;

        // The region must lie inside the picture. On any rejection, a filter that existed before
        // has already been removed from the render chain above.
        if (x < 0 || y < 0 || x + w > videoWidth || y + h > videoHeight
                || left >= right || top >= bottom) {
            // Zero or negative sizes fail through left >= right or top >= bottom; the cropFilter
            // field still holds the old object but it is no longer rendered.
            ULog.e(TAG, "setCropRegion error: crop region beyond video range");
            return;
        }
        cropFilter.setCropRect(new RectF(left, top, right, bottom));
        // Appending at the current filter count places the crop last, after every other effect.
        // Without a player the crop joins the render chain when the player is built.
        if (renderManager != null) {
            renderManager.addFilter(renderManager.getFilters().size(), cropFilter);
        }

        updateAspectRatio(aspectRatio);

        // Options are created when absent, so later exports come out w by h.
        UAVOptions configOptions = config.getOptions();
        if (configOptions == null) {
            configOptions = new UAVOptions();
        }
        configOptions.setInteger("video-width", w);
        configOptions.setInteger("video-height", h);
        config.setOptions(configOptions);
    }

    /**
     * Ratios within 0.1 of the view's current ratio are left alone. Otherwise the view is fitted
     * inside its parent, which must already be laid out.
     */
    private void updateAspectRatio(float aspectRatio) {
        if (Math.abs(aspectRatio - textureView.getAspectRatio()) < 0.1) {
            return;
        }

        ViewGroup layout = (ViewGroup) textureView.getParent();
        int screen_width = layout.getWidth();
        int screen_height = layout.getHeight();

        int width, height;
        // A ratio narrower than the parent fills the height. With a 1080x1920 parent (0.5625) and
        // a ratio of 0.5, height becomes 1920 and width 960; a ratio of 1.0 fills the width,
        // giving 1080x1080.
        if (aspectRatio < screen_width * 1.0f / screen_height) {
            height = screen_height;
            width = (int) (height * aspectRatio);
        } else {
            width = screen_width;
            height = (int) (width * 1.0f / aspectRatio);
        }

        ViewGroup.LayoutParams layoutParams = textureView.getLayoutParams();
        layoutParams.height = height;
        layoutParams.width = width;
        textureView.setLayoutParams(layoutParams);
        textureView.setAspectRatio(aspectRatio, width, height);
    }

    @Override
    public void setMixVolumes(float mic, float music) {
        super.setMixVolumes(mic, music);
        if (videoPlayer != null) {
            videoPlayer.setVolume(mic, mic);
        }
    }

    @Override
    protected void createAudioMixer() {
        UAVOptions options = config.getOptions();
        if (options != null && options.containsKey("audio-sample-rate") && options.containsKey("audio-channel-config")) {
            // using default behavior
            super.createAudioMixer();
        } else if (channelCount > 0 && sampleRate > 0) {
            audioMixer = new AudioConvertManager();
            audioMixer.setOriginFormat(sampleRate, channelCount, 16, 8192);
        } else if (FileUtil.exists(filePath)) {
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(filePath);
            } catch (IOException e) {
                e.printStackTrace();
                extractor.release();
                return;
            }
            MediaUtil.TrackInfo trackInfo = MediaUtil.getTrackInfo(extractor);
            extractor.release();
            if (trackInfo == null || trackInfo.audioFormat == null) {
                // using default behavior
                super.createAudioMixer();
            } else {
                // Falls back to 44100 Hz and 2 channels when the track format lacks the key.
                int origin_sample_rate = getAudioInt(trackInfo, MediaFormat.KEY_SAMPLE_RATE, 44100);
                int origin_channel_count = getAudioInt(trackInfo, MediaFormat.KEY_CHANNEL_COUNT, 2);
                audioMixer = new AudioConvertManager();
                audioMixer.setOriginFormat(origin_sample_rate, origin_channel_count, 16, 8192);
            }
        } else {
            ULog.e(TAG, "error: video file is not exist!");
        }
    }

    @Override
    public void setMicVolume(float volume) {
        // micVolume stores this volume for use in the next export.
        micVolume = volume;
        super.setMicVolume(volume);
        if (videoPlayer != null) {
            videoPlayer.setVolume(volume, volume);
        }
        if (clipMixer != null) {
            clipMixer.setVolume(volume);
        }
    }

    @Override
    public void onVideoSaveSuccess(String savedFile) {
        ULog.i(TAG, "save success, file: " + savedFile);
        if (saveListener != null) {
            saveListener.onVideoSaveSuccess(savedFile);
        }
    }

    @Override
    public void onVideoSaveProgress(float percentage) {
        if (saveListener != null) {
            saveListener.onVideoSaveProgress(percentage);
        }
    }

    @Override
    public void onVideoSaveFail(int error) {
        if (saveListener != null) {
            saveListener.onVideoSaveFail(error);
        }
    }

    @Override
    public void onVideoSaveCancel() {
        if (saveListener != null) {
            saveListener.onVideoSaveCancel();
        }
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        ULog.i(TAG, "onPrepared");
        prepared = true;
        if (playListener != null) {
            playListener.onPrepared();
        }
    }

    @Override
    public synchronized void onCompletion(IMediaPlayer mp) {
        ULog.i(TAG, "onCompletion");
        if (clipMixer != null)
            clipMixer.onCompletion();
        if (playListener != null) {
            playListener.onCompletion();
        }

        // 循环播放
        if (loop) {
            if (playing) {
                if (trimTime != null) {
                    seekTo((int) (trimTime.startTimeMs));
                }
                resume();
            }
        }
    }

    @Override
    public void onAudioFrameAvailable(ByteBuffer buffer, int size, long presentationTimeUs) {
        super.onAudioFrameAvailable(buffer, size, presentationTimeUs);
        if (clipMixer != null) {
            clipMixer.mixAudioFrame(buffer, size, presentationTimeUs);
        }
    }

    @Override
    public synchronized boolean isPlaying() {
        return videoPlayer != null && videoPlayer.isPlaying();
    }

    /**
     * Each path gets a cache output named by its index. With transcodeFirst all of them are
     * transcoded and the results are merged; an empty list starts nothing and reports nothing.
     */
    public void exportVideos(List<String> videoPaths, String outPath, boolean transcodeFirst, UVideoSaveListener saveListener) {
        List<ClipInfo> clips = new ArrayList<>();
        ClipInfo longestClip = null;
        long longestDuration = 0;
        for (int i = 0; i < videoPaths.size(); i++) {
            ClipInfo clip = new ClipInfo();
            clip.path = videoPaths.get(i);
            clip.outPath = "/sdcard/movieous/shortvideo/cache/" + i + ".mp4";
            clip.duration = MediaUtil.getMetadata(clip.path).duration;
            // Using >= gives ties to the later clip. Durations 3000, 5000 and 5000 pick the third.
            if (clip.duration >= longestDuration) {
                longestDuration = clip.duration;
                longestClip = clip;
            }
            clips.add(clip);
        }
        if (transcodeFirst) {
            for (ClipInfo clip : clips) {
                ClipInfo finalLongestClip = longestClip;
                // Each clip starts its own transcode, and since the method is synchronized they
                // begin one after another. Each call also replaces transcodeTask, so
                // cancelTranscode can cancel only the last one.
                transcode(clip.path, clip.outPath, null, null, new UVideoSaveListener() {
                    @Override
                    public void onVideoSaveProgress(float percentage) {
                        ULog.d(TAG, "transcode: onVideoSaveProgress: " + percentage);
                        // progress is reported for the longest clip only
                        if (saveListener != null && finalLongestClip.equals(clip)) saveListener.onVideoSaveProgress(percentage);
                    }

                    @Override
                    public void onVideoSaveSuccess(String savedPath) {
                        ULog.i(TAG, "transcode success, file = " + savedPath);
                        // The saved path must equal the outPath string passed to transcode, or the
                        // clip is never marked done and the merge never starts.
                        ClipInfo currentClip = findClipByPath(savedPath, clips);
                        if (currentClip == null) return;
                        currentClip.done = true;
                        // The merge starts once, on the success that completes the set. A failure
                        // is forwarded, and the other transcodes carry on.
                        if (allTranscoded(clips)) {
                            mergeVideos(clips, outPath, saveListener);
                        }
                    }

                    @Override
                    public void onVideoSaveFail(int error) {
                        ULog.e(TAG, "transcode onVideoSaveFail");
                        if (saveListener != null) {
                            saveListener.onVideoSaveFail(error);
                        }
                    }
                });
            }
        } else {
            // Without transcodeFirst the original files are not transcoded; they are merged as they are.
            saveVideo(videoPaths, outPath, saveListener);
        }
    }

    /**
     * Any exception while reading the key, such as a missing entry, yields the default.
     */
    private int getAudioInt(MediaUtil.TrackInfo trackInfo, String key, int default_value) {
        try {
            return trackInfo.audioFormat.getInteger(key);
        } catch (Exception e) {
            ULog.w(TAG, "can not get value, use default: " + key + " = " + default_value);
            return default_value;
        }
    }

    /**
     * Looping is off in the builder, so completions reach onCompletion, which handles looping and
     * the trim start.
     */
    private void createPlayer() {
        ULog.i(TAG, "createVideoBuilder");
        playerBuilder = Filter.from(Uri.parse(filePath))
                .setMediaPlayer(mediaPlayer)
                .setOnPreparedListener(this)
                .setOnCompletionListener(this)
                .setBackgroundColor(backgroundColor)
                .setLooping(false);
        videoPlayer = (VideoInput) playerBuilder.createFilter(textureView);
    }

    /**
     * Creates the player first, then the render output on the texture view. Effects are applied
     * before the crop, so an existing crop ends up after them in the chain.
     */
    private void initPlayer() {
        createPlayer();
        renderManager = playerBuilder.setOutput(DefaultPaths.getRootPath(), videoEnabled, audioEnabled)
                .setTextureView(textureView).setVideoFrameListener(this);
        renderManager.getFrameOutput().setBuffer(outputBuffer);

        int width = textureView.getPreviewWidth();
        int height = textureView.getPreviewHeight();
        // Scaling is resolved only for center-inside views whose preview size is already known.
        if (textureView.getScaleType() == FitViewHelper.ScaleType.CENTER_INSIDE
                && width != 0 && height != 0) {
            resolveScale(width, height, 1003);
        }

        applyEffect();
        if (cropFilter != null) {
            renderManager.addFilter(cropFilter);
        }

        findRecorder();
    }

    /**
     * Starts a new thread each time it is called; postPositionUpdates calls it only while no
     * handler exists.
     */
    private synchronized void startPositionThread() {
        HandlerThread thread = new HandlerThread("position");
        thread.start();
        positionHandler = new Handler(thread.getLooper());
    }

    // reports the playback position and reschedules itself every positionInterval ms
    private void postPositionUpdates(int positionInterval) {
        // Zero or negative intervals are ignored without changing anything.
        if (positionInterval <= 0) return;
        this.positionInterval = positionInterval;
        if(positionHandler == null) {
            startPositionThread();
        }
        // Positions are reported only while the player is playing, but the chain keeps
        // rescheduling either way. With an interval of 100, a check runs every 100 ms.
        if(isPlaying()) {
            int currentMs = videoPlayer.getCurrentPosition();
            if(clipMixer != null) {
                clipMixer.onPositionChanged(currentMs);
            }
            if(playListener != null) {
                playListener.onPositionChanged(currentMs);
            }
        }
        // One chain at a time: a new interval replaces the one already running.
        positionHandler.removeCallbacksAndMessages(null);
        // The lambda captures this call's interval, so a chain keeps its rate until a new call
        // replaces it.
        positionHandler.postDelayed(() -> schedulePosition(positionInterval), positionInterval);
    }

    private void schedulePosition(int positionInterval) {
        postPositionUpdates(positionInterval);
    }

    /**
     * Returns the first clip whose output path matches, or null when none does.
     */
    private ClipInfo findClipByPath(String outPath, List<ClipInfo> transcodeList) {
        for (ClipInfo clipInfo : transcodeList) {
            if (outPath.equals(clipInfo.outPath))
                return clipInfo;
        }
        return null;
    }

    /**
     * Synchronized on the editor, like transcode and the other playback methods.
     */
    private synchronized boolean allTranscoded(List<ClipInfo> transcodeList) {
        for (ClipInfo clipInfo : transcodeList) {
            if (!clipInfo.done) return false;
        }
        ULog.i(TAG, "transcode ok, start combine video");
        return true;
    }

    /**
     * Merge progress is only logged. The cache files are deleted after a successful merge and kept
     * when it fails.
     */
    private void mergeVideos(List<ClipInfo> clips, String finalOutput, UVideoSaveListener saveListener) {
        ULog.i(TAG, "start merge video...");
        List<String> files = new ArrayList<>();
        for(ClipInfo clip: clips) {
            files.add(clip.outPath);
        }
        saveVideo(files, finalOutput, new UVideoSaveListener() {
            @Override
            public void onVideoSaveProgress(float percentage) {
                ULog.d(TAG, "merge video: progress = " + percentage);
            }

            @Override
            public void onVideoSaveSuccess(String savedPath) {
                ULog.i(TAG, "doMergeVideo success, file = " + savedPath);
                deleteFiles(clips);
                if (saveListener != null) saveListener.onVideoSaveSuccess(savedPath);
            }

            @Override
            public void onVideoSaveFail(int error) {
                ULog.e(TAG, "merge video failed! error code = " + error);
                if (saveListener != null) saveListener.onVideoSaveFail(error);
            }
        });
    }

    /**
     * Clips without an output path are skipped.
     */
    private void deleteFiles(List<ClipInfo> clips) {
        for(ClipInfo clip: clips) {
            if (!TextUtils.isEmpty(clip.outPath))
                new File(clip.outPath).delete();
        }
    }

    @Override
    public int onDrawFrame(int texId, int texWidth, int texHeight) {
        if (!isPlaying()) {
            ULog.w(TAG, "no isPlaying, discard this frame!");
            return texId;
        }

        if (!prepared) {
            prepared = true;
        }

        // With a trim of 1000 to 4000, a position of 4010 seeks back to 1000 before the frame is
        // drawn.
        if (trimTime != null && videoPlayer.getCurrentPosition() >= trimTime.endTimeMs) {
            seekTo((int) trimTime.startTimeMs);
        }

        return super.onDrawFrame(texId, texWidth, texHeight);
    }

    /**
     * One input of exportVideos; done is set when its transcode reports success.
     */
    private class ClipInfo {
        public String path;
        public String outPath;
        public long duration;
        public boolean done;
    }
}
