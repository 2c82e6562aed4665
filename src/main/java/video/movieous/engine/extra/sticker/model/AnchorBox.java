/*
 * Resolves the two points of a sticker's box in the sticker's own pixel space. An id picks the
 * origin, an edge, a corner or the centre, and the x and y offset is subtracted from that
 * reference. Each getter returns a new PointF.
 */
package video.movieous.engine.extra.sticker.model;

import android.graphics.PointF;

import java.io.Serializable;

public class AnchorBox implements Serializable {
    public int width, height;
    public AnchorPoint start;
    public AnchorPoint end;

    public PointF getStart() {
        return resolvePoint(start);
    }

    public PointF getEnd() {
        return resolvePoint(end);
    }

    /**
     * For example, with a width of 100, a height of 60, id -4 and offset (10, 5), the result is
     * (90, 55). Id 0 and unknown ids use the offset as it is.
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
                pointF = new PointF(-x, -y);
                break;
            case -2:
                pointF = new PointF(width - x, -y);
                break;
            case -3:
                pointF = new PointF(-x, height - y);
                break;
            case -4:
                pointF = new PointF(width - x, height - y);
                break;
            case -5:
                // width / 2 is integer division, so a width of 101 gives a centre x of 50.
                pointF = new PointF(width / 2 - x, height / 2 - y);
                break;
            default:
                pointF = new PointF(x, y);
                break;
        }
        return pointF;
    }
}
