/*
 * Forwards each video-editing call to one VideoEditor it owns, so playback, recording, export and
 * audio settings all share that instance's state. init checks that UShortVideoEnv.init has run,
 * then binds the preview view and input file. Chainable methods return this, while the playback,
 * recording, export, capture, audio-mix and layer calls return nothing or a status. Save, merge
 * and transcode results arrive through listeners, not return values.
 */
package video.movieous.shortvideo;

import java.nio.ByteBuffer;
import java.util.List;

import video.movieous.engine.UAVOptions;
import video.movieous.engine.UAudioFrameListener;
import video.movieous.engine.UAudioMixClip;
import video.movieous.engine.UBitmapOutputCallback;
import video.movieous.engine.UMediaTrimTime;
import video.movieous.engine.UVideoFrameListener;
import video.movieous.engine.UVideoSaveListener;
import video.movieous.engine.video.player.IMediaPlayer;
import video.movieous.engine.view.UPaintView;
import video.movieous.engine.view.UTextView;
import video.movieous.engine.view.UTextureView;
import video.movieous.shortvideo.edit.VideoEditor;

/**
 * 视频编辑管理类
 */
public class UVideoEditManager {
    /**
     * Holds all state; combineClip reads its clip list back from here through getClipPathList.
     */
    private VideoEditor mVideoEditManager = new VideoEditor();

    /**
     * 设置输入媒体资源、渲染容器
     *
     * @param previewView
     * @param inputFilePath
     * @return
     */
    public UVideoEditManager init(UTextureView previewView, String inputFilePath) {
        // Throws IllegalStateException before the editor is touched if UShortVideoEnv.init has not
        // run.
        UShortVideoEnv.checkInitialized();
        // Binds the view and the input path together in one setSource call.
        mVideoEditManager.setSource(previewView, inputFilePath);
        return this;
    }

    /**
     * 设置自定义播放器
     *
     * @param mediaPlayer
     * @return
     */
    public UVideoEditManager setMediaPlayer(IMediaPlayer mediaPlayer) {
        mVideoEditManager.setMediaPlayer(mediaPlayer);
        return this;
    }

    /**
     * 设置是否开启音视频录制
     *
     * @param videoEnabled
     * @param audioEnabled
     * @return
     */
    public UVideoEditManager setRecordEnabled(boolean videoEnabled, boolean audioEnabled) {
        // Both flags pass straight through; startRecord and stopRecord later act on the same
        // editor.
        mVideoEditManager.setRecordEnabled(videoEnabled, audioEnabled);
        return this;
    }

    /**
     * 设置编码参数
     *
     * @param options
     * @return
     */
    public UVideoEditManager setAVOptions(UAVOptions options) {
        mVideoEditManager.setOptions(options);
        return this;
    }

    /**
     * 开启SDK内置美颜滤镜
     *
     * @param beautyLevel
     */
    public void setBuiltinBeautyFilter(float beautyLevel) {
        // The level goes to setEffectLevel, and removeBuiltinBeatyFilter undoes it through
        // removeEffect.
        mVideoEditManager.setEffectLevel(beautyLevel);
    }

    public void removeBuiltinBeatyFilter() {
        mVideoEditManager.removeEffect();
    }

    /**
     * 设置编辑背景色
     *
     * @param color
     * @return
     */
    public UVideoEditManager setBackgroundColor(int color) {
        mVideoEditManager.setBackgroundColor(color);
        return this;
    }

    /**
     * 设置视频保存监听器
     *
     * @param saveListener
     * @return
     */
    public UVideoEditManager setVideoSaveListener(UVideoSaveListener saveListener) {
        mVideoEditManager.setSaveListener(saveListener);
        return this;
    }

    /**
     * 设置视频帧监听器，回调帧数据
     *
     * @param videoFrameListener
     * @return
     */
    public UVideoEditManager setVideoFrameListener(UVideoFrameListener videoFrameListener) {
        // The second argument is fixed to false, as in UImageEditManager's wrapper.
        mVideoEditManager.setVideoFrameListener(videoFrameListener, false);
        return this;
    }

    /**
     * 设置音频帧监听器，回调帧数据
     *
     * @param audioFrameListener
     * @return
     */
    public UVideoEditManager setAudioFrameListener(UAudioFrameListener audioFrameListener) {
        mVideoEditManager.setAudioFrameListener(audioFrameListener);
        return this;
    }

    /**
     * 添加一个贴纸效果到编辑器中
     *
     * @param sticker 贴纸效果
     * @return
     */
    public UVideoEditManager addSticker(USticker sticker) {
        mVideoEditManager.addSticker(sticker);
        return this;
    }

    /**
     * 移除已经添加的贴纸效果
     *
     * @param sticker
     */
    public void removeSticker(USticker sticker) {
        mVideoEditManager.removeSticker(sticker);
    }

    /**
     * 是否循环播放
     *
     * @param loop
     */
    public UVideoEditManager setLoop(boolean loop) {
        mVideoEditManager.setLoop(loop);
        return this;
    }

    /**
     * 开始播放当前编辑后的效果（播放输入资源+添加的编辑效果[贴纸、水印、画笔]）
     */
    public void start() {
        mVideoEditManager.start();
    }

    /**
     * 停止播放当前的编辑效果
     */
    public void stop() {
        mVideoEditManager.stop();
    }

    /**
     * 继续播放编辑后的资源
     */
    public void resume() {
        mVideoEditManager.resume();
    }

    /**
     * 暂停播放编辑后的资源
     */
    public void pause() {
        mVideoEditManager.pause();
    }

    /**
     * 结束播放和录制，回收所有资源
     */
    public void release() {
        mVideoEditManager.release();
    }

    /**
     * 拖动到指定进度位置播放编辑后的效果
     *
     * @param timestampMs
     */
    public void seekTo(int timestampMs) {
        mVideoEditManager.seekTo(timestampMs);
    }

    /**
     * 当前是否正在被播放
     *
     * @return
     */
    public boolean isPlaying() {
        return mVideoEditManager.isPlaying();
    }

    /**
     * 当前是否正在录制
     *
     * @return
     */
    public boolean isRecording() {
        return mVideoEditManager.isRecording();
    }

    /**
     * 开始录制
     *
     * @return
     */
    public boolean startRecord() {
        // Returns the editor's result from startRecording, so the caller can see whether recording
        // began.
        return mVideoEditManager.startRecording();
    }

    /**
     * 停止录制
     */
    public void stopRecord() {
        mVideoEditManager.stopRecording();
    }

    /**
     * 将已录制的片段拼接成一个文件
     *
     * @param output
     * @param onSaveListener
     */
    public void combineClip(String output, UVideoSaveListener onSaveListener) {
        // Joins the editor's own clip list into output, and the listener is passed on for the
        // result.
        mVideoEditManager.saveVideo(mVideoEditManager.getClipPathList(), output, onSaveListener);
    }

    /**
     * 合并拼接多段视频
     *
     * @param videoList      视频文件
     * @param dstFile        目标文件
     * @param saveListener   回调
     * @param smoothTransfer 是否转码
     */
    public void mergeVideo(List<String> videoList, String dstFile, boolean smoothTransfer,
                           UVideoSaveListener saveListener) {
        // Takes an explicit file list, unlike combineClip, which uses the clip list the editor
        // keeps.
        mVideoEditManager.exportVideos(videoList, dstFile, smoothTransfer, saveListener);
    }

    /**
     * 获取输入视频的当前进度
     *
     * @return
     */
    public int getCurrentPosition() {
        // Position of the input video in ms, as reported by getCurrentTimeMs.
        return mVideoEditManager.getCurrentTimeMs();
    }

    /**
     * 视频转码
     *
     * @param path           视频路径
     * @param dstPath        目标文件路径
     * @param trimTime       裁剪时间
     * @param saveListener   回调
     */
    public UVideoEditManager transcode(String path, String dstPath, UMediaTrimTime trimTime,
                                          UVideoSaveListener saveListener) {
        // The fourth argument is always null here, and the method returns this even though the
        // work is reported through saveListener.
        mVideoEditManager.transcode(path, dstPath, trimTime, null, saveListener);
        return this;
    }

    /**
     * 将编辑效果同输入视频合成新的编辑视频并导出到指定文件
     *
     * @param output
     */
    public void save(String output) {
        // A null frame listener means frames are not reported.
        mVideoEditManager.exportVideo(output, null);
    }

    /**
     * Same export as save(output), but the given frame listener replaces the null one.
     */
    public void save(String output, UVideoFrameListener videoFrameListener) {
        mVideoEditManager.exportVideo(output, videoFrameListener);
    }

    /**
     * 取消当前的合成操作
     */
    public void cancelSave() {
        // Forwards to cancelTranscode on the shared editor.
        mVideoEditManager.cancelTranscode();
    }

    /**
     * 捕获当前视频画面，能够获取到视频资源+编辑效果
     *
     * @param callback
     */
    public void captureVideoFrame(UBitmapOutputCallback callback) {
        // Defaults withEffects to true, so the capture includes the added editing effects.
        captureVideoFrame(callback, true);
    }

    /**
     * 捕获当前视频画面，withEffects决定了是否带上编辑效果
     *
     * @param callback
     * @param withEffects
     */
    public void captureVideoFrame(UBitmapOutputCallback callback, boolean withEffects) {
        // With withEffects false, only the video image is captured, without stickers or layers.
        mVideoEditManager.captureFrame(callback, withEffects);
    }

    /**
     * 设置背景音乐
     *
     * @param filePath
     * @return
     */
    public UVideoEditManager setMusicFile(String filePath) {
        // Only the path is stored here; setVolume, setMusicVolume and setMusicPositionMs adjust
        // how it is mixed.
        mVideoEditManager.setBackgroundMusic(filePath);
        return this;
    }

    /**
     * 设置原声和音乐的混合比例
     *
     * @param mic
     * @param music
     */
    public void setVolume(float mic, float music) {
        // Sets both levels in one call, while setOriginVolume and setMusicVolume each change only
        // one of them.
        mVideoEditManager.setMixVolumes(mic, music);
    }

    /**
     * 设置原声的音量
     *
     * @param mic
     */
    public void setOriginVolume(float mic) {
        mVideoEditManager.setMicVolume(mic);
    }

    /**
     * 设置音乐的音量
     *
     * @param music
     */
    public void setMusicVolume(float music) {
        mVideoEditManager.setMusicVolume(music);
    }

    /**
     * 设置音乐播放的起始位置
     *
     * @param offsetMs
     */
    public void setMusicPositionMs(int offsetMs) {
        // Offset in ms into the music file, so 5000 starts the music 5 s in.
        mVideoEditManager.setMusicOffset(offsetMs);
    }

    /**
     * 添加一个音频混合片段
     *
     * @param track
     */
    public void addAudioClip(UAudioMixClip track) {
        // Clips added here stay until removeAudioClip or clearAudioClip takes them out.
        mVideoEditManager.addAudioClip(track);
    }

    /**
     * 移除音频混合片段
     *
     * @param track
     */
    public void removeAudioClip(UAudioMixClip track) {
        mVideoEditManager.removeAudioClip(track);
    }

    /**
     * 清空所有音频混合片段
     */
    public void clearAudioClip() {
        mVideoEditManager.clearAudioClips();
    }

    /**
     * 设置是否开启视频播放监听，并以1s的时间间隔回调当前播放的进度信息
     *
     * @param listener
     * @return
     */
    public UVideoEditManager setVideoPlayerListener(UVideoPlayListener listener) {
        // Defaults the callback interval to 1000 ms.
        return setVideoPlayerListener(listener, 1000);
    }

    /**
     * 设置是否开启视频播放监听，并以指定的时间间隔回调当前播放的进度信息
     *
     * @param listener
     * @param callbackInterval
     * @return
     */
    public UVideoEditManager setVideoPlayerListener(UVideoPlayListener listener, int callbackInterval) {
        // Listener and interval go together to setPlayListener. Every UVideoPlayListener method
        // has an empty default, so a caller overrides only the callbacks it needs.
        mVideoEditManager.setPlayListener(listener, callbackInterval);
        return this;
    }

    /**
     * 设置裁剪的时间
     *
     * @param trimTime
     * @return
     */
    public UVideoEditManager setTrimTime(UMediaTrimTime trimTime) {
        // Stores the trim range on the editor; transcode takes its own trimTime argument instead.
        mVideoEditManager.setTrimTime(trimTime);
        return this;
    }

    /**
     * 设置叠加视频及其遮罩文件
     *
     * @param overlayPath 叠加视频文件
     * @param maskPath    遮罩文件
     */
    public void setOverlayVideoFile(String overlayPath, String maskPath) {
        // The overlay video and its mask file are passed as a pair in one call.
        mVideoEditManager.setOverlayVideo(overlayPath, maskPath);
    }

    /**
     * 添加一处画笔效果
     *
     * @param layer
     */
    public void addPaintView(UPaintView layer) {
        mVideoEditManager.addPaintView(layer);
    }

    /**
     * 移除一处画笔效果
     *
     * @param layer
     */
    public void removePaintView(UPaintView layer) {
        mVideoEditManager.removePaintView(layer);
    }

    /**
     * 输出缓存，可以将渲染缓冲输出到用户指定的buffer
     *
     * @param output
     */
    public void setOutputBuffer(ByteBuffer output) {
        // The caller's buffer is handed to the editor as it is.
        mVideoEditManager.setOutputBuffer(output);
    }

    /**
     * 设置视频画面的裁剪区域
     *
     * @param x      起始点横坐标
     * @param y      起始点纵坐标
     * @param width  裁剪宽度
     * @param height 裁剪高度
     */
    public void setCropRegion(int x, int y, int width, int height) {
        // x and y are the top-left start point of a width by height region; undoCropRegion clears
        // it again.
        mVideoEditManager.setCropRegion(x, y, width, height);
    }

    /**
     * 撤销已有的裁剪区域
     */
    public void undoCropRegion() {
        mVideoEditManager.undoCropRegion();
    }

    /**
     * 添加一个文字水印效果
     *
     * @param layer
     */
    public void addTextView(UTextView layer) {
        // Text layers added here are removed with removeTextView using the same layer object.
        mVideoEditManager.addTextView(layer);
    }

    /**
     * 移除一个文字水印效果
     *
     * @param layer
     */
    public void removeTextView(UTextView layer) {
        mVideoEditManager.removeTextView(layer);
    }
}
