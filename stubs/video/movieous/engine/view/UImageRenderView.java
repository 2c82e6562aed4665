// Stand-in for the GL renderer: the view that shows the photo movie. Its renderer asks it to
// redraw; it has no render thread to pause, so resuming only asks for a redraw.
package video.movieous.engine.view;

import android.content.Context;
import android.view.View;

public class UImageRenderView extends View {

    public UImageRenderView(Context context) {
        super(context);
    }

    public void onResume() {
        postInvalidate();
    }

    public void onPause() {
    }
}
