package video.movieous.engine.view;

import android.content.Context;
import android.widget.TextView;

/**
 * A text layer over the preview; the SDK turns it into an image sticker.
 */
public class UTextView extends TextView {

    /**
     * XML inflation needs a (Context, AttributeSet) constructor, which this class lacks.
     */
    public UTextView(Context context) {
        super(context);
    }
}
