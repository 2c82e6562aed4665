/*
 * An ordered list of sticker components, with a linear search by id that returns the first match,
 * or null when none matches.
 */
package video.movieous.engine.extra.sticker.model;

import java.io.Serializable;
import java.util.List;

public class ComponentCollection implements Serializable {
    public List<StickerComponent> components;

    public StickerComponent findComponent(long id) {
        for (StickerComponent component : components) {
            if (component.id == id) {
                return component;
            }
        }
        return null;
    }
}
