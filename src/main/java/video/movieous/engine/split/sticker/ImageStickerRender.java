/*
 * Renders a bitmap sticker. The component is built here and setBitmap supplies its scaled image
 * and size. On each draw, the current time picks a point along the path; the anchors move there
 * and the parent draws the sticker. Unlike the file sticker, the range here includes endTime.
 */
package video.movieous.engine.split.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import java.util.ArrayList;

import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.core.util.BitmapUtils;
import video.movieous.engine.extra.sticker.model.AnchorBox;
import video.movieous.engine.extra.sticker.model.AnchorPoint;
import video.movieous.engine.extra.sticker.model.ComponentCollection;
import video.movieous.engine.extra.sticker.model.StickerComponent;

public class ImageStickerRender extends BaseStickerRender {
    public ImageStickerRender(Context context) {
        super(context);
    }

    @Override
    protected ComponentCollection createSizedSticker(int defaultWidth, int defaultHeight) {
        // Builds one IMAGE component with a box the same size as the sticker. Its id becomes
        // stickerId.
        ComponentCollection collection = new ComponentCollection();
        collection.components = new ArrayList<>();
        StickerComponent sticker = new StickerComponent();
        sticker.type = StickerComponent.ComponentType.IMAGE;
        sticker.width = defaultWidth;
        sticker.height = defaultHeight;
        AnchorBox box = new AnchorBox();
        box.start = new AnchorPoint(-3, 0, 0);
        box.end = new AnchorPoint(-4, 0, 0);
        box.width = sticker.width;
        box.height = sticker.height;
        sticker.box = box;
        collection.components.add(sticker);
        stickerId = sticker.id;
        return collection;
    }

    @Override
    protected ComponentCollection createCollection(StickerComponent sticker) {
        // With a null component, this returns null. addComponent then passes that null to
        // setCollection.
        if (sticker == null) {
            ULog.e("BaseStickerRender", "createSticker: component can not be null");
            return null;
        }
        ComponentCollection collection = new ComponentCollection();
        collection.components = new ArrayList<>();
        collection.components.add(sticker);
        stickerId = sticker.id;
        return collection;
    }

    public void setBitmap(Bitmap bitmap, int width, int height) {
        // Returns without changes if the collection is empty or the bitmap is null or recycled.
        if (collection.components.isEmpty() || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        StickerComponent sticker = collection.findComponent(stickerId);
        // The bitmap's toString value is stored as the source.
        sticker.source = bitmap.toString();
        // The component keeps a copy scaled to width x height. The sticker and its box take the
        // same size, and dirty marks the component as changed.
        sticker.bitmap = BitmapUtils.scaleBitmap(bitmap, width, height);
        sticker.width = width;
        sticker.height = height;
        sticker.box.width = width;
        sticker.box.height = height;
        sticker.dirty = true;
    }

    @Override
    protected void drawStickers() {
        float currentTime = timeProvider == null ? startTime : timeProvider.getCurrentTime();
        // The range includes endTime. At currentTime == endTime, the index is exactly
        // points.size() - 1; for example, with 5 points it is 4.
        if (currentTime >= startTime && currentTime <= endTime && !points.isEmpty()) {
            int index = Math.round((points.size() - 1) * (currentTime - startTime) / (endTime - startTime));
            if (index >= points.size()) {
                // Keeps the index inside the list in case the computed value reaches past the end.
                index = points.size() - 1;
            }
            PointF pointF = points.get(index);
            updateAnchors(Math.round(pointF.x), Math.round(pointF.y));
            super.drawStickers();
        } else {
            // Outside the range, or with no points, the sticker is moved to (0, 0) and not drawn.
            updateAnchors(0, 0);
        }
    }
}
