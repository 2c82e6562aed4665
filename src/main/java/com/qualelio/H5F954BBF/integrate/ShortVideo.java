/*
 * Plugin method called from the web page that opens the recording activity and reports its outcome
 * to a JS callback. It registers a one-shot listener for activity results, then starts the
 * activity with request code 1. When the result arrives, it sends JSON with the raw result code.
 * On RESULT_OK it adds the video as a base64 data URL and a JPEG cover frame. The callback id and
 * webview are kept in fields shared with the listener, so a second call before the first result
 * replaces both.
 */
package com.qualelio.H5F954BBF.integrate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Base64;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ISysEventListener;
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

    /**
     * Read inside the listener instead of the local cbId, so they always point at the latest call.
     */
    private String callbackId;
    private IWebview webview;

    public void StartRecordShortVideo(IWebview pWebview, JSONArray array) {
        // Element 0 of the argument array is the JS callback id.
        String cbId = array.optString(0);
        webview = pWebview;
        callbackId = cbId;
        Intent intent = new Intent(pWebview.getContext(), com.qualelio.H5F954BBF.activities.ShortVideo.class);
        Activity activity = pWebview.getActivity();
        final IApp app = pWebview.obtainFrameView().obtainApp();

        // Registered before startActivityForResult so the result cannot arrive before anyone is
        // listening.
        app.registerSysEventListener(new ISysEventListener() {
            @Override
            public boolean onExecute(SysEventType eventType, Object o) {

                Object[] args = (Object[]) o;
                int requestCode = ((Integer) args[0]).intValue();
                int resultCode = ((Integer) args[1]).intValue();
                Intent data = (Intent) args[2];
                if (eventType == SysEventType.onActivityResult) {
                    // Removes itself at the first activity result whatever its request code, so
                    // each call handles one result.
                    app.unregisterSysEventListener(this, SysEventType.onActivityResult);
                    // Matches the request code passed to startActivityForResult at the end of this
                    // method.
                    if (requestCode == 1) {
                        JSONObject result = new JSONObject();
                        int status = JSUtil.OK;
                        try {
                            // The raw code is sent as is, for example -1 for RESULT_OK and 0 for
                            // RESULT_CANCELED; a cancel sends only this field, with status OK.
                            result.put("result", resultCode);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (resultCode == Activity.RESULT_OK) {//to save video file and go back

                            String filePath = data.getStringExtra("file_path");

                            String fileBase64 = "";
                            String coverBase64 = "";
                            // If the file is missing, contents and cover stay empty strings and
                            // the status stays OK.
                            File file = new File(filePath);
                            if (file.exists()) {
                                try (FileInputStream fileInputStream = new FileInputStream(file)) {
                                    byte[] buffer = new byte[fileInputStream.available()];
                                    fileInputStream.read(buffer);
                                    // NO_WRAP isn't set, so the base64 text is broken into lines
                                    // ending in CRLF.
                                    fileBase64 = "data:video/mp4;base64," + Base64.encodeToString(buffer, Base64.CRLF);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    // A read failure still sends the callback, but with status
                                    // ERROR and contents still empty.
                                    status = JSUtil.ERROR;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    status = JSUtil.ERROR;
                                }

                                MediaMetadataRetriever media = new MediaMetadataRetriever();
                                media.setDataSource(filePath);
                                // Without a time argument the retriever picks a frame itself, and
                                // the result may be null.
                                Bitmap cover = media.getFrameAtTime();
                                try {
                                    media.release();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // bitmapToBase64 encodes JPEG, and a null frame yields the text "null".
                                coverBase64 = "data:image/jpeg;base64," + bitmapToBase64(cover);
                            }

                            try {
                                result.put("contents", fileBase64);
                                result.put("cover", coverBase64);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Sent once for each request-code-1 result; false means the JS side gets
                        // no further calls on this id.
                        JSUtil.execCallback(webview, callbackId, result, status, false);

                    }
                }
                return false;
            }
        }, SysEventType.onActivityResult);
        activity.startActivityForResult(intent, 1);
    }

    /**
     * bitmap转为base64
     */
    public String bitmapToBase64(Bitmap bitmap) {

        // Stays null for a null bitmap, and the caller then prints it as "null".
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // Quality 100 is the highest JPEG setting.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                // ByteArrayOutputStream.close has no effect, so toByteArray still returns the
                // data, and closing again in finally is harmless.
                byte[] bitmapBytes = baos.toByteArray();
                // DEFAULT wraps the output with "\n" line breaks, unlike the CRLF used for the
                // video.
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
