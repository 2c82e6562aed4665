// Stand-in for the GL renderer: a LinearLayout whose content can be recorded.
package video.movieous.engine.view;

import android.content.Context;
import android.widget.LinearLayout;

import video.movieous.engine.view.glview.GLViewHost;

public class ULinearLayout extends LinearLayout implements GLViewHost {

    public ULinearLayout(Context context) {
        super(context);
    }
}
