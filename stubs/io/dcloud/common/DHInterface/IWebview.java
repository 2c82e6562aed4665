// Stand-in for the 5+ runtime host: the web view that made a JS call.
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

public interface IWebview {
    Context getContext();

    Activity getActivity();

    IFrameView obtainFrameView();

    void evalJS(String js);
}
