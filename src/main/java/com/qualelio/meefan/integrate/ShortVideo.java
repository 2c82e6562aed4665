/*
 * Exposes a JS-callable plugin method that opens the recording activity and reports its outcome to
 * the calling page. StartRecordShortVideo keeps the webview and callback id in fields and
 * registers an onActivityResult listener on the DCloud app. It then starts the activity with
 * request code 1. When the activity returns, the listener builds a JSON object holding "result"
 * (the result code). On RESULT_OK it adds "contents", the whole MP4 as a base64 data URL, and
 * "cover", a JPEG frame as a base64 data URL, then runs the JS callback.
 */
package com.qualelio.meefan.integrate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Base64;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IFrameView;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.ISysEventListener.SysEventType;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShortVideo extends StandardFeature {

    private IWebview webview;
    private String callbackId;

    public void StartRecordShortVideo(IWebview iWebview, JSONArray jsonArray) {

        // The first JS argument is the callback id; optString yields "" when it is missing.
        String callbackId = jsonArray.optString(0);

        // The listener reads the callbackId field, not this local, so a second call before the
        // result arrives redirects the reply to the newer callback.
        this.webview = iWebview;
        this.callbackId = callbackId;

        Intent intent = new Intent(iWebview.getContext(), com.qualelio.meefan.activities.ShortVideo.class);
        Activity activity = iWebview.getActivity();
        IFrameView frameView = iWebview.obtainFrameView();
        IApp app = frameView.obtainApp();

        app.registerSysEventListener(new ISysEventListener() {
            @Override
            public boolean onExecute(SysEventType sysEventType, Object o) {
                // The payload is unpacked as request code, result code and data intent before the
                // event type is checked.
                Object[] objects = (Object[]) o;
                int requestCode = (int) objects[0];
                int resultCode = (int) objects[1];
                Intent data = (Intent) objects[2];
                if (sysEventType == SysEventType.onActivityResult) {
                    // 移除事件监听
                    app.unregisterSysEventListener(this, SysEventType.onActivityResult);
                    // 因为可能存在多个startActivityForResult()方法调用，所以需要根据requestCode判断是否是当前需要的返回数据
                    switch (requestCode) {
                        case 1:
                            JSONObject jsonObject = new JSONObject();
                            // Status stays OK unless reading the file throws; a missing file still
                            // gives OK with empty "contents" and "cover".
                            int status = JSUtil.OK;
                            try {
                                jsonObject.put("result", resultCode);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if(resultCode == Activity.RESULT_OK) {
                                String filePath = data.getStringExtra("file_path");
                                String contents = "";
                                String cover = "";

                                File file = new File(filePath);
                                if (file.exists()) {
                                    try (FileInputStream dataFile = new FileInputStream(file)) {
                                        // The whole clip is read into one buffer sized by
                                        // available(), so memory use grows with clip length;
                                        // NO_WRAP keeps the base64 on one line for the data URL.
                                        int length = dataFile.available();
                                        byte[] buffer = new byte[length];
                                        dataFile.read(buffer);
                                        contents = "data:video/mp4;base64," + Base64.encodeToString(buffer, Base64.NO_WRAP);
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                        status = JSUtil.ERROR;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        status = JSUtil.ERROR;
                                    }
                                    MediaMetadataRetriever media = new MediaMetadataRetriever();
                                    media.setDataSource(filePath);
                                    Bitmap coverBitmap = media.getFrameAtTime();
                                    try {
                                        media.release();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    // The cover is encoded as JPEG; a null frame gives the string
                                    // "null" after the prefix.
                                    cover = "data:image/jpeg;base64," + bitmapToBase64(coverBitmap);
                                }
                                try {
                                    jsonObject.put("contents", contents);
                                    jsonObject.put("cover", cover);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Runs for every request-code-1 result, cancel included, which then
                            // carries only "result"; false means the callback is not kept.
                            JSUtil.execCallback(webview, ShortVideo.this.callbackId, jsonObject, status, false);
                            break;
                    }
                }
                return false;
            }
        }, SysEventType.onActivityResult);

        activity.startActivityForResult(intent, 1);

    }

    /**
     * Encodes a bitmap as quality-100 JPEG in base64 and returns null for a null bitmap.
     * Base64.DEFAULT inserts line breaks, unlike the NO_WRAP used for the video. Reading
     * toByteArray after close is fine, since closing a ByteArrayOutputStream has no effect.
     */
    public String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
