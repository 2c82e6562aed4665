/*
 * Static helpers for choosing camera preview sizes and checking supported-mode lists. filterSizes
 * narrows the caller's list in place to the 16:9 or 4:3 family nearest the given dimensions, then
 * to sizes with the requested height. sortBySize orders a list by pixel area.
 */
package video.movieous.engine.camera.util;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import video.movieous.engine.base.utils.ULog;

public class CameraUtil {

  private static int compareSizeByArea(Camera.Size a, Camera.Size b) {
    return a.width * a.height - b.width * b.height;
  }

  /**
   * Sorts the caller's list in place, smallest area first, and returns that same list.
   */
  public static List<Camera.Size> sortBySize(List<Camera.Size> supportSize) {
    Collections.sort(supportSize,
        (lhs, rhs) -> compareSizeByArea(lhs, rhs));
    return supportSize;
  }

  public static List<Camera.Size> filterSizes(List<Camera.Size> list, int width, int height) {
    if (list == null) {
      return null;
    }

    double targetRatio;
    // Orientation-independent ratio: 1080x1920 gives 1.778 and picks 16:9, 480x640 gives 1.333 and
    // picks 4:3; a tie picks 16:9.
    double ratio = width > height ? width / (double) height : height / (double) width;
    if (Math.abs(ratio - (16.0f / 9.0f)) > Math.abs(ratio - (4.0f / 3.0f))) {
      targetRatio = 4.0f / 3.0f;
    } else {
      targetRatio = 16.0f / 9.0f;
    }
    Iterator<Camera.Size> iterator = list.iterator();
    while (iterator.hasNext()) {
      Camera.Size s = iterator.next();
      ULog.d("CameraUtil", "size.width:" + s.width + ",size.height:" + s.height);
      // Sizes whose ratio is more than 0.1 from the target are removed from the caller's list
      // itself.
      if (Math.abs((double) s.width / s.height - targetRatio) > 0.1) {
        iterator.remove();
      }
    }

    List<Camera.Size> otherHeights = new ArrayList<>();
    iterator = list.iterator();
    while (iterator.hasNext()) {
      Camera.Size s = iterator.next();
      if (s.height != height) {
        otherHeights.add(s);
        iterator.remove();
      }
    }
    for (Camera.Size s : list) {
      ULog.i("CameraUtil", "after filter size.w:" + s.width + ", size.h:" + s.height);
    }
    // If no size has exactly the requested height, the ratio-matching sizes of other heights are
    // returned instead; either result can be empty.
    return list.isEmpty() ? otherHeights : list;
  }

  public static boolean contains(String string, List<String> strings) {
    // A null list counts as not containing the string; matching uses equals.
    return strings != null && strings.indexOf(string) >= 0;
  }
}
