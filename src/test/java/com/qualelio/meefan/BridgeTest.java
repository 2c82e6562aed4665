/*
 * Tests feature calls that JavaScript makes into native code through the runtime host activity.
 * call passes the action to host.exec with the callback id cb1, and callback takes the last script
 * the host evaluated in its WebView, checks that it answers cb1, and parses the span from the
 * first to the last brace as the JSON result. The tests cover system-information answers, the
 * error path when bundled files cannot be read, and the recorder result handed back through an
 * activity result.
 */
package com.qualelio.meefan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.dcloud.PandoraEntry;
import io.dcloud.common.util.JSUtil;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /** A host whose bundled files cannot be read. */
    public static class NoAssetsEntry extends PandoraEntry {
        /**
         * Every asset read made through getContext goes to the system AssetManager instead of the
         * app's own, which is what makes the manifest unreadable for this host.
         */
        @Override
        public Context getContext() {
            return new ContextWrapper(this) {
                @Override
                public AssetManager getAssets() {
                    return Resources.getSystem().getAssets();
                }
            };
        }
    }

    /**
     * Not final, because one test swaps in a NoAssetsEntry host, and call always uses whatever
     * host this holds.
     */
    private PandoraEntry host = Robolectric.buildActivity(PandoraEntry.class).setup().get();

    /** Calls the feature as the runtime does and returns the callback {status, message, keepCallback}. */
    private JSONObject call(String feature, String action) throws Exception {
        // The argument array holds only the callback id, at index 0.
        host.exec(feature, action, new JSONArray().put("cb1"));
        return callback();
    }

    private JSONObject callback() throws Exception {
        // Relies on the host having placed its WebView as the first child of the content view.
        WebView web = (WebView) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // The script itself is the assertion message, so a failing run shows what was actually
        // evaluated.
        assertTrue(js, js.startsWith("plus.bridge.callbackFromNative(\"cb1\""));
        // Cutting from the first brace to the last keeps the whole result object, including any
        // nested message object.
        return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
    }

    @Test
    public void systemInformationFeatures() throws Exception {
        JSONObject r = call("SystemInformation", "getCurrentTargetInfo");
        assertEquals(JSUtil.OK, r.getInt("status"));
        assertEquals("com.qualelio.meefan", r.getJSONObject("message").getString("identifier"));

        assertEquals("MeeFan", call("SystemInformation", "getManifestInfo").getJSONObject("message").getString("id"));

        // Before setCameraAuthorized the answer is false and a toast is raised; once it reports 1
        // the same query is true, while storage stays false.
        r = call("SystemInformation", "hasCameraAuthorized");
        assertFalse(r.getJSONObject("message").getBoolean("flag"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("需要您允许使用摄像头"));
        assertEquals(1, call("SystemInformation", "setCameraAuthorized").getJSONObject("message").getInt("flag"));
        assertTrue(call("SystemInformation", "hasCameraAuthorized").getJSONObject("message").getBoolean("flag"));
        assertFalse(call("SystemInformation", "hasStorageAuthorized").getJSONObject("message").getBoolean("flag"));
    }

    @Test
    public void manifestThatCannotBeReadGivesErrorWithEmptyObject() throws Exception {
        // Must be rebuilt before calling, since call and callback both read the host field.
        host = Robolectric.buildActivity(NoAssetsEntry.class).setup().get();
        JSONObject r = call("SystemInformation", "getManifestInfo");
        assertEquals(JSUtil.ERROR, r.getInt("status"));
        // An error result still carries a message object, empty rather than missing.
        assertEquals(0, r.getJSONObject("message").length());
    }

    @Test
    public void startRecordShortVideoReturnsTheSavedFileOrACancel() throws Exception {
        host.exec("ShortVideo", "StartRecordShortVideo", new JSONArray().put("cb1"));
        // The recorder screen is started for a result with request code 1; receiveResult below
        // answers that same intent.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(com.qualelio.meefan.activities.ShortVideo.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        File clip = File.createTempFile("clip", ".mp4");
        // A few bytes make the clip non-empty, so the returned contents can be compared byte for
        // byte with the file.
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("file_path", clip.getPath()));
        JSONObject m = callback().getJSONObject("message");
        assertEquals(Activity.RESULT_OK, m.getInt("result"));
        // The expected string is built with NO_WRAP, so any line breaks in the returned base64
        // would fail the comparison.
        assertEquals("data:video/mp4;base64," + Base64.encodeToString(Files.readAllBytes(clip.toPath()), Base64.NO_WRAP),
                m.getString("contents"));
        // Only the prefix of the cover is checked; its JPEG bytes are not compared.
        assertTrue(m.getString("cover").startsWith("data:image/jpeg;base64,"));

        host.exec("ShortVideo", "StartRecordShortVideo", new JSONArray().put("cb1"));
        started = shadowOf(host).getNextStartedActivityForResult();
        // A cancelled recording yields a message holding only result, 0, the value of
        // RESULT_CANCELED.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("{\"result\":0}", callback().getJSONObject("message").toString());
    }
}
