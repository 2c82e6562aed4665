/*
 * Renders a sticker whose frames come from files. The component is built here, and
 * loadStickerFolder fills it from a folder. On each draw, the current time selects a point along
 * the path, the anchors move there, and the parent draws the sticker. The sticker is drawn only
 * from startTime up to, but not including, endTime.
 */
package video.movieous.engine.split.sticker;

import android.content.Context;
import android.graphics.PointF;
import android.text.TextUtils;

import java.util.ArrayList;

import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.extra.sticker.model.AnchorBox;
import video.movieous.engine.extra.sticker.model.AnchorPoint;
import video.movieous.engine.extra.sticker.model.ComponentCollection;
import video.movieous.engine.extra.sticker.model.StickerComponent;
import video.movieous.engine.sticker.StickerLoader;

public class FileStickerRender extends BaseStickerRender {
    public FileStickerRender(Context context) {
        super(context);
    }

    @Override
    protected ComponentCollection createSizedSticker(int defaultWidth, int defaultHeight) {
        // Builds one FILE component with a 2000 ms cycle, with a box the same size as the sticker.
        // Its id becomes stickerId.
        ComponentCollection collection = new ComponentCollection();
        collection.components = new ArrayList<>();
        StickerComponent sticker = new StickerComponent();
        sticker.type = StickerComponent.ComponentType.FILE;
        sticker.cycleDurationMs = 2000;
        sticker.name = "src_1";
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

    public void loadStickerFolder(String folderName) {
        if (TextUtils.isEmpty(folderName)) {
            ULog.e("BaseStickerRender", "Error: sticker folder can not be empty");
            return;
        }
        // Loads the folder's files into the component currently found by stickerId.
        StickerLoader.loadStickerFiles(context, getSticker(), folderName);
    }

    @Override
    protected void drawStickers() {
        // Without a provider, the time equals startTime, so the first point is used.
        float currentTime = timeProvider == null ? startTime : timeProvider.getCurrentTime();
        if (currentTime >= startTime && currentTime < endTime && !points.isEmpty()) {
            // The elapsed fraction of the range is mapped onto the point list. For example, with 5
            // points, a range of [2, 6] and a time of 3, round(4 * 1 / 4) gives 1.
            int index = Math.round((points.size() - 1) * (currentTime - startTime) / (endTime - startTime));
            // Keeps the index inside the list in case the computed value reaches past the end.
            if (index >= points.size()) {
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
