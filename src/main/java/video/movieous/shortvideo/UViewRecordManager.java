/*
 * Forwards each call to one PreviewRecorder made in the constructor, and chainable setters return
 * this. Before recording, init checks the shared environment and binds the render view,
 * setRecordFile gives the output path, and setRecordView picks the layout to capture. Each
 * start/stop pair records a clip, and combineClip merges the recorder's current clip list into one
 * file. There is no camera, flash or preview control here, so startRecord and captureVideoFrame
 * pass straight through.
 */
package video.movieous.shortvideo;

import video.movieous.engine.UAVOptions;
import video.movieous.engine.UAudioFrameListener;
import video.movieous.engine.UBitmapOutputCallback;
import video.movieous.engine.URecordListener;
import video.movieous.engine.UVideoFrameListener;
import video.movieous.engine.UVideoSaveListener;
import video.movieous.engine.view.ULinearLayout;
import video.movieous.engine.view.URelativeLayout;
import video.movieous.engine.view.UTextureView;
import video.movieous.shortvideo.record.preview.PreviewRecorder;

/**
 * Facade over PreviewRecorder that records a bound view into a file rather than the camera,
 * with clip, music and capture calls that mirror UVideoRecordManager.
 */
public class UViewRecordManager {
    /**
     * The single recorder that every method below delegates to; it is never replaced.
     */
    private PreviewRecorder mViewRecordManager;

    public UViewRecordManager() {
        mViewRecordManager = new PreviewRecorder();
    }

    /**
     * UShortVideoEnv.checkInitialized runs before the render view reaches the recorder.
     */
    public UViewRecordManager init(UTextureView renderView) {
        UShortVideoEnv.checkInitialized();
        mViewRecordManager.init(renderView);
        return this;
    }

    /**
     * The path goes to setOutputPath unchanged.
     */
    public void setRecordFile(String recordFile) {
        mViewRecordManager.setOutputPath(recordFile);
    }

    /**
     * There are two overloads, for ULinearLayout and URelativeLayout, and both go to the same
     * bindView call.
     */
    public void setRecordView(ULinearLayout linearLayout) {
        mViewRecordManager.bindView(linearLayout);
    }

    public void setRecordView(URelativeLayout relativeLayout) {
        mViewRecordManager.bindView(relativeLayout);
    }

    public UViewRecordManager setAVOptions(UAVOptions options) {
        mViewRecordManager.setOptions(options);
        return this;
    }

    public UViewRecordManager setVideoFrameListener(UVideoFrameListener videoFrameListener) {
        // The second argument is fixed to false, as in the camera manager.
        mViewRecordManager.setVideoFrameListener(videoFrameListener, false);
        return this;
    }

    public UViewRecordManager setAudioFrameListener(UAudioFrameListener audioFrameListener) {
        mViewRecordManager.setAudioFrameListener(audioFrameListener);
        return this;
    }

    public UViewRecordManager setRecordListener(URecordListener recordListener) {
        mViewRecordManager.setRecordListener(recordListener);
        return this;
    }

    public void release() {
        mViewRecordManager.release();
    }

    public boolean isRecording() {
        return mViewRecordManager.isRecording();
    }

    /**
     * Returns startRecording's result directly, with no torch step or delay before it.
     */
    public boolean startRecord() {
        return mViewRecordManager.startRecording();
    }

    public void stopRecord() {
        mViewRecordManager.stopRecording();
    }

    public void combineClip(final String outputPath, final UVideoSaveListener saveListener) {
        // Merges all clips currently held by the recorder into outputPath and reports the outcome
        // through saveListener.
        mViewRecordManager.saveVideo(mViewRecordManager.getClipPathList(), outputPath, saveListener);
    }

    public void removeLastClip() {
        mViewRecordManager.removeLastClip();
    }

    public void removeAllClips() {
        mViewRecordManager.removeAllClips();
    }

    public void captureVideoFrame(final UBitmapOutputCallback bitmapOutputCallback) {
        // Defaults hasFilter to true.
        captureVideoFrame(bitmapOutputCallback, true);
    }

    public void captureVideoFrame(final UBitmapOutputCallback bitmapOutputCallback, boolean hasFilter) {
        // The callback is handed on as given, with no null check here, unlike the camera version.
        mViewRecordManager.captureFrame(bitmapOutputCallback, hasFilter);
    }

    public void setMusicFile(String musicPath) {
        mViewRecordManager.setBackgroundMusic(musicPath);
    }

    public void setOriginVolume(float originVolume) {
        mViewRecordManager.setMicVolume(originVolume);
    }

    public void setMusicVolume(float musicVolume) {
        mViewRecordManager.setMusicVolume(musicVolume);
    }

    public void setMusicPositionMs(int musicTS) {
        // musicTS is forwarded to setMusicOffset as given.
        mViewRecordManager.setMusicOffset(musicTS);
    }

    public int getClipCount() {
        return mViewRecordManager.getClipCount();
    }

    public int getClipsDurationMs() {
        // The total duration comes from the recorder's getTotalDurationMs.
        return mViewRecordManager.getTotalDurationMs();
    }
}
