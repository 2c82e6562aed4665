// Stand-in for the GL renderer: a RelativeLayout whose content can be recorded.
package video.movieous.engine.view;

import android.content.Context;
import android.widget.RelativeLayout;

import video.movieous.engine.view.glview.GLViewHost;

public class URelativeLayout extends RelativeLayout implements GLViewHost {

    public URelativeLayout(Context context) {
        super(context);
    }
}
