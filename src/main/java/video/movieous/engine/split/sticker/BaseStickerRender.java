/*
 * Provides the shared base for a single positioned sticker that shows during a time range. A
 * subclass builds the sticker's component collection and records its stickerId. setPosition and
 * updateAnchors place the anchor pair from the component's size. The points list holds the path
 * that the subclasses' drawStickers steps through. Start and end times are stored in seconds; they
 * come from setTimeRange or from the CurrentTimeProvider through recordStartTime and
 * recordEndTime.
 */
package video.movieous.engine.split.sticker;

import android.content.Context;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.base.utils.ULog;
import video.movieous.engine.extra.sticker.StickerFilter;
import video.movieous.engine.extra.sticker.model.AnchorPair;
import video.movieous.engine.extra.sticker.model.AnchorPoint;
import video.movieous.engine.extra.sticker.model.ComponentCollection;
import video.movieous.engine.extra.sticker.model.StickerComponent;

public abstract class BaseStickerRender extends StickerFilter {

    /**
     * startTime and endTime are in seconds.
     */
    protected float startTime;
    protected float endTime;
    /**
     * duration is in milliseconds. It is used only when recordEndTime falls back to the whole
     * range.
     */
    private long duration;
    /**
     * When keepPoints is true, setPosition appends each point to form a path. When it is false,
     * setPosition keeps only the latest point.
     */
    protected boolean keepPoints;
    protected List<PointF> points = new ArrayList<>();
    /**
     * stickerId is written by the subclass create methods. It is used to look the component up in
     * the collection.
     */
    protected long stickerId;
    protected CurrentTimeProvider timeProvider;

    public BaseStickerRender(Context context) {
        super(context);
    }

    /**
     * Create a sized sticker from width and height
     *
     * @param width  default sticker width
     * @param height default sticker height
     */
    public BaseStickerRender addSizedSticker(int width, int height) {
        // Both anchors start at (-1, 0, 0) until updateAnchors writes their x and y.
        setCollection(createSizedSticker(width, height));
        AnchorPair pair = new AnchorPair();
        pair.start = new AnchorPoint(-1, 0, 0);
        pair.end = new AnchorPoint(-1, 0, 0);
        setAnchorPair(pair);
        return this;
    }

    public BaseStickerRender addComponent(StickerComponent component) {
        setCollection(createCollection(component));
        AnchorPair pair = new AnchorPair();
        pair.start = new AnchorPoint(-1, 0, 0);
        pair.end = new AnchorPoint(-1, 0, 0);
        setAnchorPair(pair);
        return this;
    }

    public BaseStickerRender setKeepPoints(boolean keepPoints) {
        this.keepPoints = keepPoints;
        return this;
    }

    public BaseStickerRender setTimeProvider(CurrentTimeProvider timeProvider, long duration) {
        this.timeProvider = timeProvider;
        this.duration = duration;
        return this;
    }

    public List<PointF> getPoints() {
        return points;
    }

    /**
     * Null or empty lists are ignored. Otherwise the caller's list object is kept, so later
     * setPosition calls change that same list.
     */
    public BaseStickerRender setPoints(List<PointF> points) {
        if (points != null && !points.isEmpty()) {
            this.points = points;
        }
        return this;
    }

    public StickerComponent getSticker() {
        return collection.findComponent(stickerId);
    }

    public BaseStickerRender setPosition(int x, int y) {
        ULog.d("BaseStickerRender", "setPosition: x = " + x + ", y = " + y);
        updateAnchors(x, y);
        if (!keepPoints) {
            // Clearing before the add leaves a single point, which drawStickers then uses for the
            // whole range.
            points.clear();
        }
        points.add(new PointF(x, y));
        return this;
    }

    /**
     * Does nothing if the collection is empty or if stickerId is not found in it.
     */
    protected void updateAnchors(int x, int y) {
        if (collection.components.isEmpty()) {
            return;
        }
        StickerComponent sticker = collection.findComponent(stickerId);
        if (sticker == null) {
            return;
        }
        // Both anchors share the y value y + height, and the end anchor is offset by the width.
        // For example, a 200x80 sticker at (100, 50) gives start (100, 130) and end (300, 130).
        anchorPair.start.x = x;
        anchorPair.start.y = y + sticker.height;
        anchorPair.end.x = x + sticker.width;
        anchorPair.end.y = y + sticker.height;
    }

    /**
     * 设置旋转角度。
     *
     * @param degree 角度
     */
    public BaseStickerRender setRotation(int degree) {
        if (!collection.components.isEmpty()) {
            // The angle is stored as 180 - degree. For example, 30 gives 150.
            anchorPair.angle = 180 - degree;
        }
        return this;
    }

    public void recordStartTime() {
        // Without a provider, the start time is 0.
        startTime = timeProvider == null ? 0 : timeProvider.getCurrentTime();
        ULog.i("BaseStickerRender", "sticker start time = " + startTime);
    }

    public void recordEndTime() {
        endTime = timeProvider == null ? 0 : timeProvider.getCurrentTime();
        // If the end time is not after the start, the range becomes the whole duration. For
        // example, a duration of 5000 ms gives the range [0, 5].
        if (endTime <= startTime) {
            startTime = 0;
            endTime = duration / 1000.0f;
        }
        ULog.i("BaseStickerRender", "sticker end time = " + endTime);
    }

    /**
     * Both values are in milliseconds and kept in seconds like the time provider's, so a start of
     * 2000 with a duration of 3000 gives the range [2, 5].
     */
    public BaseStickerRender setTimeRange(int startTime, int duration) {
        this.startTime = startTime / 1000f;
        this.endTime = (startTime + duration) / 1000f;
        return this;
    }

    public float getStartTime() {
        return startTime;
    }

    public float getEndTime() {
        return endTime;
    }

    /**
     * Implementations must set stickerId to the id of the component they return.
     */
    protected abstract ComponentCollection createSizedSticker(int width, int height);

    protected abstract ComponentCollection createCollection(StickerComponent component);

    public interface CurrentTimeProvider {
        float getCurrentTime();
    }
}
