/*
 * Forwards screen-recording calls to one ScreenRecordManager it owns. init passes the activity,
 * output path and options to prepare. The listener set here goes to the same instance. The host
 * activity's onActivityResult must be routed through this class so the wrapped manager can handle
 * the answer to requestScreenRecord.
 */
package video.movieous.shortvideo;

import android.app.Activity;
import android.content.Intent;

import video.movieous.engine.UAVOptions;
import video.movieous.engine.URecordListener;
import video.movieous.shortvideo.record.screen.ScreenRecordManager;

/**
 * 屏幕录制管理类
 */
public final class UScreenRecordManager {
  private ScreenRecordManager mScreenRecordManager = new ScreenRecordManager();

  public void init(Activity activity, String path, UAVOptions options) {
    mScreenRecordManager.prepare(activity, path, options);
  }

  public void setRecordStateListener(URecordListener listener) {
    mScreenRecordManager.setRecordListener(listener);
  }

  public void requestScreenRecord() {
    mScreenRecordManager.requestScreenRecord();
  }

  /**
   * Returns the boolean from handleActivityResult, so the caller can tell whether the result was
   * handled here.
   */
  public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    return mScreenRecordManager.handleActivityResult(requestCode, resultCode, data);
  }

  public void startRecord() {
    mScreenRecordManager.startRecord();
  }

  public void stopRecord() {
    mScreenRecordManager.stopRecord();
  }
}
