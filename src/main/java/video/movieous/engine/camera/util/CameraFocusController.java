/*
 * Tap-to-focus for a legacy Camera. The constructor reads the camera's capabilities once and saves
 * its current focus mode as the default. focusAt turns a view point into focus and metering areas
 * in the driver's coordinate space, applies them with auto mode and starts autoFocus. onAutoFocus
 * reports the outcome, and reset clears the areas and restores the default mode. setViewSize must
 * be called before focusAt, since area size and mapping depend on the view's dimensions.
 */
package video.movieous.engine.camera.util;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.UCameraFocusListener;
import video.movieous.engine.base.utils.ULog;

public class CameraFocusController implements Camera.AutoFocusCallback, Camera.AutoFocusMoveCallback {

  private static final String TAG = CameraFocusController.class.getSimpleName();
  private Camera camera;
  private UCameraFocusListener listener;

  private boolean focusSupported = false;
  private boolean meteringSupported = false;
  private FocusState state = FocusState.IDLE;
  private int viewWidth = 0;
  private int viewHeight = 0;
  private String defaultFocusMode;
  private List<Camera.Area> focusAreas;
  private List<Camera.Area> meteringAreas;

  public CameraFocusController(Camera camera, UCameraFocusListener listener) {
    this.camera = camera;
    this.listener = listener;
    readCameraCapabilities();
  }

  public void setViewSize(int width, int height) {
    viewWidth = width;
    viewHeight = height;
  }

  /**
   * x and y are view pixels. When focus is unsupported the listener gets onManualFocusStart(false)
   * and nothing else happens.
   */
  public void focusAt(float x, float y) {
    if (!focusSupported) {
      ULog.w(TAG, "focus not supported on this camera.");
      UCameraFocusListener listener = this.listener;
      if (listener != null) {
        listener.onManualFocusStart(false);
      }
      return;
    }
    if (camera == null) {
      return;
    }

    // A run still in progress is cancelled first, which nulls the areas and reports
    // onManualFocusStop(true) to the listener.
    if (focusAreas != null && state != FocusState.IDLE) {
      cancelFocus();
    }
    camera.cancelAutoFocus();
    Rect focusRect = computeFocusRect(x, y, 1.0f);
    Rect meteringRect = computeFocusRect(x, y, 1.5f);
    // Areas are built only while null, with weight 1 each; the metering area is 1.5 times the size
    // of the focus area.
    if (focusAreas == null) {
      focusAreas = new ArrayList<>();
      focusAreas.add(new Camera.Area(focusRect, 1));
      meteringAreas = new ArrayList<>();
      meteringAreas.add(new Camera.Area(meteringRect, 1));
    }
    applyParameters();
    // Marks a run in progress so a second tap cancels it before starting over.
    state = FocusState.FOCUSING;
    camera.autoFocus(this);
    UCameraFocusListener listener = this.listener;
    if (listener != null) {
      listener.onManualFocusStart(true);
    }
  }

  private void cancelFocus() {
    if (camera == null) {
      return;
    }
    state = FocusState.IDLE;
    camera.cancelAutoFocus();
    reset();
    UCameraFocusListener listener = this.listener;
    if (listener != null) {
      listener.onManualFocusStop(true);
    }
  }

  /**
   * With the areas null, applyParameters clears them in the driver and chooseFocusMode falls back
   * to the default mode.
   */
  private void reset() {
    focusAreas = null;
    meteringAreas = null;
    state = FocusState.IDLE;
    applyParameters();
  }

  /**
   * Areas are set only where the camera reported support. A rejected setParameters is logged, not
   * thrown, so focusing still proceeds.
   */
  private void applyParameters() {
    Camera.Parameters params = camera.getParameters();
    if (params == null) {
      ULog.e(TAG, "camera params can not be null!");
      return;
    }
    if (focusSupported) {
      params.setFocusAreas(focusAreas);
    }
    if (meteringSupported) {
      params.setMeteringAreas(meteringAreas);
    }
    params.setFocusMode(chooseFocusMode(params));
    try {
      camera.setParameters(params);
    } catch (Exception e) {
      ULog.e(TAG, Log.getStackTraceString(e));
    }
  }

  private String chooseFocusMode(Camera.Parameters params) {
    // Auto mode is chosen while supported areas are set, otherwise the saved default. If the
    // camera does not list that mode, auto is tried, then the current mode.
    String focusMode = focusSupported && focusAreas != null ? Camera.Parameters.FOCUS_MODE_AUTO : defaultFocusMode;
    if (!CameraUtil.contains(focusMode, params.getSupportedFocusModes())) {
      if (CameraUtil.contains(Camera.Parameters.FOCUS_MODE_AUTO, params.getSupportedFocusModes())) {
        focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
      } else {
        // use the camera's current mode
        focusMode = params.getFocusMode();
      }
    }
    ULog.i(TAG, "selected focus mode:" + focusMode);
    return focusMode;
  }

  private void readCameraCapabilities() {
    if (camera == null) {
      return;
    }
    Camera.Parameters params = camera.getParameters();
    if (params == null) {
      ULog.w(TAG, "camera params can not be null!");
      return;
    }
    // Both at least one focus area and auto mode are required, since focusAt drives autoFocus with
    // areas.
    focusSupported = params.getMaxNumFocusAreas() > 0 &&
        CameraUtil.contains(Camera.Parameters.FOCUS_MODE_AUTO, params.getSupportedFocusModes());
    meteringSupported = params.getMaxNumMeteringAreas() > 0;
    defaultFocusMode = params.getFocusMode();
  }

  private Rect computeFocusRect(float x, float y, float coefficient) {
    // The focus rect is a tenth of the view's width on a side, the metering rect 1.5 times that.
    int side = viewWidth / 10;
    int size = (int) (side * coefficient);
    int half = size / 2;
    // Clamping keeps the rect inside the view.
    int left = clamp(((int) x) - half, 0, viewWidth - size);
    int top = clamp(((int) y) - half, 0, viewHeight - size);
    RectF rectF = new RectF(left, top, left + size, top + size);
    Matrix matrix = new Matrix();
    // The view's pixels map to the driver's area space, -1000..1000 on both axes.
    matrix.setRectToRect(new RectF(0, 0, viewWidth, viewHeight), new RectF(-1000, -1000, 1000, 1000), Matrix.ScaleToFit.FILL);
    matrix.mapRect(rectF);
    // For a 1080x1920 view tapped at (540, 960) with coefficient 1: side 108, left 486, top 906,
    // giving (486, 906, 594, 1014), which maps to (-100, -56, 100, 56).
    return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
  }

  /**
   * max is checked first, so if max is below min the result is max.
   */
  private int clamp(int x, int min, int max) {
    if (x > max) {
      return max;
    }
    if (x < min) {
      return min;
    }
    return x;
  }

  @Override
  public void onAutoFocus(boolean success, Camera camera) {
    ULog.i(TAG, "onAutoFocus: " + success);
    state = success ? FocusState.SUCCESS : FocusState.FAIL;
    UCameraFocusListener listener = this.listener;
    if (listener != null) {
      listener.onManualFocusStop(success);
    }
    // Runs whatever the outcome, so the areas are cleared and the default mode restored after
    // every finished run.
    reset();
  }

  @Override
  public void onAutoFocusMoving(boolean start, Camera camera) {
    // Continuous-focus movement is only logged; it does not change state.
    ULog.i(TAG, "onAutoFocusMoving: " + start);
  }

  private enum FocusState {
    IDLE, FOCUSING, SUCCESS, FAIL
  }
}
