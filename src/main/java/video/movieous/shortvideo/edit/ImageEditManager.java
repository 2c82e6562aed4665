/*
 * Edits a single still image: it renders a bitmap through a filter into the texture view and saves
 * the result, with any added paint or text views, to a file. Each of the three bitmap setters ends
 * in createRenderManager, which sizes the output to the bitmap and builds the render pipeline in
 * the base class's renderManager. saveBitmap turns the overlay views into stickers at that size,
 * captures one rendered frame, writes it, calls back and releases the pipeline. A new bitmap must
 * be set before the next save.
 */
package video.movieous.shortvideo.edit;

import android.graphics.Bitmap;
import android.view.View;

import video.movieous.engine.Filter;
import video.movieous.engine.UBitmapOutputCallback;
import video.movieous.engine.base.utils.BaseUtils;
import video.movieous.engine.base.utils.ImageFileUtils;
import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.core.bitmap.BitmapDecoder;
import video.movieous.engine.core.env.FitViewHelper;
import video.movieous.engine.image.ImageFilter;
import video.movieous.engine.view.UPaintView;
import video.movieous.engine.view.UTextView;
import video.movieous.engine.view.UTextureView;
import video.movieous.shortvideo.control.BaseRecordManager;
import video.movieous.shortvideo.record.preview.StickerSlot;

/**
 * 图片编辑Manager
 */

public class ImageEditManager extends BaseRecordManager {

    /**
     * The source image, replaced by each setter even when decoding fails.
     */
    private Bitmap bitmap;

    private ImageFilter filter;

    /**
     * The output size used to place stickers. It is taken from each valid bitmap that is set.
     */
    private int targetWidth;
    private int targetHeight;


    public ImageEditManager() {
        super();
    }

    @Override
    public void init(UTextureView textureView) {
        TAG = "ImageEditManager";
        super.init(textureView);
    }

    public void setBitmap(Bitmap bitmap) {
        // A null or recycled bitmap is stored but builds no render manager, so any pipeline
        // already built stays as it was.
        this.bitmap = bitmap;
        createRenderManager();
    }

    public void setBitmapPath(String path) {
        // If decoding returns null, createRenderManager logs the error and builds nothing.
        bitmap = BitmapDecoder.decodeFile(BaseUtils.getContext(), path);
        createRenderManager();
    }

    public void setBitmapScaled(String path, int maxWidth, int maxHeight) {
        // The target size becomes the decoded bitmap's size, not maxWidth and maxHeight.
        bitmap = BitmapDecoder.decodeFile(BaseUtils.getContext(), path, maxWidth, maxHeight);
        createRenderManager();
    }

    public void saveBitmap(final String outputPath, final UBitmapOutputCallback callback) {
        // Without a bitmap set, or before init, this logs and returns without calling the
        // callback.
        if (renderManager == null || textureView == null) {
            ULog.e(TAG, "save error");
            return;
        }
        maxDuration = 100L;
        // Overlay views become stickers at the bitmap's own size, so they are placed in output
        // pixels and not in preview pixels.
        convertViewsToStickers(targetWidth, targetHeight, true);
        renderManager.captureFrame(bitmap -> onBitmapRendered(outputPath, callback, bitmap), true);
        // A render is requested after the capture is set up, so that a frame is drawn and then
        // captured.
        textureView.requestRender();
    }

    /**
     * The file is written before the callback gets the bitmap, or null when the file could not be
     * written. The render manager is then finished, so another save needs a new bitmap to be set.
     */
    private void onBitmapRendered(String outputPath, UBitmapOutputCallback callback, Bitmap bitmap) {
        boolean written = writeBitmapFile(bitmap, outputPath);
        if (callback != null) {
            callback.bitmapOutput(written ? bitmap : null);
        }
        releaseRenderManager();
    }

    private boolean writeBitmapFile(Bitmap bitmap, String outpath) {
        boolean ret = ImageFileUtils.writeBitmap(bitmap, outpath);
        ULog.i(TAG, "writeFile, outfile = " + outpath + ", ret = " + ret);
        return ret;
    }

    private void createRenderManager() {
        if (bitmap == null || bitmap.isRecycled()) {
            ULog.e(TAG, "createRenderManager error, mBitmap is null or is recycled");
            return;
        }
        // The output uses the bitmap's full size; a 1080x1440 bitmap gives a 1080x1440 output and
        // sticker area.
        videoWidth = bitmap.getWidth();
        videoHeight = bitmap.getHeight();
        targetWidth = videoWidth;
        targetHeight = videoHeight;

        ULog.i(TAG, "input: w =" + videoWidth + ", h = " + videoHeight);

        filter = Filter.fromBitmap(bitmap);
        renderManager = filter.setTextureView(textureView)
                .setBackgroundColor(backgroundColor)
                .setVideoFrameListener(this);

        // Only the CENTER_INSIDE scale type fits the image to the preview size here; other types
        // skip this step.
        if (textureView.getScaleType() == FitViewHelper.ScaleType.CENTER_INSIDE) {
            resolveScale(textureView.getPreviewWidth(), textureView.getPreviewHeight(), 1003);
        }
    }

    private void releaseRenderManager() {
        renderManager.release();
    }

    @Override
    public int getCurrentTimeMs() {
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return true;
    }

    @Override
    public void removePaintView(UPaintView view) {
        // Any sticker made from this view is removed first, then the base class removes the view.
        removeView(view);
        super.removePaintView(view);
    }

    @Override
    public void removeTextView(UTextView view) {
        removeView(view);
        super.removeTextView(view);
    }

    private void removeView(View view) {
        // Slots are matched with equals on the view, and the sticker of every matching slot is
        // removed.
        for (StickerSlot stickerSlot : viewStickers) {
            if (stickerSlot.view.equals(view)) {
                ULog.i(TAG, "remove paint view sticker");
                removeSticker(stickerSlot.sticker);
            }
        }
    }
}
