/*
 * Forwards image-slideshow calls to one combine manager it owns. init is the only method that
 * calls UShortVideoEnv.checkInitialized, so it throws IllegalStateException if setup has not run.
 * The image list, music path and transition type are then passed on, and saveVideo hands the
 * listener to the same instance.
 */
package video.movieous.shortvideo;

import android.content.Context;

import java.util.List;

import video.movieous.engine.UVideoSaveListener;
import video.movieous.engine.image.UPhotoMovieType;
import video.movieous.engine.view.UImageRenderView;
import video.movieous.shortvideo.edit.ImageCombineManager;

public class UImageCombineManager {
  private ImageCombineManager mImageCombineManager = new ImageCombineManager();

  public void init(Context context, UImageRenderView renderView) {
    UShortVideoEnv.checkInitialized();
    mImageCombineManager.init(context, renderView);
  }

  public void resume() {
    mImageCombineManager.resume();
  }

  public void pause() {
    mImageCombineManager.pause();
  }

  public void setImageList(List<String> imageList) {
    mImageCombineManager.setImages(imageList);
  }

  public void setMusic(String musicPath) {
    mImageCombineManager.setAudioPath(musicPath);
  }

  public void changeTransfer(UPhotoMovieType type) {
    // Each call runs combine with the given type; there is no separate setter that stores a
    // transition for later.
    mImageCombineManager.combine(type);
  }

  public void saveVideo(UVideoSaveListener onSaveListener) {
    mImageCombineManager.saveVideo(onSaveListener);
  }
}
