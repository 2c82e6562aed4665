/*
 * Renders a text sticker. The component is built here, and setTextColor or setTextPaint supplies
 * its text and style. On each draw, the current time picks a point along the path; the anchors
 * move there and the parent draws the sticker. The range includes endTime, the same as the image
 * sticker.
 */
package video.movieous.engine.split.sticker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.text.TextPaint;

import java.util.ArrayList;

import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.extra.sticker.model.AnchorBox;
import video.movieous.engine.extra.sticker.model.AnchorPoint;
import video.movieous.engine.extra.sticker.model.ComponentCollection;
import video.movieous.engine.extra.sticker.model.StickerComponent;

public class TextStickerRender extends BaseStickerRender {

    public TextStickerRender(Context context) {
        super(context);
    }

    @Override
    protected ComponentCollection createSizedSticker(int defaultWidth, int defaultHeight) {
        // Builds one TEXT component with a default color of red and a box the same size as the
        // sticker. Its id becomes stickerId.
        ComponentCollection collection = new ComponentCollection();
        collection.components = new ArrayList<>();
        StickerComponent sticker = new StickerComponent();
        sticker.type = StickerComponent.ComponentType.TEXT;
        sticker.textColor = Color.RED;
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

    public void setTextColor(String text, int color) {
        // Returns without changes if the collection is empty.
        if (collection.components.isEmpty()) {
            return;
        }
        StickerComponent sticker = collection.findComponent(stickerId);
        // The text becomes the component's source, and dirty marks the component as changed.
        sticker.source = text;
        sticker.textColor = color;
        sticker.dirty = true;
    }

    public void setTextPaint(String text, TextPaint textPaint) {
        // Returns without changes if the collection is empty.
        if (collection.components.isEmpty()) {
            return;
        }
        StickerComponent sticker = collection.findComponent(stickerId);
        // Stores the text along with a paint, instead of a single color, and marks the component
        // as changed.
        sticker.source = text;
        sticker.textPaint = textPaint;
        sticker.dirty = true;
    }

    @Override
    protected void drawStickers() {
        // Without a provider, the time equals startTime, so the first point is used.
        float currentTime = timeProvider == null ? startTime : timeProvider.getCurrentTime();
        if (currentTime >= startTime && currentTime <= endTime && !points.isEmpty()) {
            // For example, with 3 points, a range of [0, 4] and a time of 3, round(2 * 3 / 4) =
            // round(1.5) gives 2.
            int index = Math.round((points.size() - 1) * (currentTime - startTime) / (endTime - startTime));
            // Keeps the index inside the list in case the computed value reaches past the end.
            if (index >= points.size()) {
                index = points.size() - 1;
            }
            PointF pointF = points.get(index);
            updateAnchors(Math.round(pointF.x), Math.round(pointF.y));
            super.drawStickers();
        } else {
            // Outside the range, or with no points, the anchors move to (0, 0) and the parent draw
            // is skipped.
            updateAnchors(0, 0);
        }
    }
}
