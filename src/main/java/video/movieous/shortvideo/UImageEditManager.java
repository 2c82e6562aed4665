/*
 * Forwards image-editing calls to one ImageEditManager it owns. init binds the preview view, then
 * the image is supplied as a Bitmap, a file path or a file path with a requested size. Stickers,
 * paint layers and text layers are added to or removed from the same instance. save writes the
 * result and release frees it. The setters and addSticker return this so calls can be chained,
 * while the layer methods, save and release return nothing; unlike the other wrappers here, init
 * does not call UShortVideoEnv.checkInitialized.
 */
package video.movieous.shortvideo;

import android.graphics.Bitmap;

import video.movieous.engine.UBitmapOutputCallback;
import video.movieous.engine.UVideoFrameListener;
import video.movieous.engine.view.UPaintView;
import video.movieous.engine.view.UTextView;
import video.movieous.engine.view.UTextureView;
import video.movieous.shortvideo.edit.ImageEditManager;

/**
 * 图片编辑管理类
 */
public class UImageEditManager {

    /**
     * The single editor behind every public method, so all editing state lives in it and not in
     * this wrapper.
     */
    private ImageEditManager mImageEditManager = new ImageEditManager();

    /**
     * 设置渲染View
     *
     * @param previewView
     * @return
     */
    public UImageEditManager init(UTextureView previewView) {
        // Returns this so the image and background setters can be chained straight after it.
        mImageEditManager.init(previewView);
        return this;
    }

    /**
     * 设置需要编辑的Bitmap
     *
     * @param bitmap
     * @return
     */
    public UImageEditManager setBitmap(Bitmap bitmap) {
        mImageEditManager.setBitmap(bitmap);
        return this;
    }

    /**
     * 设置需要编辑的图片路径
     *
     * @param filePath
     * @return
     */
    public UImageEditManager setFilePath(String filePath) {
        // The path is passed as given; use the three-argument overload when the decoded image
        // should be sized to a target.
        mImageEditManager.setBitmapPath(filePath);
        return this;
    }

    /**
     * 设置需要编辑的图片路径，并指定宽高
     *
     * @param filePath
     * @param reqWidth  预期宽度
     * @param reqHeight 预期高度
     * @return
     */
    public UImageEditManager setFilePath(String filePath, int reqWidth, int reqHeight) {
        // The only overload that passes a requested width and height, which go to setBitmapScaled.
        mImageEditManager.setBitmapScaled(filePath, reqWidth, reqHeight);
        return this;
    }

    /**
     * 设置背景颜色
     *
     * @param backgroundColor
     * @return
     */
    public UImageEditManager setBackgroundColor(int backgroundColor) {
        mImageEditManager.setBackgroundColor(backgroundColor);
        return this;
    }

    /**
     * 设置视频帧监听器，回调帧数据
     *
     * @param videoFrameListener
     * @return
     */
    public UImageEditManager setVideoFrameListener(UVideoFrameListener videoFrameListener) {
        // The second argument is fixed to false, so callers of this wrapper cannot change it.
        mImageEditManager.setVideoFrameListener(videoFrameListener, false);
        return this;
    }

    /**
     * 保存当前图片的效果
     *
     * @param path
     * @param callback
     */
    public void save(String path, UBitmapOutputCallback callback) {
        // Returns nothing; the outcome for the given path is reported only through the callback.
        mImageEditManager.saveBitmap(path, callback);
    }

    /**
     * 释放资源
     */
    public void release() {
        mImageEditManager.release();
    }

    /**
     * 添加一个贴纸的编辑对象到编辑效果中
     *
     * @param sticker
     * @return
     */
    public UImageEditManager addSticker(USticker sticker) {
        // Unlike removeSticker, this returns this, so further stickers can be chained.
        mImageEditManager.addSticker(sticker);
        return this;
    }

    /**
     * 移除一个已经在编辑中添加的贴纸
     *
     * @param sticker
     */
    public void removeSticker(USticker sticker) {
        mImageEditManager.removeSticker(sticker);
    }

    /**
     * 添加一个涂鸦图层
     *
     * @param layer
     */
    public void addPaintView(UPaintView layer) {
        mImageEditManager.addPaintView(layer);
    }

    /**
     * 移除一个正在编辑的涂鸦图层
     *
     * @param layer
     */
    public void removePaintView(UPaintView layer) {
        mImageEditManager.removePaintView(layer);
    }

    /**
     * 添加一个文字图层
     *
     * @param layer
     */
    public void addTextView(UTextView layer) {
        mImageEditManager.addTextView(layer);
    }

    /**
     * 移除一个正在编辑的文字图层
     *
     * @param layer
     */
    public void removeTextView(UTextView layer) {
        mImageEditManager.removeTextView(layer);
    }

}
