/*
 * Two JS-callable plugin methods that answer through the callback id passed as the first argument.
 * One returns this app's package name under "identifier". The other reads the bundled
 * manifest.json asset, parses it and returns the parsed object. On a JSON or read failure, either
 * one calls back with JSUtil.ERROR and the object built so far.
 */
package com.qualelio.meefan.integrate;

import android.content.res.AssetManager;
import android.util.Log;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemInformation extends StandardFeature{
	public void getCurrentTargetInfo(IWebview pWebview,JSONArray array) {
		// 获取JS层传递过来的第一个参数，作为回调函数的ID
		String callbackId=array.optString(0);
		JSONObject result = new JSONObject();
		try {
			// 从安卓系统中获取当前应用的id
			String identifier = pWebview.getActivity().getApplicationInfo().packageName;
			result.put("identifier",identifier);
			// 执行回调函数，返回JSUtil.OK或JSUtil.ERROR都会回调JS层
			JSUtil.execCallback(pWebview,callbackId,result, JSUtil.OK,false);
		} catch (JSONException e) {
			JSUtil.execCallback(pWebview,callbackId,result, JSUtil.ERROR,false);
		}
	}

	public void getManifestInfo(IWebview pWebview,JSONArray array) {
		// 获取JS层传递过来的第一个参数，作为回调函数的ID
		String callbackId=array.optString(0);
		JSONObject result = new JSONObject();
		AssetManager am = pWebview.getContext().getAssets();

		try {
			// The path is relative to the APK's assets folder.
			BufferedReader in = new BufferedReader(new InputStreamReader(am.open("apps/MeeFan/www/manifest.json")));
			StringBuffer manifest = new StringBuffer();
			String line = null;
			while ((line = in.readLine()) != null) {
				// Lines are joined without separators; JSON still parses because line breaks
				// between tokens are only whitespace.
				manifest.append(line);
			}
			in.close();

			Log.d("systeminformation", manifest.toString());
			JSONObject manifestJSON = new JSONObject(manifest.toString());
			JSUtil.execCallback(pWebview,callbackId, manifestJSON, JSUtil.OK,false);
		} catch (JSONException | IOException e) {
			// The error callback sends the empty result object, not any partly read manifest.
			JSUtil.execCallback(pWebview,callbackId, result, JSUtil.ERROR,false);
		}
	}
}
