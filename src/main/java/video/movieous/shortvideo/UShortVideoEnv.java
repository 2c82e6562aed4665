/*
 * Keeps one process-wide initialized flag. init sets it once and prepares the utilities, logging
 * and SDK setup. The other wrappers call checkInitialized to fail fast with IllegalStateException
 * until init has run.
 */
package video.movieous.shortvideo;

import android.content.Context;

import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.base.utils.BaseUtils;
import video.movieous.shortvideo.control.SdkInitializer;

/**
 * 初始化类，所有操作之前都要先调用初始化方法
 */
public class UShortVideoEnv {
  /**
   * Static; it becomes true before the setup steps run, and any later init call only logs a
   * warning.
   */
  private static boolean initialized = false;

  /**
   * SDK初始化
   *
   * @param context
   * @param key     授权用的key
   */
  public static void init(Context context, String key) {
    // A null context or key returns silently and leaves the flag false, so checkInitialized keeps
    // throwing.
    if (context == null || key == null) {
      return;
    }
    if (initialized) {
      ULog.w("UShortVideoEnv", "ignore since had been initialized!");
      return;
    }
    initialized = true;
    // The application context is passed on instead of the caller's context.
    Context appContext = context.getApplicationContext();
    BaseUtils.init(appContext);
    ULog.getInstance().setLogPath("/sdcard/movieous/log/").setOpen(true).setSave(true).initialize();
    SdkInitializer.init(appContext, key);
    ULog.i("UShortVideoEnv", "SDK init: MovieousShortVideo-2.1.2");
  }

  /**
   * 设置log等级
   *
   * @param level
   * @see ULog
   */
  public static void setLogLevel(int level) {
    ULog.getInstance().setLevel(level);
  }

  public static void checkInitialized() {
    if (!initialized) {
      throw new IllegalStateException("You must initialize UShortVideoEnv by UShortVideoEnv#init first!");
    }
  }
}
