/*
 * Plugin methods called from the web page that report app details and keep two consent flags. Each
 * method takes the JS callback id from element 0 of its arguments, builds a JSON result and
 * answers through JSUtil.execCallback with OK or ERROR. The camera and storage flags live in the
 * "USER_PERMISSION" preferences under "PERMISSION_" plus a suffix. The set methods write true, and
 * the has methods read the flag, defaulting to false, and show a toast when it is unset. These
 * flags record only what the page has reported and are never checked against Android's permission
 * state. getManifestInfo returns the manifest.json bundled in the assets, parsed as JSON.
 */
package com.qualelio.H5F954BBF.integrate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;
import android.widget.Toast;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemInformation extends StandardFeature {
    /**
     * Suffixes that form the stored keys, giving "PERMISSION_CAMERA" and "PERMISSION_STORAGE".
     */
    private final String PERMISSION_CAMERA_TEXT = "CAMERA";
    private final String PERMISSION_STORAGE_TEXT = "STORAGE";

    public void getCurrentTargetInfo(IWebview webview, JSONArray array) {
        String cbId = array.optString(0);
        JSONObject result = new JSONObject();
        try {
            Activity activity = webview.getActivity();
            // The identifier sent to the page is the installed package name.
            String packageName = activity.getApplicationInfo().packageName;
            result.put("identifier", packageName);
            JSUtil.execCallback(webview, cbId, result, JSUtil.OK, false);
        } catch (JSONException e) {
            JSUtil.execCallback(webview, cbId, result, JSUtil.ERROR, false);
        }
    }

    public void hasCameraAuthorized(IWebview webview, JSONArray array) {
        Log.d("SystemInformation", "has CameraAuthorized??");
        String cbId = array.optString(0);
        JSONObject result = new JSONObject();
        Context ctx = webview.getActivity().getApplicationContext();
        // Reads the stored consent flag, not whether Android has granted the camera permission.
        boolean has = getAuthorized(ctx, PERMISSION_CAMERA_TEXT);
        if (!has) {
            // The toast is only a hint; the callback below is still sent, with flag false.
            Toast.makeText(ctx, "需要您允许使用摄像头才能进行拍照并发布内容哦~", Toast.LENGTH_LONG).show();
        }
        try {
            // Here flag is a JSON boolean, while the set methods send the number 1.
            result.put("flag", has);
            JSUtil.execCallback(webview, cbId, result, JSUtil.OK, false);
        } catch (JSONException e) {
            JSUtil.execCallback(webview, cbId, result, JSUtil.ERROR, false);
        }
    }

    public void setCameraAuthorized(IWebview webview, JSONArray array) {
        Log.d("SystemInformation", "CameraAuthorized!!");
        String cbId = array.optString(0);
        JSONObject result = new JSONObject();
        try {
            Activity activity = webview.getActivity();
            Context ctx = activity.getApplicationContext();
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so a later has call in this process sees true.
            setAuthorized(ctx, PERMISSION_CAMERA_TEXT);
            result.put("flag", 1);
            JSUtil.execCallback(webview, cbId, result, JSUtil.OK, false);
        } catch (JSONException e) {
            JSUtil.execCallback(webview, cbId, result, JSUtil.ERROR, false);
        }
    }

    public void hasStorageAuthorized(IWebview webview, JSONArray array) {
        Log.d("SystemInformation", "has StorageAuthorized??");
        String cbId = array.optString(0);
        JSONObject result = new JSONObject();
        Context ctx = webview.getActivity().getApplicationContext();
        boolean has = getAuthorized(ctx,PERMISSION_STORAGE_TEXT);
        if (!has) {
            Toast.makeText(ctx, "需要您允许使用媒体内容（包含相册）和存储才能进行数据保存和资源更新哦~", Toast.LENGTH_LONG).show();
        }
        try {
            result.put("flag", has);
            JSUtil.execCallback(webview, cbId, result, JSUtil.OK, false);
        } catch (JSONException e) {
            JSUtil.execCallback(webview, cbId, result, JSUtil.ERROR, false);
        }
    }

    public void setStorageAuthorized(IWebview webview, JSONArray array) {
        Log.d("SystemInformation", "StorageAuthorized!!");
        String cbId = array.optString(0);
        JSONObject result = new JSONObject();
        try {
            Activity activity = webview.getActivity();
            Context ctx = activity.getApplicationContext();
            setAuthorized(ctx, PERMISSION_STORAGE_TEXT);
            result.put("flag", 1);
            JSUtil.execCallback(webview, cbId, result, JSUtil.OK, false);
        } catch (JSONException e) {
            JSUtil.execCallback(webview, cbId, result, JSUtil.ERROR, false);
        }
    }

    protected void setAuthorized(Context context, String auth) {
        SharedPreferences sp = context.getSharedPreferences("USER_PERMISSION", Context.MODE_PRIVATE);
        // Nothing here ever writes false, so once set a flag stays true until the app data is
        // cleared.
        sp.edit().putBoolean("PERMISSION_" + auth, true).apply();
    }

    protected boolean getAuthorized(Context context, String auth) {
        SharedPreferences sp = context.getSharedPreferences("USER_PERMISSION", Context.MODE_PRIVATE);
        // A flag never set reads as false.
        return sp.getBoolean("PERMISSION_" + auth, false);
    }

    public void getManifestInfo(IWebview webview, JSONArray array) {
        String cbId = array.optString(0);
        JSONObject result = new JSONObject();
        AssetManager am = webview.getContext().getAssets();
        try {
            // The path is inside the APK assets, not on device storage.
            BufferedReader reader = new BufferedReader(new InputStreamReader(am.open("apps/MeeFan/www/manifest.json")));
            String line;
            StringBuffer sb = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                // Lines are joined without their line breaks; valid JSON cannot hold raw line
                // breaks inside strings, so parsing is unaffected.
                sb.append(line);
            }
            reader.close();
            Log.d("systeminformation", sb.toString());
            JSONObject manifest = new JSONObject(sb.toString());
            // The payload is the parsed manifest itself; a read or parse failure sends an empty
            // object with ERROR.
            JSUtil.execCallback(webview, cbId, manifest, JSUtil.OK, false);
        } catch (JSONException|IOException e) {
            JSUtil.execCallback(webview, cbId, result, JSUtil.ERROR, false);
        }
    }
}
