/*
 * Drives camera recording: opens a Camera, sets orientation, preview size, flash and focus, and
 * connects it to the render pipeline that the BaseRecordManager encoder records. startPreview and
 * switchCamera release any current camera and then open the chosen one. openCamera reuses the
 * existing CameraInput when its surface is ready, otherwise it builds a new pipeline through the
 * overridable createRenderManager. Flash, zoom and tap-to-focus act on the open camera's
 * parameters, focus results go to an optional listener, and releaseCamera frees the camera along
 * with the focus controller bound to it.
 */
package video.movieous.shortvideo.record;

import android.content.res.Configuration;
import android.hardware.Camera;

import java.util.List;

import video.movieous.engine.Filter;
import video.movieous.engine.UCameraFocusListener;
import video.movieous.engine.base.utils.BaseUtils;
import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.camera.CameraInput;
import video.movieous.engine.camera.util.CameraFocusController;
import video.movieous.engine.camera.util.CameraUtil;
import video.movieous.engine.view.UTextureView;
import video.movieous.shortvideo.control.BaseRecordManager;

public class VideoRecorder extends BaseRecordManager implements UCameraFocusListener {
    protected Camera camera;

    private CameraFocusController focusController;
    private UCameraFocusListener focusListener;
    private CameraInput cameraInput;
    /**
     * Used directly as the camera id passed to Camera.open; switchCamera steps it through the ids.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;

    @Override
    public void init(UTextureView textureView) {
        // Set before super.init, so the base class already sees this tag during init.
        TAG = "VideoRecordManager";
        super.init(textureView);
    }

    @Override
    public void startPreview() {
        super.startPreview();
        // Releasing first means a repeated startPreview never tries to open a device this object
        // still holds.
        releaseCamera();
        openCamera(cameraId);
    }

    @Override
    public void stopPreview(boolean clearFrame) {
        // Every stop releases the camera. With clearFrame it also clears the last frame and asks
        // the view to redraw.
        super.stopPreview(clearFrame);
        releaseCamera();
        if (!clearFrame) {
            return;
        }
        if (renderManager != null) {
            renderManager.clearFrame();
        }
        if (textureView != null) {
            textureView.requestRender();
        }
    }

    @Override
    public boolean startRecording() {
        startAudioPlay();
        return super.startRecording();
    }

    @Override
    public void stopRecording() {
        stopAudioPlay();
        super.stopRecording();
    }

    @Override
    public void release() {
        ULog.i(TAG, "release");
        // Cleared so that a later openCamera builds a fresh pipeline instead of attaching to this
        // one's input.
        cameraInput = null;
        super.release();
        releaseCamera();
    }

    @Override
    public boolean isPlaying() {
        return true;
    }

    public void setFocusListener(UCameraFocusListener listener) {
        focusListener = listener;
    }

    public void switchCamera() {
        ULog.i(TAG, "switchCamera");
        // Wraps around the device count; with two cameras the id goes 1, 0, 1.
        cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
        releaseCamera();
        openCamera(cameraId);
    }

    public void focusAt(float x, float y) {
        // Created lazily for the current camera and view size; releaseCamera clears it, so the
        // next focus builds one for the new camera.
        if (focusController == null) {
            focusController = new CameraFocusController(camera, this);
            focusController.setViewSize(textureView.getPreviewWidth(), textureView.getPreviewHeight());
        }
        focusController.focusAt(x, y);
    }

    public boolean isTorchSupported() {
        if (camera == null) {
            ULog.e(TAG, "Error: camera is null");
            return false;
        }
        Camera.Parameters params = camera.getParameters();
        // getSupportedFlashModes can return null on a device without flash, hence the null check
        // before contains.
        return params != null && params.getSupportedFlashModes() != null &&
                params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    /**
     * Returns false whenever torch is unsupported, even for another mode; a mode already active
     * returns true without touching the parameters.
     */
    public boolean setFlashMode(String flash) {
        if (!isTorchSupported()) {
            return false;
        }
        ULog.i(TAG, "setCameraFlashMode: " + flash);
        Camera.Parameters params = camera.getParameters();
        List<String> flashModes = params.getSupportedFlashModes();
        String currentFlashMode = params.getFlashMode();
        if (!currentFlashMode.equals(flash)) {
            if (!flashModes.contains(flash)) {
                ULog.e(TAG, "setCameraFlashMode: flash mode is not supported");
                return false;
            }
            params.setFlashMode(flash);
            camera.setParameters(params);
        }
        return true;
    }

    public boolean isZoomSupported() {
        if (camera != null) {
            return camera.getParameters().isZoomSupported();
        }
        return false;
    }

    /**
     * @param zoomPercentage 相机的缩放级别 0~100
     */
    public void setZoom(int zoomPercentage) {
        if (camera == null) {
            ULog.e(TAG, "setCameraZoom error, mCamera is null");
            return;
        }

        Camera.Parameters params = camera.getParameters();
        // For example 50 with a maximum zoom of 60 sets zoom 30.
        int targetZoom = toZoomValue(zoomPercentage, params.getMaxZoom());
        params.setZoom(targetZoom);
        camera.setParameters(params);
    }

    /**
     * Clamps to 0..100, then scales and truncates: 150 with max 99 gives 99, and 33 with max 10
     * gives 3.3, so 3.
     */
    private int toZoomValue(int zoomPercentage, int androidMaxZoomValue) {
        if (zoomPercentage < 0) {
            zoomPercentage = 0;
        } else if (zoomPercentage > 100) {
            zoomPercentage = 100;
        }
        return (int) (1.0f * zoomPercentage * androidMaxZoomValue / 100);
    }


    /**
     * Builds a new render pipeline from the camera's current preview size, with the output buffer,
     * effects and the recorder attached. Subclasses override this to add more inputs.
     */
    protected void createRenderManager() {
        // Needs an open camera; uses the preview size chosen in setupCameraParameters.
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        renderManager = Filter.create(camera, previewSize)
                .setOutput(getOutputPath(), true, true)
                .setTextureView(textureView)
                .setVideoFrameListener(this);
        // Kept so that later camera opens can be attached to this input without rebuilding the
        // pipeline.
        cameraInput = (CameraInput) renderManager.getInput();
        renderManager.getFrameOutput().setBuffer(outputBuffer);
        applyEffect();
        findRecorder();
    }

    private void setupCameraParameters() {
        Camera.Parameters params = camera.getParameters();

        // Orientation comes from the app's current configuration, not the device sensor.
        String orientation = BaseUtils.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                "landscape" : "portrait";
        if ("portrait".equals(orientation)) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            params.set("orientation", "portrait");

            int degree;
            // For the front camera the display turns by (360 - sensor orientation) % 360, so a
            // sensor at 270 gives 90; the back camera uses the sensor value as is.
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                params.set("rotation", 270);
                degree = (360 - cameraInfo.orientation) % 360;
            } else {
                params.set("rotation", 90);
                degree = cameraInfo.orientation;
            }
            camera.setDisplayOrientation(degree);
            textureView.setRotate90Degrees(0);

            ULog.i(TAG, "Camera: setDisplayOrientation: portrait");

        } else {
            params.set("orientation", "landscape");
            camera.setDisplayOrientation(0);
            textureView.setRotate90Degrees(1);

            ULog.i(TAG, "Camera: setDisplayOrientation: landscape");
        }

        // Sizes are filtered against the encode size and sorted. The fallback is the middle entry,
        // and the loop takes the first size whose area is at least the configured video area; for
        // 720x1280 a 1280x720 size qualifies, since both are 921600.
        List<Camera.Size> previewSizes = CameraUtil.filterSizes(
                params.getSupportedPreviewSizes(), getEncodeWidth(), getEncodeHeight());
        previewSizes = CameraUtil.sortBySize(previewSizes);
        // With no candidates the camera keeps its default preview size.
        if (previewSizes != null && !previewSizes.isEmpty()) {
            Camera.Size previewSize = previewSizes.get(previewSizes.size() / 2);
            for (int i = 0; i < previewSizes.size(); i++) {
                Camera.Size size = previewSizes.get(i);
                if (size.width * size.height >= config.getVideoWidth() * config.getVideoHeight()) {
                    previewSize = size;
                    break;
                }
            }
            params.setPreviewSize(previewSize.width, previewSize.height);
            ULog.i(TAG, "set camera preview size: " + previewSize.width + "x" + previewSize.height);
        }

        List<String> flashModes = params.getSupportedFlashModes();
        if (flashModes != null) {
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            }
        }

        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
        }

        // All changes above take effect together in this single call.
        camera.setParameters(params);
    }

    private void openCamera(int cameraId) {
        ULog.i(TAG, "openCamera: id = " + cameraId + "+");
        camera = Camera.open(cameraId);
        setupCameraParameters();

        // Reusing the input when its surface is ready, as after switchCamera, keeps the pipeline
        // and only swaps the camera.
        if (cameraInput != null && cameraInput.isSurfaceReady()) {
            cameraInput.setCamera(camera);
        } else {
            createRenderManager();
        }
        // The record listener is set again on every open, including reopens.
        encoder.setRecordListener(this);
        ULog.i(TAG, "openCamera - ");
    }

    private void releaseCamera() {
        ULog.i(TAG, "releaseCamera + ");
        if (camera != null) {
            // Preview is stopped before release. The focus controller is dropped because it holds
            // the released camera.
            camera.stopPreview();
            camera.release();
            camera = null;
            focusController = null;
        }
        ULog.i(TAG, "releaseCamera - ");
    }

    @Override
    public int getCurrentTimeMs() {
        return 0;
    }

    @Override
    public void onManualFocusStart(boolean success) {
        // Focus results are forwarded only when a listener has been set.
        if (focusListener != null) {
            focusListener.onManualFocusStart(success);
        }
    }

    @Override
    public void onManualFocusStop(boolean success) {
        if (focusListener != null) {
            focusListener.onManualFocusStop(success);
        }
    }
}
