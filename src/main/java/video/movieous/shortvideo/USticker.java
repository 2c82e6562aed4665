/*
 * Wraps one sticker render whose class follows StickerType. init picks the render class, applies
 * the stored history-position flag, then adds a sticker component of the given size. Size,
 * position, angle and time-range setters act on that render. The text, image and folder setters
 * take effect only when the render is the matching subclass. cloneSticker builds a new USticker
 * around this one's component, points and time range.
 */
package video.movieous.shortvideo;

import android.graphics.Bitmap;
import android.text.TextPaint;

import video.movieous.engine.base.utils.BaseUtils;
import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.extra.sticker.model.StickerComponent;
import video.movieous.engine.split.sticker.BaseStickerRender;
import video.movieous.engine.split.sticker.FileStickerRender;
import video.movieous.engine.split.sticker.ImageStickerRender;
import video.movieous.engine.split.sticker.TextStickerRender;

/**
 * 编辑和录制中添加的贴纸对象
 */
public class USticker {
  private static final String TAG = "USticker";
  /**
   * Cached copy of the last angle passed to setAngle; getAngle reads it from here, not from the
   * render.
   */
  private int mAngle = 0;
  /**
   * Null until init or cloneSticker runs initRender, so start, pause, setPosition, setAngle,
   * setDuration and setTimeController need init first; they use it without a null check.
   */
  private BaseStickerRender mStickerRender;
  private StickerType mStickerType;
  /**
   * 是否记录历史位置
   */
  protected boolean mRecordHistoryPositionEnabled;

  /**
   * 根据贴纸类型和宽高创建一个贴纸编辑对象
   *
   * @param stickerType
   * @param width
   * @param height
   * @return
   */
  public USticker init(StickerType stickerType, int width, int height) {
    // stickerType must be non-null, as its name is read before anything else.
    ULog.i(TAG, "init sticker: type = " + stickerType.name() + ", w = " + width + ", h = " + height);
    this.mStickerType = stickerType;
    // The render must exist before the flag and the component are applied to it, so these three
    // steps keep this order.
    initRender();
    setRecordHistoryPosition(mRecordHistoryPositionEnabled);
    // A null component makes initSticker add a new sticker of width by height instead of reusing
    // one.
    initSticker(null, width, height);
    return this;
  }

  /**
   * 设置是否记录历史位置
   *
   * @param enable
   * @return
   */
  public USticker setRecordHistoryPosition(boolean enable) {
    this.mRecordHistoryPositionEnabled = enable;
    if (mStickerRender != null) {
      // The flag is stored even before init; init hands it to the render it creates.
      mStickerRender.setKeepPoints(enable);
    }
    return this;
  }

  /**
   * 记录贴纸的起始时间
   */
  public void start() {
    // Forwards to the render's recordStartTime; pause records the matching end time.
    this.mStickerRender.recordStartTime();
  }

  /**
   * 记录贴纸的结束时间
   */
  public void pause() {
    this.mStickerRender.recordEndTime();
  }

  public enum StickerType {
    TEXT, IMAGE, VIDEO, FILE
  }

  public StickerType getStickerType() {
    return mStickerType;
  }

  public BaseStickerRender getStickerRender() {
    return mStickerRender;
  }

  /**
   * 设置贴纸的宽高
   *
   * @param width
   * @param height
   * @return
   */
  public USticker setStickerSize(int width, int height) {
    // Before init there is no render, so the call logs a warning and returns without changing
    // anything.
    if (mStickerRender == null) {
      ULog.w(TAG, "setStickerSize: please invoke init method first!");
      return this;
    }
    // The size is written straight into the render's component, and dirty is set with it.
    StickerComponent sticker = mStickerRender.getSticker();
    sticker.width = width;
    sticker.height = height;
    sticker.dirty = true;
    return this;
  }

  /**
   * 设置贴纸在页面上的坐标
   *
   * @param x
   * @param y
   * @return
   */
  public USticker setPosition(int x, int y) {
    ULog.i(TAG, "setPosition: x = " + x + ", y = " + y);
    this.mStickerRender.setPosition(x, y);
    return this;
  }

  /**
   * 设置贴纸的旋转角度
   *
   * @param angle
   * @return
   */
  public USticker setAngle(int angle) {
    // The render is updated first, then the cache, so getAngle reports the last value passed in.
    this.mStickerRender.setRotation(angle);
    this.mAngle = angle;
    return this;
  }

  public int getAngle() {
    return mAngle;
  }

  /**
   * 设置时间起点和时间长度
   *
   * @param startTimeMs
   * @param durationMs
   * @return
   */
  public USticker setDuration(int startTimeMs, int durationMs) {
    // The second argument is a length, not an end: start 2000 and duration 3000 cover 2000 to 5000
    // ms.
    this.mStickerRender.setTimeRange(startTimeMs, durationMs);
    return this;
  }

  /**
   * 返回贴纸宽度
   *
   * @return
   */
  public int getWidth() {
    // Returns -1 when there is no render or no component yet, for example before init.
    if (mStickerRender != null && mStickerRender.getSticker() != null) {
      return mStickerRender.getSticker().width;
    }
    return -1;
  }

  /**
   * 返回贴纸高度
   *
   * @return
   */
  public int getHeight() {
    // Same -1 fallback as getWidth.
    if (mStickerRender != null && mStickerRender.getSticker() != null) {
      return mStickerRender.getSticker().height;
    }
    return -1;
  }

  /**
   * 若为文本贴纸，调用此接口设置文字和颜色，若非文本贴纸，则不产生任何效果
   *
   * @param text      待设置的文字
   * @param textColor 文字颜色
   * @return
   */
  public USticker setText(String text, int textColor) {
    // instanceof is false for a null render, so before init this also does nothing.
    if (mStickerRender instanceof TextStickerRender) {
      ((TextStickerRender) mStickerRender).setTextColor(text, textColor);
    }
    return this;
  }

  /**
   * 若为文本贴纸，调用此接口设置文字和样式，若非文本贴纸，则不产生任何效果
   *
   * @param text      待设置的文字
   * @param textPaint 文字样式
   * @return
   */
  public USticker setText(String text, TextPaint textPaint) {
    if (mStickerRender instanceof TextStickerRender) {
      ((TextStickerRender) mStickerRender).setTextPaint(text, textPaint);
    }
    return this;
  }

  /**
   * 若为图片贴纸，调用此接口设置图片，若非图片贴纸，则不产生任何效果
   *
   * @param image
   * @return
   */
  public USticker setImage(Bitmap image) {
    // A null or recycled bitmap is logged and ignored before its size is read.
    if (image == null || image.isRecycled()) {
      ULog.e("Error: image sticker can not be null!");
      return this;
    }
    // Uses the bitmap's own pixel size, for example a 200x100 bitmap gives setImage(image, 200,
    // 100).
    return setImage(image, image.getWidth(), image.getHeight());
  }

  /**
   * 若为图片贴纸，调用此接口设置图片，可以动态更换贴纸，若非图片贴纸，则不产生任何效果
   *
   * @param image
   * @param width
   * @param height
   * @return
   */
  public USticker setImage(Bitmap image, int width, int height) {
    // Only an ImageStickerRender takes the bitmap, so calling this again swaps the image; other
    // types ignore the call.
    if (mStickerRender instanceof ImageStickerRender) {
      ((ImageStickerRender) mStickerRender).setBitmap(image, width, height);
    }
    return this;
  }

  /**
   * 若为文件贴纸，调用此接口设置贴纸文件夹，用于动态更换贴纸，若非文件贴纸，则不产生任何效果
   *
   * @param stickerDir
   * @return
   */
  public USticker setStickerFolder(String stickerDir) {
    if (mStickerRender instanceof FileStickerRender) {
      ((FileStickerRender) mStickerRender).loadStickerFolder(stickerDir);
    }
    return this;
  }

  /**
   * This sticker must already be initialized, because its render supplies the component, points
   * and time range. The clone gets its own render of targetType.
   */
  public USticker cloneSticker(StickerType targetType) {
    USticker sticker = new USticker();
    sticker.mStickerType = targetType;
    sticker.initRender();
    // This render's component reference goes to the clone's addComponent, with its current width
    // and height.
    StickerComponent component = mStickerRender.getSticker();
    sticker.initSticker(component, component.width, component.height);
    sticker.getStickerRender().setPoints(mStickerRender.getPoints());
    // The end time is turned into a duration in ms, for example start 1 s and end 4 s give
    // setDuration(1000, 3000).
    int startTime = Math.round(mStickerRender.getStartTime() * 1000);
    // Each time is rounded on its own before subtracting: start 1.2004 s and end 2.5006 s give
    // 1200 and 2501, so the duration is 1301.
    sticker.setDuration(startTime, Math.round(mStickerRender.getEndTime() * 1000) - startTime);
    return sticker;
  }

  /**
   * Passes an external time source and a duration to the render; init must come first.
   */
  public USticker setTimeController(BaseStickerRender.CurrentTimeProvider currentTimeProvider, long duration) {
    mStickerRender.setTimeProvider(currentTimeProvider, duration);
    return this;
  }

  /**
   * Picks the render subclass from mStickerType. Each one takes the context that BaseUtils holds
   * once UShortVideoEnv.init has run.
   */
  private void initRender() {
    switch (mStickerType) {
      case TEXT:
        mStickerRender = new TextStickerRender(BaseUtils.getContext());
        break;
      case IMAGE:
        mStickerRender = new ImageStickerRender(BaseUtils.getContext());
        break;
      case FILE:
        mStickerRender = new FileStickerRender(BaseUtils.getContext());
        break;
    }
  }

  /**
   * With a component given, width and height are not read here; they only size a new sticker when
   * component is null.
   */
  private void initSticker(StickerComponent component, int width, int height) {
    if (component == null) {
      mStickerRender.addSizedSticker(width, height);
    } else {
      mStickerRender.addComponent(component);
    }
  }
}
