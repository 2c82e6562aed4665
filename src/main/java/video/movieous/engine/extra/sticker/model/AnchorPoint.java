/*
 * A PointF with an integer id. AnchorBox and AnchorPair read the id to choose the reference point
 * the x and y offset is measured from.
 */
package video.movieous.engine.extra.sticker.model;

import android.graphics.PointF;

import java.io.Serializable;

public class AnchorPoint extends PointF implements Serializable {
    public int id;

    public AnchorPoint(){}

    public AnchorPoint(int id, int x, int y){
        this.id = id;
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "AnchorPoint{" +
                "id=" + id +
                ", x=" + x +
                ", y=" + y +
                '}';
    }
}
