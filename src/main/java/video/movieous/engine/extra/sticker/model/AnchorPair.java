/*
 * Holds the two frame-space anchors a sticker attaches to and an optional fixed angle in degrees.
 * width and height are the frame size, copied in by StickerFilter.syncSize. Point ids choose an
 * edge, a corner or the centre; x is added to it and y is subtracted.
 */
package video.movieous.engine.extra.sticker.model;

import android.graphics.PointF;

import java.io.Serializable;

public class AnchorPair implements Serializable {
    public int width, height;
    public AnchorPoint start;
    public AnchorPoint end;

    // 默认值表示未设置角度
    public float angle = Integer.MAX_VALUE;

    public PointF getStart() {
        return resolvePoint(start);
    }

    public PointF getEnd() {
        return resolvePoint(end);
    }

    /**
     * For example, with a 1280x720 frame, id -2 with offset (-100, 50) gives (1180, 670), and id
     * -5 with (0, 0) gives (640, 360).
     */
    private PointF resolvePoint(AnchorPoint point) {
        int id = point.id;
        PointF pointF;
        float x = point.x, y = point.y;
        switch (id) {
            case 0:
                pointF = new PointF(x, y);
                break;
            case -1:
                pointF = new PointF(x, height - y);
                break;
            case -2:
                pointF = new PointF(width + x, height - y);
                break;
            case -3:
                pointF = new PointF(x, -y);
                break;
            case -4:
                pointF = new PointF(width + x, -y);
                break;
            case -5:
                pointF = new PointF(width / 2 + x, height / 2 - y);
                break;
            default:
                pointF = new PointF(x, y);
                break;
        }
        return pointF;
    }
}
