/*
 * Wraps one VideoRecorder, created in the constructor, and forwards every camera preview, clip
 * recording, clip merge, background music, focus, zoom and flash call to it. Setters that return
 * this can be chained before startPreview. init checks the shared environment before the render
 * view is bound. The only state kept here is mLightOnEnabled: when it is set, recording and frame
 * capture turn the torch on first, wait 100 ms, and turn it off again when recording stops or the
 * captured bitmap arrives.
 */
package video.movieous.shortvideo;

import android.hardware.Camera;

import java.nio.ByteBuffer;

import video.movieous.engine.UAVOptions;
import video.movieous.engine.UAudioFrameListener;
import video.movieous.engine.UBitmapOutputCallback;
import video.movieous.engine.UCameraFocusListener;
import video.movieous.engine.URecordListener;
import video.movieous.engine.UVideoFrameListener;
import video.movieous.engine.UVideoSaveListener;
import video.movieous.engine.view.UTextureView;
import video.movieous.shortvideo.record.VideoRecorder;

public class UVideoRecordManager {
    /**
     * When false, switchLightIfEnabled does nothing, so recording and capture never touch the flash.
     */
    private boolean mLightOnEnabled;

    /**
     * Protected, so subclasses can call the recorder directly; it is built once per manager and
     * never replaced.
     */
    protected VideoRecorder mVideoRecordManager;

    public UVideoRecordManager() {
        mVideoRecordManager = new VideoRecorder();
    }

    /**
     * UShortVideoEnv.checkInitialized runs before the view is handed to the recorder, so the
     * environment check comes first on every init.
     */
    public UVideoRecordManager init(UTextureView renderView) {
        UShortVideoEnv.checkInitialized();
        mVideoRecordManager.init(renderView);
        return this;
    }

    public UVideoRecordManager setAVOptions(UAVOptions options) {
        mVideoRecordManager.setOptions(options);
        return this;
    }

    public void setBuiltinBeautyFilter(float beautyLevel) {
        mVideoRecordManager.setEffectLevel(beautyLevel);
    }

    public void removeBuiltinBeatyFilter() {
        mVideoRecordManager.removeEffect();
    }

    public void setOutputBuffer(ByteBuffer outputBuffer) {
        mVideoRecordManager.setOutputBuffer(outputBuffer);
    }

    public UVideoRecordManager setVideoFrameListener(UVideoFrameListener videoFrameListener) {
        // The second argument is fixed to false, so callers cannot change that flag through this
        // class.
        mVideoRecordManager.setVideoFrameListener(videoFrameListener, false);
        return this;
    }

    public UVideoRecordManager setAudioFrameListener(UAudioFrameListener audioFrameListener) {
        mVideoRecordManager.setAudioFrameListener(audioFrameListener);
        return this;
    }

    public UVideoRecordManager setRecordListener(URecordListener recordListener) {
        mVideoRecordManager.setRecordListener(recordListener);
        return this;
    }

    public void startPreview() {
        mVideoRecordManager.startPreview();
    }

    public void stopPreview() {
        // The no-argument form always asks the recorder to clear the frame when preview stops.
        stopPreview(true);
    }

    public void stopPreview(boolean clearFrame) {
        mVideoRecordManager.stopPreview(clearFrame);
    }

    public void release() {
        mVideoRecordManager.release();
    }

    public boolean isRecording() {
        return mVideoRecordManager.isRecording();
    }

    /**
     * When the light is enabled, the torch is switched on and the 100 ms pause finishes before
     * startRecording is called, so recording begins after that delay.
     */
    public boolean startRecord() {
        switchLightIfEnabled(true);
        return mVideoRecordManager.startRecording();
    }

    public void stopRecord() {
        // The torch goes off before the recorder stops, and only if mLightOnEnabled is set.
        switchLightIfEnabled(false);
        mVideoRecordManager.stopRecording();
    }

    public void combineClip(final String outputPath, final UVideoSaveListener saveListener) {
        // Merges every clip the recorder currently lists into outputPath; success or failure is
        // reported through saveListener.
        mVideoRecordManager.saveVideo(mVideoRecordManager.getClipPathList(), outputPath, saveListener);
    }

    public void removeLastClip() {
        mVideoRecordManager.removeLastClip();
    }

    public void removeAllClips() {
        mVideoRecordManager.removeAllClips();
    }

    public void switchCamera() {
        mVideoRecordManager.switchCamera();
    }

    public void captureVideoFrame(final UBitmapOutputCallback bitmapOutputCallback) {
        // Defaults hasFilter to true.
        captureVideoFrame(bitmapOutputCallback, true);
    }

    public void captureVideoFrame(final UBitmapOutputCallback bitmapOutputCallback, boolean hasFilter) {
        switchLightIfEnabled(true);
        // The torch is turned off inside the callback, once the bitmap arrives, so it stays lit
        // for the whole capture; a null callback is allowed and the light is still switched off.
        mVideoRecordManager.captureFrame(bitmap -> {
            switchLightIfEnabled(false);
            if (bitmapOutputCallback != null) {
                bitmapOutputCallback.bitmapOutput(bitmap);
            }
        }, hasFilter);
    }

    public void setMusicFile(String musicPath) {
        mVideoRecordManager.setBackgroundMusic(musicPath);
    }

    public void setOriginVolume(float originVolume) {
        mVideoRecordManager.setMicVolume(originVolume);
    }

    public void setMusicVolume(float musicVolume) {
        mVideoRecordManager.setMusicVolume(musicVolume);
    }

    public void setMusicPositionMs(int musicTS) {
        mVideoRecordManager.setMusicOffset(musicTS);
    }

    public int getClipCount() {
        return mVideoRecordManager.getClipCount();
    }

    public int getClipsDurationMs() {
        return mVideoRecordManager.getTotalDurationMs();
    }

    public UVideoRecordManager setFocusListener(UCameraFocusListener cameraFocusListener) {
        mVideoRecordManager.setFocusListener(cameraFocusListener);
        return this;
    }

    public void focus(float x, float y) {
        mVideoRecordManager.focusAt(x, y);
    }

    public boolean isCameraZoomSupported() {
        return mVideoRecordManager.isZoomSupported();
    }

    public void setCameraZoom(int zoom) {
        mVideoRecordManager.setZoom(zoom);
    }

    public boolean isCameraFlashSupported() {
        return mVideoRecordManager.isTorchSupported();
    }

    /**
     * Only stores the flag and does not touch the torch now; it takes effect at the next
     * startRecord, stopRecord or capture.
     */
    public UVideoRecordManager setLightOnEnalbed(boolean enable) {
        mLightOnEnabled = enable;
        return this;
    }

    public boolean turnCameraLight(boolean lightOn) {
        // Maps true to FLASH_MODE_TORCH and false to FLASH_MODE_OFF; the boolean result comes
        // straight from setFlashMode.
        String flashMode = lightOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        return mVideoRecordManager.setFlashMode(flashMode);
    }

    public boolean setCameraFlashMode(String flashMode) {
        // Passes any Camera.Parameters flash mode string through unchanged.
        return mVideoRecordManager.setFlashMode(flashMode);
    }

    /**
     * Both the light change and the pause depend on mLightOnEnabled.
     */
    private void switchLightIfEnabled(boolean lightOn) {
        if (!mLightOnEnabled) {
            return;
        }
        turnCameraLight(lightOn);
        // The pause happens only when switching on, so turning the light off returns at once.
        if (lightOn) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
