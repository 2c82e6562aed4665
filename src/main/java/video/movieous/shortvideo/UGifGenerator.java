/*
 * Wraps one GIF generator. start passes the bitmap list, frame delay in ms, a fixed true flag, the
 * output path and the listener to it, and cancel stops that same instance.
 */
package video.movieous.shortvideo;

import android.graphics.Bitmap;

import java.util.List;

import video.movieous.engine.UVideoSaveListener;
import video.movieous.shortvideo.gif.GifGenerator;

public class UGifGenerator {
  GifGenerator mGifGenerator = new GifGenerator();

  /**
   * 将一组Bitmap拼成GIF
   *
   * @param bitmapList 输入资源列表
   * @param delayMs    帧间隔(ms)
   */
  public void start(List<Bitmap> bitmapList, int delayMs, String outputPath, UVideoSaveListener saveListener) {
    mGifGenerator.generate(bitmapList, delayMs, true, outputPath, saveListener);
  }

  public void cancel() {
    mGifGenerator.cancel();
  }
}
