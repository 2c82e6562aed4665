/*
 * Holds one slot's rectangle in area pixels and its opacity, as built by Sprite.layout.
 */
package video.movieous.engine.image.overlay;

import android.graphics.RectF;

public class Slot {
    public RectF bounds;
    public float opacity;
}
