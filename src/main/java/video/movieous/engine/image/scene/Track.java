package video.movieous.engine.image.scene;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import video.movieous.engine.image.loader.ImageTask;
import video.movieous.engine.image.overlay.Sprite;
import video.movieous.engine.image.render.Renderer;
import video.movieous.engine.image.render.TextureImage;

/**
 * One time segment of the movie: its sprites, drawn with the local progress 0..1, and the image
 * tasks allocated to them.
 */
public class Track {

    private final int duration;
    private int start;
    private final List<Sprite> sprites;
    private final List<ImageTask> images = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();
    private final RectF area = new RectF();

    public Track(int duration, Sprite... sprites) {
        this.duration = duration;
        this.sprites = Arrays.asList(sprites);
    }

    public int getDuration() {
        return duration;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    /**
     * The progress within this track at the movie time, clamped to 0..1.
     */
    public float getProgress(int time) {
        float p = (time - start) / (float) duration;
        return Math.max(0f, Math.min(1f, p));
    }

    /**
     * The number of images the sprites consume.
     */
    public int getImageCount() {
        int count = 0;
        for (Sprite sprite : sprites) {
            count += sprite.getImageCount();
        }
        return count;
    }

    public List<ImageTask> getImages() {
        return images;
    }

    public void setImages(List<ImageTask> tasks) {
        images.clear();
        if (tasks != null) {
            images.addAll(tasks);
        }
    }

    /**
     * Wraps the allocated images' bitmaps into items and hands each sprite as many as it
     * consumes. Returns false when an image has no bitmap.
     */
    public boolean load(int width, int height) {
        if (images.size() < getImageCount()) {
            return false;
        }
        area.set(0, 0, width, height);
        items.clear();
        for (ImageTask task : images) {
            Bitmap bitmap = task.getBitmap();
            if (bitmap == null) {
                return false;
            }
            Item item = new Item();
            item.texture = new TextureImage(bitmap);
            item.rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            item.fitInto(area);
            items.add(item);
        }
        int index = 0;
        for (Sprite sprite : sprites) {
            sprite.layout(0, 0, width, height);
            sprite.setItems(items.subList(index, index + sprite.getImageCount()));
            sprite.load();
            index += sprite.getImageCount();
        }
        return true;
    }

    public void layout(int width, int height) {
        area.set(0, 0, width, height);
        for (Item item : items) {
            item.fitInto(area);
        }
        for (Sprite sprite : sprites) {
            sprite.layout(0, 0, width, height);
        }
    }

    public void draw(Renderer renderer, float p) {
        for (Sprite sprite : sprites) {
            sprite.render(renderer, p);
        }
    }

    public void release() {
        for (Sprite sprite : sprites) {
            sprite.release();
        }
        for (Item item : items) {
            item.texture.release();
        }
        items.clear();
    }
}
