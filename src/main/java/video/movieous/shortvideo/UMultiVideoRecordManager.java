/*
 * Reuses UVideoRecordManager, but the constructor swaps its recorder field for a
 * MultiVideoRecorder. The added setters cast that field back to pass on a video source URI, a
 * layout side with a ratio, and a scale type.
 */
package video.movieous.shortvideo;

import android.net.Uri;

import video.movieous.shortvideo.record.MultiVideoRecorder;

public class UMultiVideoRecordManager extends UVideoRecordManager {

  public UMultiVideoRecordManager() {
    mVideoRecordManager = new MultiVideoRecorder();
  }

  /**
   * The string goes through Uri.parse, so a plain file path becomes a URI with no scheme.
   */
  public UMultiVideoRecordManager setVideoFile(String path) {
    ((MultiVideoRecorder) mVideoRecordManager).setUriSource(Uri.parse(path));
    return this;
  }

  public UMultiVideoRecordManager setVideoLayout(VideoLayout videoLayout, float ratio) {
    ((MultiVideoRecorder) mVideoRecordManager).setVideoLayout(videoLayout, ratio);
    return this;
  }

  /**
   * The value is the layout's scale mode, passed to the recorder's setScaleType.
   */
  public UMultiVideoRecordManager setScaleType(int value) {
    ((MultiVideoRecorder) mVideoRecordManager).setScaleType(value);
    return this;
  }

  /**
   * Values passed with a ratio to the recorder's setVideoLayout.
   */
  public enum VideoLayout {
    TOP, BOTTOM, LEFT, RIGHT
  }
}
