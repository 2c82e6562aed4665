/*
 * Base for overlay sprites drawn by a progress value p. Subclasses load, render and release their
 * own textures. This class keeps the layout area, the items handed in by setItems and the slots
 * derived from slotData on each layout.
 */
package video.movieous.engine.image.overlay;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.image.render.Renderer;
import video.movieous.engine.image.scene.Item;

public abstract class Sprite {

    public abstract int getImageCount();

    public abstract void load();

    public abstract void release();

    protected Slot[] slots;

    protected RectF area = new RectF();

    public abstract void render(Renderer renderer, float p);

    protected List<Item> items = new ArrayList<>();

    protected float[] slotData;

    public void layout(int left, int top, int right, int bottom) {
        area.set(left, top, right, bottom);

        // Without usable slot data (null, empty, or a length that is not a multiple of five), a
        // single slot covers the whole area at opacity 0.
        if (slotData == null || slotData.length == 0 || slotData.length % 5 != 0) {
            Slot slot = new Slot();
            slot.bounds = new RectF(area);
            slot.opacity = 0f;
            slots = new Slot[]{slot};
            return;
        }

        slots = new Slot[slotData.length / 5];

        // slot data comes in groups of five: left, top, right and bottom as fractions of the area, then the opacity
        for (int i = 0; i < slotData.length; i += 5) {
            float l = slotData[i];
            float t = slotData[i + 1];
            float r = slotData[i + 2];
            float b = slotData[i + 3];
            float op = slotData[i + 4];

            Slot slot = new Slot();
            // Fractions are scaled by the area size and shifted by its origin, e.g. left 100,
            // width 1000 and l 0.25 give 350.
            slot.bounds = new RectF(area.width() * l + left, area.height() * t + top, area.width() * r + left, area.height() * b + top);
            slot.opacity = op;

            slots[i / 5] = slot;
        }
    }

    public void setItems(List<Item> items) {
        // The entries are copied into this sprite's own list, so later changes to the caller's
        // list do not reach it.
        this.items.clear();
        this.items.addAll(items);
    }

}
