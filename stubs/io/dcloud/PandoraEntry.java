// Stand-in for the 5+ runtime host: the activity holding the web app's web view. It answers the
// bridge as IWebview/IFrameView/IApp, dispatches a JS call to the feature class registered in
// assets/data/dcloud_properties.xml, and forwards onActivityResult to the registered listeners.
package io.dcloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.webkit.WebView;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IFrameView;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.ISysEventListener.SysEventType;
import io.dcloud.common.DHInterface.IWebview;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

public class PandoraEntry extends Activity implements IWebview, IFrameView, IApp {
    private final Map<String, Object> features = new HashMap<>();
    private final List<ISysEventListener> resultListeners = new ArrayList<>();
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
    }

    /** The host's part of a JS call plus.bridge.exec(feature, action, args). */
    public void exec(String feature, String action, JSONArray args) {
        runOnUiThread(() -> {
            try {
                Object target = features.get(feature);
                if (target == null) {
                    target = Class.forName(featureClass(feature)).newInstance();
                    features.put(feature, target);
                }
                target.getClass().getMethod(action, IWebview.class, JSONArray.class).invoke(target, this, args);
            } catch (Exception e) {
                throw new RuntimeException(feature + "." + action, e);
            }
        });
    }

    private String featureClass(String feature) throws Exception {
        try (InputStream in = getAssets().open("data/dcloud_properties.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "feature".equals(parser.getName())
                        && feature.equals(parser.getAttributeValue(null, "name"))) {
                    return parser.getAttributeValue(null, "value");
                }
            }
        }
        throw new ClassNotFoundException("feature not registered: " + feature);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ISysEventListener listener : new ArrayList<>(resultListeners)) {
            listener.onExecute(SysEventType.onActivityResult, new Object[]{requestCode, resultCode, data});
        }
    }

    @Override
    public void registerSysEventListener(ISysEventListener listener, SysEventType type) {
        // The type argument is ignored, so every listener gets each onActivityResult, unlike the
        // real runtime, which delivers to a listener only the event type it registered for.
        resultListeners.add(listener);
    }

    @Override
    public void unregisterSysEventListener(ISysEventListener listener, SysEventType type) {
        resultListeners.remove(listener);
    }

    @Override
    public void evalJS(String js) {
        Log.i("PandoraEntry", js);
        webView.evaluateJavascript(js, null);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public IFrameView obtainFrameView() {
        return this;
    }

    @Override
    public IApp obtainApp() {
        return this;
    }
}
