/*
 * Turns a text into captions shown one at a time along the bottom of the area. setText breaks the
 * text into chunks of at most 15 characters and renders each chunk into its own bitmap item.
 * render splits progress p evenly between these lines, centres the current one above a bottom
 * margin and varies its blend value around threshold. release frees the textures.
 */
package video.movieous.engine.image.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.image.render.Renderer;
import video.movieous.engine.image.render.TextureImage;
import video.movieous.engine.image.scene.Item;
import video.movieous.engine.image.util.ApplicationResource;
import video.movieous.engine.image.util.ImageUtils;

public class TextOverlay extends Sprite {

    private String text;
    private List<Item> lines = new ArrayList<>();
    private RectF lineArea = new RectF();

    private int bottomMargin;
    private float threshold;

    @Override
    public void render(Renderer renderer, float p) {
        if (lines == null || lines.size() == 0) {
            return;
        }
        float lineShare = 1f / lines.size();
        // Each line gets an equal share of p, e.g. with three lines p 0.5 is index 1 with localP
        // 0.5. The clamp keeps p 1 on the last line.
        int index = (int) (p / lineShare);
        if (index >= lines.size()) {
            index = lines.size() - 1;
        }

        float localP = (p % lineShare) / lineShare;
        Item line = lines.get(index);
        float centerX = area.centerX();
        float width = line.bounds.width();
        // Lines sit centred, their bottom edge bottomMargin pixels above the area bottom.
        float bottom = area.bottom - bottomMargin;
        lineArea.set(centerX - width / 2, bottom - line.bounds.height(), centerX + width / 2, bottom);

        // The blend value falls from 1 to 0 before threshold and rises from 0 to 1 after it, e.g.
        // threshold 0.2 gives 0.5 at localP 0.1 and again at 0.6. With the default threshold of 0,
        // only the second branch runs.
        if (localP < threshold) {
            renderer.drawTextureBlended(line.texture, 0, (threshold - localP) / threshold, line.bounds, lineArea);
        } else {
            renderer.drawTextureBlended(line.texture, 0, (localP - threshold) / (1 - threshold), line.bounds, lineArea);
        }
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    @Override
    public int getImageCount() {
        return 0;
    }

    @Override
    public void load() {

    }

    private Bitmap renderLine(String line, TextPaint textPaint, float density) {
        if (TextUtils.isEmpty(line)) {
            return null;
        }

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // The bitmap is one line tall (ascent plus descent) and as wide as the measured text.
        // Drawing the baseline at the ascent puts the glyph tops at the top edge.
        final int height = (int) (Math.abs(fontMetrics.ascent) + Math.abs(fontMetrics.descent));
        Bitmap bitmap = ImageUtils.createBitmapSafely((int) (textPaint.measureText(line)), height, Bitmap.Config.ARGB_4444);
        if (bitmap == null) {
            return null;
        }
        Canvas canvas = new Canvas(bitmap);

        // A thick dark-grey fake-bold pass is drawn first and a plain white pass on top, which
        // leaves a dark outline around white text.
        textPaint.setColor(0xFF343434);
        textPaint.setStrokeWidth(0.5f + density * 1.5f);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setFakeBoldText(true);

        canvas.drawText(line, 0, Math.abs(fontMetrics.ascent), textPaint);

        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(0);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setFakeBoldText(false);

        canvas.drawText(line, 0, Math.abs(fontMetrics.ascent), textPaint);

        return bitmap;
    }

    @Override
    public void layout(int left, int top, int right, int bottom) {
        super.layout(left, top, right, bottom);
    }

    @Override
    public void release() {
        if (lines != null) {
            for (Item item : lines) {
                item.texture.release();
            }
            lines.clear();
        }
    }

    public void setText(String text) {
        this.text = text;
        buildLines();
    }

    private void buildLines() {
        // Empty text returns at once, leaving lines and bottomMargin unchanged.
        if (TextUtils.isEmpty(text)) {
            return;
        }

        float density = ApplicationResource.getInstance().getResources().getDisplayMetrics().density;

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        // The size is 18dp rounded to whole pixels, e.g. density 2 gives 36.
        textPaint.setTextSize((int) (18 * density + 0.5f));

        List<String> breakLines = new ArrayList<>();
        // The text is cut purely by character count, e.g. 40 characters give lines of 15, 15 and
        // 10.
        StringBuilder builder = new StringBuilder(text);
        while (builder.length() > 0) {
            if (builder.length() > 15) {
                breakLines.add(builder.substring(0, 15));
                builder.delete(0, 15);
            } else {
                breakLines.add(builder.toString());
                builder.delete(0, builder.length());
            }
        }

        for (String line : breakLines) {
            Bitmap bitmap = renderLine(line, textPaint, density);
            // Lines whose bitmap could not be created are skipped. Lines from an earlier setText
            // stay in the list ahead of these.
            if (bitmap != null) {
                Item item = new Item();
                item.texture = new TextureImage(bitmap);
                item.texture.setOpaque(false);
                item.rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                item.bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                lines.add(item);
            }
        }

        // 20dp
        bottomMargin = (int) (density * 20 + 0.5f);
    }
}
