/*
 * Serves as the shared base of a recording controller. It holds the render chain (renderManager),
 * the Recorder found in that chain, a smoothing filter, stickers, overlay views, background music
 * and the list of recorded clips. The setters store their value in a field or in config, and also
 * apply it to renderManager when that is non-null, so they work before or after the chain exists.
 * The engine calls back through the three listener interfaces: a finished recording adds a clip,
 * audio frames are forwarded and then mixed with the music, and video frames pass through the user
 * listener and then extraProcessor. saveVideo joins clip files into one output.
 */
package video.movieous.shortvideo.control;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import video.movieous.engine.UAVOptions;
import video.movieous.engine.UAudioFrameListener;
import video.movieous.engine.UBitmapOutputCallback;
import video.movieous.engine.URecordListener;
import video.movieous.engine.UVideoFrameListener;
import video.movieous.engine.UVideoSaveListener;
import video.movieous.engine.base.auth.Authorization;
import video.movieous.engine.base.utils.FileUtil;
import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.core.FrameSize;
import video.movieous.engine.core.EnvironmentState;
import video.movieous.engine.core.capture.ViewCapture;
import video.movieous.engine.core.env.FitViewHelper;
import video.movieous.engine.extra.VideoProcessManager;
import video.movieous.engine.extra.smooth.SmoothFilter;
import video.movieous.engine.media.VideoCombiner;
import video.movieous.engine.media.audio.AudioConvertManager;
import video.movieous.engine.media.audio.player.AudioPlayer;
import video.movieous.engine.media.record.Recorder;
import video.movieous.engine.view.UPaintView;
import video.movieous.engine.view.UTextView;
import video.movieous.engine.view.UTextureView;
import video.movieous.shortvideo.USticker;
import video.movieous.shortvideo.util.FileHelper;
import video.movieous.shortvideo.record.RecordItem;
import video.movieous.shortvideo.record.preview.StickerSlot;

/**
 * 图像处理控制器
 * 1. 管理录制相关（音视频编码和录制片段)
 * 2. 管理效果、贴纸和背景音乐
 */

public abstract class BaseRecordManager
        implements UAudioFrameListener, URecordListener, UVideoFrameListener {
    protected static String TAG = "BaseRecordManager";

    protected UTextureView textureView;
    /**
     * Render chain. Most methods check it for null, but captureFrame, findRecorder, applyEffect
     * and convertViewsToStickers (through addSticker) need it to be set.
     */
    protected EnvironmentState renderManager;
    /**
     * Set by findRecorder from the chain's filters. While it is null, startRecording returns
     * false, isRecording returns false, and stopRecording does nothing.
     */
    protected Recorder encoder;
    protected SmoothFilter effect;
    /**
     * Stickers added through addSticker or addStickerToList. The list is created lazily, so it may
     * be null until the first sticker.
     */
    protected List<USticker> stickers;
    /**
     * Slots that pair each overlay view with the sticker made from it by convertViewsToStickers.
     * Created lazily by addView.
     */
    protected List<StickerSlot> viewStickers;

    /**
     * Used as the end time for overlay views and converted stickers, and as the limit passed to
     * each sticker's time controller. It stays 0 unless a subclass assigns it.
     */
    protected long maxDuration; // in Milliseconds

    protected int videoWidth;
    protected int videoHeight;
    protected int backgroundColor = Color.BLACK;
    protected ViewGroup overlayContainer;
    /**
     * Holds the UAVOptions and derives the output path, encode size and audio format from them.
     */
    protected RecordConfig config = new RecordConfig();

    private URecordListener recordListener;
    private UVideoFrameListener videoFrameListener;
    private UAudioFrameListener audioFrameListener;
    protected ByteBuffer outputBuffer;

    // audio
    protected AudioConvertManager audioMixer;
    /**
     * Plays the same music file that audioMixer decodes, looping, so the music can be heard while
     * audioMixer puts it into the recorded audio.
     */
    private AudioPlayer audioPlayer;

    /**
     * Recorded clips in the order they finished. Null and empty both count as no clips (see
     * hasClips).
     */
    private LinkedList<RecordItem> clips;

    /**
     * When empty, startRecording asks config for a fresh path instead.
     */
    protected String outputPath;

    /**
     * Created in init and used without null checks in onDrawFrame and onSurfaceDestroyed, so init
     * must run before the surface delivers frames.
     */
    protected VideoProcessManager extraProcessor;

    /**
     * Whether the source is playing; background music set meanwhile starts playing right away.
     */
    public abstract boolean isPlaying();

    /**
     * Current source position in milliseconds. getCurrentSeconds turns it into the seconds clock
     * that stickers follow.
     */
    public abstract int getCurrentTimeMs();

    /************************* init *************************/
    public void init(UTextureView textureView) {
        ULog.i(TAG, "init");
        this.textureView = textureView;
        extraProcessor = new VideoProcessManager();
    }

    /************************* effect *************************/

    public void setEffectLevel(float level) {
        // The filter is created once and kept, so applyEffect can re-add the same instance, with
        // its opacity, to a chain built later.
        if (effect == null) {
            effect = new SmoothFilter();
        }
        effect.setOpacity(level);
        // With no chain yet, the level is only stored in effect; applyEffect adds the filter once
        // the chain exists.
        if (renderManager != null) {
            renderManager.addFilter(effect);
        }
    }

    public void removeEffect() {
        // The filter object is kept after removal, so a later setEffectLevel reuses it.
        if (effect != null && renderManager != null) {
            renderManager.removeFilter(effect);
        }
    }

    /************************* record *************************/
    public void setOptions(UAVOptions options) {
        // Stored in config first, so findRecorder and startRecording also pass these options to an
        // encoder found later.
        config.setOptions(options);
        if (encoder != null) {
            encoder.setOptions(options);
        }
    }

    /**
     * set the bytebuffer that receives the pixels of each output frame
     */
    public void setOutputBuffer(ByteBuffer buffer) {
        outputBuffer = buffer;
        // The buffer is always kept in the field, but it reaches the frame output only if the
        // chain already exists.
        if (renderManager != null) {
            renderManager.getFrameOutput().setBuffer(buffer);
        }
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
        if (renderManager != null) {
            renderManager.setBackgroundColor(color);
        }
    }

    public void setVideoFrameListener(UVideoFrameListener listener, boolean notify) {
        this.videoFrameListener = listener;
    }

    public void setAudioFrameListener(UAudioFrameListener listener) {
        this.audioFrameListener = listener;
    }

    public void setRecordListener(URecordListener listener) {
        this.recordListener = listener;
    }

    public void addSticker(USticker sticker) {
        // Stickers need the chain. Before it exists, the call only logs, and the sticker is not
        // added to the list either.
        if (renderManager == null) {
            ULog.e(TAG, "please invoke addSticker() after start()!");
            return;
        }
        renderManager.addFilter(sticker.getStickerRender());
        // The sticker is given getCurrentSeconds as its clock, so it follows the source position;
        // for example, 2500 ms reads as 2.5 s.
        sticker.setTimeController(this::getCurrentSeconds, maxDuration);
        addStickerToList(sticker);
    }

    private float getCurrentSeconds() {
        return getCurrentTimeMs() / 1000f;
    }

    protected void addStickerToList(USticker sticker) {
        if (stickers == null) stickers = new ArrayList<>();
        stickers.add(sticker);
    }

    /**
     * Null arguments make this a silent no-op. Without a render chain the sticker only leaves the
     * list.
     */
    public void removeSticker(USticker sticker) {
        if (stickers == null || sticker == null) return;
        if (renderManager != null) renderManager.removeFilter(sticker.getStickerRender());
        stickers.remove(sticker);
    }

    /************************* subits *************************/

    public void addPaintView(UPaintView paintView) {
        ULog.i(TAG, "addPaintView");
        // The view is shown for the whole range, from 0 to maxDuration.
        addView(paintView, 0, maxDuration);
        // Only a paint view that sits in overlayContainer takes the texture view's layout params,
        // so that its drawing area covers the preview.
        if (paintView.getParent().equals(overlayContainer)) {
            paintView.setLayoutParams(textureView.getLayoutParams());
            paintView.requestLayout();
        }
    }

    public void removePaintView(UPaintView paintView) {
        ULog.i(TAG, "removePaintView");
        removeView(paintView);
    }

    public void addTextView(UTextView textView) {
        ULog.i(TAG, "addTextView");
        // Unlike a paint view, a text view keeps its own measured size.
        addView(textView, 0, maxDuration);
    }

    public void removeTextView(UTextView textView) {
        ULog.i(TAG, "removeTextView");
        removeView(textView);
    }

    /************************* Controller *************************/

    public void startPreview() {
        // The base version only logs.
        ULog.i(TAG, "startPreview");
    }

    public void stopPreview(boolean clearFrame) {
        ULog.i(TAG, "stopPreview");
    }

    public void removeLastClip() {
        removeLastClipInternal();
    }

    public void removeAllClips() {
        removeAllClipsInternal();
    }

    public void release() {
        ULog.i(TAG, "release");
        // The listener is cleared first, so the onClipChanged raised by removeAllClips reaches no
        // one. The clip files are still deleted.
        recordListener = null;
        removeAllClips();

        if (renderManager != null) {
            renderManager.release();
        }

        if (audioMixer != null) {
            audioMixer.release();
            audioMixer = null;
        }

        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }


    /****************** 录制 ******************/
    public boolean isRecording() {
        return encoder != null && encoder.isRecording();
    }

    /**
     * start record
     */
    public boolean startRecording() {
        boolean result = false;
        if (encoder != null) {
            // An explicit outputPath wins. Otherwise config builds a new timestamped name on each
            // call, so every take goes to its own file.
            encoder.setPath(TextUtils.isEmpty(outputPath) ? config.getOutputPath() : outputPath);
            encoder.setOptions(config.getOptions());
            // True only when an encoder exists and startRecord reports success.
            result = encoder.startRecord();
        }
        return result;
    }

    public void stopRecording() {
        if (encoder != null) {
            // The clip is not added here; it is added when the encoder later calls onRecordFinish.
            encoder.stop();
        }
    }

    public void captureFrame(UBitmapOutputCallback callback, boolean withFilters) {
        // Needs renderManager to be set.
        renderManager.captureFrame(callback, withFilters);
    }

    protected void startAudioPlay() {
        // Skips a player that is already playing, so repeated calls don't restart the music.
        if (audioPlayer != null && !audioPlayer.isPlaying()) {
            ULog.i(TAG, "startAudioPlay +");
            audioPlayer.start();
            ULog.i(TAG, "startAudioPlay -");
        }
    }

    protected void stopAudioPlay() {
        if (audioPlayer != null) {
            ULog.i(TAG, "stopAudioPlay +");
            audioPlayer.stop();
            ULog.i(TAG, "stopAudioPlay -");
        }
    }


    private boolean checkAudioReady() {
        // Every audio setter requires both objects, even setMicVolume, which only uses the mixer.
        boolean result = audioMixer != null && audioPlayer != null;
        if (!result) {
            ULog.e(TAG, "Error: something is null");
        }
        return result;
    }

    /**
     * 设置背景音乐的音量
     */
    public void setMusicVolume(float volume) {
        if (checkAudioReady()) {
            // The same volume goes to the recorded mix and to the music being heard.
            audioMixer.setMixVolume(volume);
            audioPlayer.setVolume(volume);
        }
    }


    /**
     * 设置背景音乐播放的开始时间偏移
     */
    public void setMusicOffset(int ms) {
        if (checkAudioReady()) {
            // Both seek to the same offset, so the music heard and the music recorded start at the
            // same point.
            audioMixer.seekTo(ms);
            audioPlayer.seekTo(ms);
        }
    }

    /**
     * 设置麦克风音量
     */
    public void setMicVolume(float volume) {
        if (checkAudioReady()) {
            audioMixer.setVolume(volume);
        }
    }


    /**
     * 设置music和mic音量
     *
     * @param micVolume   麦克风音量
     * @param musicVolume 背景音乐音量
     */
    public void setMixVolumes(float micVolume, float musicVolume) {
        if (checkAudioReady()) {
            // Only the mixer is changed; the player's volume stays as it was.
            audioMixer.setVolumes(micVolume, musicVolume);
        }
    }

    public void setBackgroundMusic(String musicFile) {
        // remove music
        if (TextUtils.isEmpty(musicFile)) {
            // A null or empty path releases the mixer and stops the player. The player object is
            // kept for reuse.
            if (audioMixer != null) {
                audioMixer.release();
                audioMixer = null;
            }
            stopAudioPlay();
            return;
        }

        // 添加背景音乐
        if (audioMixer == null) {
            // Built on the first music file, with the input format taken from config.
            createAudioMixer();
        }

        // If the decoder can't be set up, the recursive call with null clears all music state, as
        // an explicit removal would.
        if (audioMixer.setupDecoder(musicFile, true)) {
            // createAudioPlayer reuses an existing player; only its data source changes.
            createAudioPlayer();
            audioPlayer.setDataSource(musicFile);
        } else {
            setBackgroundMusic(null);
            return;
        }

        // If the source is not playing, the music stays silent until startAudioPlay runs.
        if (isPlaying()) {
            startAudioPlay();
        }
    }

    /***************************** combine clips *****************************/
    public List<String> getClipPathList() {
        // Returns a new list of the clip paths in recording order, or an empty list when there are
        // no clips.
        List<String> clipList = new ArrayList<>();
        if (hasClips()) {
            for (int i = 0; i < clips.size(); i++) {
                clipList.add(i, clips.get(i).filePath);
            }
        }
        return clipList;
    }

    /**
     * @param file     录制的文件路径
     * @param duration 录制的视频时长
     */
    private void addClip(String file, long duration) {
        if (clips == null) clips = new LinkedList<>();
        RecordItem clip = new RecordItem();
        clip.filePath = file;
        clip.duration = duration;
        clips.add(clip);

        // The listener is told the new total right after the clip is added.
        notifyClipChanged();
    }


    /**
     * 回退
     */
    private void removeLastClipInternal() {
        if (hasClips()) {
            ULog.i(TAG, "removeLastClipInternal");
            // The newest clip is the last one. For example, with clips of 3000 and 2000 ms, this
            // deletes the second clip's file and reports (3000, 1).
            RecordItem clip = clips.get(clips.size() - 1);
            if (clip != null) {
                clip.deleteFile();
                clips.remove(clip);
            }
            notifyClipChanged();
        }

    }

    /**
     * 删除所有片段
     */
    private void removeAllClipsInternal() {
        // Deletes every clip file, clears the list, and reports (0, 0) once. When there are no
        // clips, nothing is reported.
        if (hasClips()) {
            ULog.i(TAG, "removeAllClipsInternal");
            for (RecordItem clip : clips) {
                clip.deleteFile();
            }

            clips.clear();
            notifyClipChanged();
        }

    }

    private void notifyClipChanged() {
        // Reports the total duration and the count; for example, clips of 3000 and 2000 ms give
        // (5000, 2).
        onClipChanged(getTotalDurationMs(), getClipCount());
    }

    private boolean hasClips() {
        return clips != null && !clips.isEmpty();
    }


    /**
     * 合成视频
     */
    public void saveVideo(final List<String> files,
                          final String outFile,
                          final UVideoSaveListener listener) {
        // The checks run in this order: authorization, then output path, then clip count. An empty
        // list returns without calling the listener.
        if (!Authorization.getInstance().isAuthorized()) {
            ULog.e(TAG, "unauthorized!");
            listener.onVideoSaveFail(20008);
            return;
        }

        if (TextUtils.isEmpty(outFile)) {
            ULog.e(TAG, "Error: outFile is emplty");
            listener.onVideoSaveFail(20101);
            return;
        }

        if (files.size() == 0) {
            ULog.w(TAG, "No clip, please record clip first!");
            return;
        }

        // The output file is prepared before either the copy or the combine writes to it.
        FileHelper.prepareFile(outFile);

        // A single clip is copied as-is instead of being run through the combiner.
        if (files.size() == 1) {
            boolean ret = FileUtil.copyFile(new File(files.get(0)), outFile);
            if (ret) {
                listener.onVideoSaveSuccess(outFile);
            } else {
                listener.onVideoSaveFail(20101);
            }
            ULog.i(TAG, "onCombineFinished: success = " + ret + ", file = " + outFile);
            return;
        }

        // A null listener gives the combiner a null callback.
        VideoCombiner combiner = new VideoCombiner(files, outFile, listener == null ? null : new VideoCombiner.CombineListener() {
            @Override
            public void onCombineProcessing(int current, int sum) {
                // Progress is the fraction of clips done, 0..1. For example, 3 of 6 gives 0.5.
                listener.onVideoSaveProgress(current * 1.0f / sum);
            }

            @Override
            public void onCombineFinished(boolean ret, String file) {
                ULog.i(TAG, "onCombineFinished: success = " + ret + ", file = " + outFile);
                if (ret) {
                    listener.onVideoSaveSuccess(file);
                } else {
                    listener.onVideoSaveFail(20101);
                }
            }
        });
        combiner.combine();
    }

    /********************************** private **********************************/

    private void createAudioPlayer() {
        // Only one player is ever kept. Looping keeps the music going through a recording longer
        // than the track.
        if (audioPlayer != null) return;
        audioPlayer = new AudioPlayer();
        audioPlayer.setLooping(true);
    }

    protected void createAudioMixer() {
        audioMixer = new AudioConvertManager();
        // The sample rate and channel count come from config; with no options that is 44100 Hz and
        // 2 channels.
        audioMixer.setOriginFormat(config.getAudioSampleRate(), config.getAudioChannelCount(),
                16, 8192);
    }

    protected String getOutputPath() {
        return config.getOutputPath();
    }

    /**
     * Both encode dimensions depend on the screen orientation at call time (see RecordConfig).
     */
    protected int getEncodeWidth() {
        return config.getVideoWidth();
    }

    protected int getEncodeHeight() {
        return config.getVideoHeight();
    }

    protected void findRecorder() {
        // Scans every filter in the chain. Each Recorder found routes its audio and record events
        // back to this class, and the last one found stays in encoder.
        for (FrameSize filter : renderManager.getFilters()) {
            if (filter instanceof Recorder) {
                encoder = (Recorder) filter;
                encoder.setAudioListener(this);
                encoder.setRecordListener(this);
                encoder.setOptions(config.getOptions());
            }
        }
    }


    protected void applyEffect() {
        // Re-adds the kept effect filter to the current chain.
        if (effect != null) {
            renderManager.addFilter(effect);
        }
    }

    /**
     * Rasterizes each overlay view into an image sticker, scaling its size and position from
     * preview pixels to the output frame.
     */
    protected void convertViewsToStickers(int outWidth, int outHeight, boolean addToRender) {
        if (viewStickers == null || viewStickers.isEmpty()) {
            return;
        }

        for (StickerSlot slot : viewStickers) {
            // The previous sticker for this slot is removed first, so repeated conversions don't
            // stack copies. On the first pass, slot.sticker is null and removeSticker does
            // nothing.
            removeSticker(slot.sticker);
            View view = slot.view;
            // Views that are detached or not yet laid out (zero width or height) get no sticker on
            // this pass.
            if (view == null || view.getParent() == null || view.getWidth() == 0 || view.getHeight() == 0) {
                ULog.e(TAG, "view is not added, discard");
                continue;
            }

            float previewX = textureView.getX();
            float previewY = textureView.getY();
            int previewWidth = textureView.getWidth();
            int previewHeight = textureView.getHeight();
            ULog.i(TAG, "preview: x = " + previewX + ", y = " + previewY + ", w = " + previewWidth + ", h = " + previewHeight);

            float rotation = view.getRotation();
            float viewX = view.getX();
            float viewY = view.getY();
            int viewWidth = view.getWidth();
            int viewHeight = view.getHeight();
            ULog.i(TAG, "stickerView: x = " + viewX + ", y = " + viewY + ", w = " + viewWidth + ", h = " + viewHeight);

            float scaleX = view.getScaleX();
            float scaleY = view.getScaleY();

            // 按预览与输出尺寸的比例换算贴纸的大小和位置
            int stickerWidth = (int) (viewWidth * scaleX * outWidth / previewWidth);
            // For example, a 200x100 view at scale 1 on a 540x960 preview, with 720x1280 output,
            // becomes 266x133: 200*720/540 = 266.67 and 100*1280/960 = 133.33, both truncated by
            // the int cast.
            int stickerHeight = (int) (viewHeight * scaleY * outHeight / previewHeight);
            // x is the view's offset from the preview, scaled to output width. y also adds (1 -
            // scaleY) * viewHeight before scaling; for scaleY 0.5 and height 100, that is 50
            // preview pixels. The rotation sign is flipped.
            USticker sticker = new USticker().init(USticker.StickerType.IMAGE, stickerWidth, stickerHeight)
                    .setDuration(0, (int) maxDuration)
                    .setPosition((int) ((viewX - previewX) * outWidth / previewWidth),
                            (int) ((viewY - previewY + (1.0f - scaleY) * viewHeight) * outHeight / previewHeight))
                    .setAngle(-(int) rotation)
                    .setImage(ViewCapture.capture(view, stickerWidth, stickerHeight));
            // The slot keeps its new sticker, so the next conversion or removeView can find it.
            slot.sticker = sticker;

            // When addToRender is false, the sticker only joins the list and is not added to the
            // chain.
            if (addToRender) {
                addSticker(sticker);
            } else {
                addStickerToList(sticker);
            }
        }
    }

    private void addView(final View view, long startTimeMs, long endTimeMs) {
        if (view == null) {
            ULog.e(TAG, "addView error : view is null");
            return;
        }

        if (overlayContainer == null) {
            // Overlay views go into the texture view's parent, which is looked up once and then
            // cached.
            overlayContainer = (ViewGroup) textureView.getParent();
        }

        // Only a detached view is attached and measured with unspecified specs; a view that is
        // already attached is left where it is.
        if (view.getParent() == null) {
            overlayContainer.addView(view);
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }

        if (viewStickers == null) {
            viewStickers = new LinkedList<>();
        }

        // Adding the same view again replaces its slot, so each view has at most one slot, holding
        // the latest times.
        if (!viewStickers.isEmpty()) {
            final StickerSlot slot = findViewSticker(view);
            if (slot != null) {
                viewStickers.remove(slot);
            }
        }

        // The end time is cast to int for the slot.
        StickerSlot slot = new StickerSlot(view, startTimeMs, (int) endTimeMs);
        viewStickers.add(slot);
    }

    private void removeView(View view) {
        if (overlayContainer == null
                || view == null || viewStickers == null) {
            ULog.w(TAG, "something is null, can not remove this view.");
            return;
        }

        // Views that were never passed to addView are not removed from the container.
        StickerSlot slot = findViewSticker(view);
        if (slot == null) {
            ULog.w(TAG, "removeView failed: this view is not find");
            return;
        }

        overlayContainer.removeView(view);
        viewStickers.remove(slot);

        if (stickers != null) {
            // The sticker made from this view leaves the sticker list.
            stickers.remove(slot.sticker);
            ULog.i(TAG, "mViewList: " + viewStickers.size() +
                    ", mStickerList: " + stickers.size());
        }
    }

    private StickerSlot findViewSticker(View view) {
        if (viewStickers == null || viewStickers.isEmpty())
            return null;

        for (StickerSlot slot : viewStickers) {
            // Views are matched by identity, not by equals.
            if (slot.view == view) {
                ULog.i(TAG, "getViewSticker: find view sticker: " + view.toString());
                return slot;
            }
        }

        return null;
    }

    /**
     * Requires renderManager and its frame output to exist. It maps the source video size onto
     * the given view size using the scale type.
     */
    public void resolveScale(int viewWidth, int viewHeight, int scaleType) {
        if (renderManager == null || renderManager.getFrameOutput() == null) {
            ULog.w(TAG, "resolveScale: RenderManager is null");
            return;
        }
        ULog.i(TAG, "resolveScale:");
        renderManager.setSize(viewWidth, viewHeight);
        renderManager.setRenderSize(videoWidth, videoHeight, viewWidth, viewHeight, scaleType);
    }

    public int getClipCount() {
        // Returns 0 when the list is null or empty.
        return hasClips() ? clips.size() : 0;
    }

    public int getTotalDurationMs() {
        // Adds up every clip's duration in milliseconds; the total is 0 when there are no clips.
        int totalDuration = 0;

        if (hasClips()) {
            for (RecordItem clip : clips) {
                totalDuration += clip.duration;
            }
        }

        return totalDuration;
    }

    /**************************************************************************************/

    @Override
    public void onRecordStart() {
        ULog.i(TAG, "record start");
        if (recordListener != null) {
            recordListener.onRecordStart();
        }
    }

    @Override
    public void onRecordStop() {
        ULog.i(TAG, "record stop");
        if (recordListener != null) {
            recordListener.onRecordStop();
        }
    }

    @Override
    public void onRecordFinish(String file, long recordDuration) {
        // The clip is added first, so the listener receives onClipChanged with the new total
        // before onRecordFinish.
        addClip(file, recordDuration);

        if (recordListener != null) {
            recordListener.onRecordFinish(file, recordDuration);
        }
        ULog.i(TAG, "record finish: path = " + file + ", duration = " + recordDuration + "ms");
    }

    @Override
    public void onClipChanged(long duration, int count) {
        if (recordListener != null) {
            recordListener.onClipChanged(duration, count);
        }
    }

    /************************* UVideoFrameListener *************************/

    @Override
    public void onSurfaceCreated() {
        if (videoFrameListener != null) {
            videoFrameListener.onSurfaceCreated();
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        // A zero width or height is ignored completely and is not forwarded.
        if (width == 0 || height == 0) {
            return;
        }

        if (renderManager != null) {
            // Only the CENTER_INSIDE scale type causes a rescale to the new surface size, using
            // the fixed scale-type code.
            if (textureView.getScaleType() == FitViewHelper.ScaleType.CENTER_INSIDE) {
                resolveScale(width, height, 1003);
            }
        }

        if (videoFrameListener != null) {
            videoFrameListener.onSurfaceChanged(width, height);
        }
    }

    @Override
    public void onSurfaceDestroyed() {
        ULog.i(TAG, "onSurfaceDestroyed");
        if (videoFrameListener != null) {
            videoFrameListener.onSurfaceDestroyed();
        }

        // The user listener is told first, and then extraProcessor is released.
        extraProcessor.release();
    }

    @Override
    public int onDrawFrame(int texID, int inWidth, int inHeight) {
        if (videoFrameListener != null) {
            // The listener may return a different texture; the returned texture is what
            // extraProcessor receives.
            texID = videoFrameListener.onDrawFrame(texID, inWidth, inHeight);
        }

        // The processor takes its size from the first frame that arrives while it is not ready.
        if (!extraProcessor.isReady()) {
            extraProcessor.setSize(inWidth, inHeight);
        }
        return extraProcessor.process(texID);
    }
    /**************************************************************************************/


    /************************* UAudioFrameListener *************************/

    @Override
    public void onAudioRecordFailed(int code) {
        if (audioFrameListener != null) {
            audioFrameListener.onAudioRecordFailed(code);
        }
    }

    @Override
    public void onAudioFrameAvailable(ByteBuffer buffer, int size, long ptsUs) {
        if (audioFrameListener != null) {
            // The listener receives the mic frame before mix runs; mix is given the same buffer as
            // both source and target.
            audioFrameListener.onAudioFrameAvailable(buffer, size, ptsUs);
        }

        if (audioMixer != null) {
            audioMixer.mix(buffer, buffer, size);
        }
    }

    /**************************************************************************************/
}
