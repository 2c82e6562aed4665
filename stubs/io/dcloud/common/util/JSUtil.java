// Stand-in for the 5+ runtime host: completes a JS call in the web view that made it.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

public class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 9;

    public static void execCallback(IWebview webview, String callbackId, JSONObject message, int status, boolean keepCallback) {
        webview.evalJS("plus.bridge.callbackFromNative(" + JSONObject.quote(callbackId) + ", {\"status\":" + status
                + ",\"message\":" + message + ",\"keepCallback\":" + keepCallback + "});");
    }
}
