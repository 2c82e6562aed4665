/*
 * Keeps an authorization status for the app, seeded from a reply and timestamp cached in shared
 * preferences and refreshed on a background thread once the cache period has passed. init loads
 * that cache and holds the application context; without it checkAsync starts nothing. configure
 * stores the credentials and starts a signed check, while verify with a URL matches that URL's
 * domain against a server-supplied list. Both paths write status, lastCheckTime and the cached
 * reply, which parseDomains and parseStatus turn into one of three states read through verify or
 * isAuthorized.
 */
package video.movieous.engine.base.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import video.movieous.engine.base.utils.CommonUtils;
import video.movieous.engine.base.utils.HttpConnection;
import video.movieous.engine.base.utils.ULog;

public class Authorization {
    private Context context;
    private String appId;
    private String sign;
    private String source;
    private String currentDomain;
    /**
     * When false, verify reports Authorized without any check.
     */
    private static boolean checkEnabled = true;

    /**
     * Milliseconds a check stays fresh; 0 until isExpired first computes it from the status at
     * that moment.
     */
    private long cacheDuration;
    private AuthStatus status = AuthStatus.UnCheck;
    private long lastCheckTime = 0;
    /**
     * Decoded body of the last cached reply, used by verify before any new check finishes.
     */
    private String domainList;

    private AuthCallback callback;

    /**
     * getInstance returns one shared instance, created when Holder is first loaded.
     */
    private static class Holder {
        private static final Authorization instance = new Authorization();
    }

    public static synchronized Authorization getInstance() {
        return Holder.instance;
    }

    public Authorization() {

    }

    /**
     * Only the first call with a non-null context takes effect. The ts entry is Base64 of the
     * decimal time, so stored Base64 of "5000" restores lastCheckTime to 5000; decoded text that
     * is not a number makes Long.valueOf throw NumberFormatException out of init.
     */
    public void init(Context context) {
        if (this.context != null || context == null) {
            return;
        }
        this.context = context.getApplicationContext();

        status = AuthStatus.UnCheck;
        SharedPreferences prefs = this.context.getSharedPreferences("movieous", Context.MODE_PRIVATE);
        String tsStr = prefs.getString("ts", "");
        String dsStr = prefs.getString("domainList", "");
        if (!"".equals(tsStr)) {
            byte[] decodeBytes = Base64.decode(tsStr, Base64.DEFAULT);
            lastCheckTime = Long.valueOf(new String(decodeBytes));
        }
        if (!TextUtils.isEmpty(dsStr)) {
            byte[] domainListBytes = Base64.decode(dsStr, Base64.DEFAULT);
            domainList = new String(domainListBytes);
        }
    }

    public void configure(String appId, String sign, String source) {
        this.appId = appId;
        this.sign = sign;
        this.source = source;
        verify();
    }

    /**
     * Passes no URL, so the signed check path runs.
     */
    public boolean verify() {
        return verify(null, null);
    }

    /**
     * Status is first set from the cached reply, then a background check may replace it later; the
     * return value reflects only the cached result, so both Authorized and UnCheck return true. A
     * given url keeps callback for checkDomain's error report.
     */
    public boolean verify(String url, AuthCallback callback) {
        if (!checkEnabled) {
            status = AuthStatus.Authorized;
            return true;
        }
        currentDomain = CommonUtils.getDomain(url);
        status = parseDomains(domainList, currentDomain);
        if (TextUtils.isEmpty(url)) {
            checkAsync(true);
        } else {
            this.callback = callback;
            checkAsync(false);
        }
        return status != AuthStatus.UnAuthorized;
    }

    /**
     * Whether the check has authorised; starts no check.
     */
    public boolean isAuthorized() {
        return status == AuthStatus.Authorized;
    }

    /**
     * Starts a thread only when init has run and the cache period has passed since lastCheckTime.
     */
    private void checkAsync(Boolean isEncrypted) {
        if (context != null && isExpired()) {
            if (isEncrypted) {
                new Thread(() -> checkSign()).start();
            } else {
                new Thread(() -> checkDomain()).start();
            }
        }
    }

    /**
     * Fetches the domain list for this app's package and matches currentDomain. HTTP 200 parses
     * the body, 401 gives UnAuthorized, any other code resets to UnCheck; each case then caches
     * the time and body, empty unless 200. An IOException leaves status, time and cache unchanged,
     * so a later verify tries again.
     */
    private void checkDomain() {
        String appId = getAppPackage();
        if ("".equals(appId)) {
            return;
        }

        String urlStr = "https://api.vidkit.example/api/v1/auth?appid=" + appId;
        URL url;
        try {
            url = new URL(urlStr);

            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            int code = conn.getResponseCode();
            String domainList = "";
            if (code == HttpURLConnection.HTTP_OK) {
                domainList = readStream(conn.getInputStream());
                status = parseDomains(domainList, currentDomain);
            } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                status = AuthStatus.UnAuthorized;
            } else {
                status = AuthStatus.UnCheck;
            }
            conn.disconnect();
            if (status == AuthStatus.UnAuthorized && callback != null) {
                callback.onAuthError("Url is invalid => " + currentDomain);
            }
            lastCheckTime = System.currentTimeMillis();
            saveCache(lastCheckTime, domainList);
        } catch (IOException e) {
        }
    }

    private String getAppPackage() {
        if (context != null) {
            return CommonUtils.getPackageName(context);
        } else {
            return "";
        }
    }

    private String readStream(InputStream stream) {
        // The \A delimiter matches only at input start, so next returns the whole stream as one
        // token; an empty stream gives "".
        Scanner scanner = new Scanner(stream).useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /**
     * With no domain the reply is read as a status object instead. Otherwise an empty list or a
     * reply without domains or with bad JSON gives UnCheck; a domains array gives Authorized on an
     * exact match and UnAuthorized if none matches, e.g. ["x","y"] with "y" is Authorized, with
     * "z" UnAuthorized.
     */
    private AuthStatus parseDomains(String domainList, String domain) {
        if (TextUtils.isEmpty(domain)) {
            return parseStatus(domainList);
        }
        AuthStatus result = AuthStatus.UnCheck;
        if (TextUtils.isEmpty(domainList)) {
            return result;
        }

        try {
            JSONObject obj = new JSONObject(domainList);
            if (obj.has("domains")) {
                JSONArray array = obj.optJSONArray("domains");
                result = AuthStatus.UnAuthorized;
                for (int i = 0; i < array.length(); i++) {
                    if (array.optString(i).equals(domain)) {
                        result = AuthStatus.Authorized;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ULog.i("AuthManager", "vidkit auth: " + result);
        return result;
    }

    /**
     * Stores both values as Base64 text under the keys init reads back. String.valueOf turns a
     * null reply into the text "null", which later fails JSON parsing and yields UnCheck.
     */
    private void saveCache(long lastCheckTime, String domainList) {
        SharedPreferences.Editor editor = context.getSharedPreferences("movieous", Context.MODE_PRIVATE).edit();
        String timestamp = Base64.encodeToString(String.valueOf(lastCheckTime).getBytes(), Base64.DEFAULT);
        editor.putString("ts", timestamp);
        editor.putString("domainList", Base64.encodeToString(String.valueOf(domainList).getBytes(), Base64.DEFAULT));
        editor.apply();
    }

    /**
     * Without a sign it sets UnAuthorized and reports through callback but leaves lastCheckTime
     * unchanged, so the next verify checks again. Otherwise it posts appid, sign and source as
     * JSON and sets status from the reply.
     */
    private void checkSign() {
        if (TextUtils.isEmpty(sign)) {
            ULog.e("AuthManager", "Unauthorized, sign is null!");
            status = AuthStatus.UnAuthorized;
            if (callback != null) {
                callback.onAuthError("Unauthorized, sign is null!");
            }
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("appid", appId);
            body.put("sign", sign);
            body.put("source", source);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        HttpConnection conn = new HttpConnection("POST",
                "https://api.vidkit.example/api/shortvideo/auth",
                body.toString());
        String responseMessage = conn.sendRequest(false);
        // The time is stamped whatever the reply, so even an UnCheck result waits out the cache
        // period.
        lastCheckTime = System.currentTimeMillis();
        ULog.d("AuthManager", responseMessage);
        saveCache(lastCheckTime, responseMessage);
        status = parseStatus(responseMessage);
    }

    /**
     * "ok" gives Authorized and "fail" UnAuthorized; any other value, a missing field, empty text
     * or bad JSON gives UnCheck.
     */
    private AuthStatus parseStatus(String responseMessage) {
        AuthStatus result = AuthStatus.UnCheck;
        if (TextUtils.isEmpty(responseMessage)) {
            return result;
        }

        try {
            JSONObject object = new JSONObject(responseMessage);
            String status = object.optString("status");
            if (status.equals("ok")) {
                result = AuthStatus.Authorized;
            } else if (status.equals("fail")) {
                result = AuthStatus.UnAuthorized;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ULog.i("AuthManager", "vidkit auth: " + result);
        return result;
    }

    /**
     * Authorized lasts 24 hours plus randomInt(0, 720) minutes, other states 1 hour plus
     * randomInt(0, 1800) seconds. A draw of 90 gives (1440 + 90) * 60 * 1000 = 91,800,000 ms; even
     * the largest draw stays within int range.
     */
    private long computeCacheDuration(AuthStatus status) {
        if (status == AuthStatus.Authorized) {
            return (24 * 60 + CommonUtils.randomInt(0, 12 * 60)) * 60 * 1000;
        } else {
            return 60 * 60 * 1000 + CommonUtils.randomInt(0, 30 * 60) * 1000;
        }
    }

    /**
     * cacheDuration is computed at the first call and reused. With nothing cached lastCheckTime is
     * 0, so the difference is the whole clock value and a check runs.
     */
    private boolean isExpired() {
        long now = System.currentTimeMillis();
        long diff = now - lastCheckTime;
        if (cacheDuration == 0) {
            cacheDuration = computeCacheDuration(status);
        }
        return diff > cacheDuration;
    }

    /**
     * verify's return treats UnCheck as passing.
     */
    private enum AuthStatus {
        UnCheck,
        Authorized,
        UnAuthorized
    }
}
