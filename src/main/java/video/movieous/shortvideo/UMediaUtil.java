package video.movieous.shortvideo;

import android.net.Uri;

import video.movieous.engine.base.callback.SingleCallback;
import video.movieous.engine.media.util.MediaUtil;

public class UMediaUtil {

  /**
   * 获取视频详细参数
   *
   * @param filePath 文件路径
   * @return 视频参数
   */
  public static MediaUtil.Metadata getMetadata(String filePath) {
    return MediaUtil.getMetadata(filePath);
  }

  /**
   * 获取单帧图片
   *
   * @param fileUri      视频uri
   * @param startTimeMs  图片起始时间(ms)
   * @param thumbWidth   图片宽
   * @param thumbHeight  图片高
   * @param singleCallback 回调
   */
  public static void getVideoThumb(Uri fileUri, long startTimeMs, int thumbWidth,
                                   int thumbHeight, SingleCallback singleCallback) {
    // A single thumbnail is a range request with count 1 and start equal to end, with keyframe
    // mode on.
    getVideoThumb(fileUri, 1, startTimeMs, startTimeMs, thumbWidth, thumbHeight, true, singleCallback);
  }

  /**
   * 获取多帧图片
   *
   * @param fileUri           视频URI
   * @param count             图片数量
   * @param startTimeMs       起始时间(ms)
   * @param endTimeMs         结束时间(ms)
   * @param requestedWidth    图片宽
   * @param requestedHeight   图片高
   * @param singleCallback 回调
   */
  public static void getVideoThumb(Uri fileUri, int count, long startTimeMs, long endTimeMs,
                                   int requestedWidth, int requestedHeight, SingleCallback singleCallback) {
    // Keyframe mode defaults to true here; use the overload with isKeyframe to turn it off.
    getVideoThumb(fileUri, count, startTimeMs, endTimeMs, requestedWidth, requestedHeight, true, singleCallback);
  }

  /**
   * 获取时间范围内的图片，支持获取关键帧，可用于视频编辑的缩略图片、帧滚动效果
   *
   * @param fileUri           视频URI
   * @param count             图片数量
   * @param startTimeMs       起始时间(ms)
   * @param endTimeMs         结束时间(ms)
   * @param requestedWidth    图片宽
   * @param requestedHeight   图片高
   * @param singleCallback 回调
   */
  public static void getVideoThumb(Uri fileUri, int count, long startTimeMs, long endTimeMs,
                                   int requestedWidth, int requestedHeight, boolean isKeyframe, SingleCallback singleCallback) {
    MediaUtil.getVideoThumbs(fileUri, count, startTimeMs, endTimeMs,
        requestedWidth, requestedHeight, isKeyframe, singleCallback);
  }

  /**
   * 优化MP4文件结构，用于视频资源在线边下边播处理
   *
   * @param inputFile  要优化的视频路径
   * @param outputFile 输出的视频路径
   * @return 0 成功；非0 失败
   */
  public static int fastStartMp4(String inputFile, String outputFile) {
    // Returns 0 on success; any other value means failure, so callers must check the result.
    return MediaUtil.fastStartMp4(inputFile, outputFile);
  }
}
