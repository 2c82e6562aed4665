/*
 * Decides on every launch whether to show a consent page or skip it, using the "NB_FIRST_START"
 * preferences. The page is shown while FIRST_START is unset or true, or when the stored
 * LAST_VERSION is older than the build. Accepting clears FIRST_START and moves on to Splash.
 * Exiting just closes and writes nothing, so the page returns next time. Otherwise control passes
 * straight to PandoraEntry. A separate static helper tracks the first launch of each day in its
 * own preferences file.
 */
package com.qualelio.meefan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import io.dcloud.PandoraEntry;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AuthorizationView extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isFirstStart has to run before setVersion overwrites LAST_VERSION; in the other order
        // the version check could never see an older value.
        if (isFirstStart(this)) {
            // The version is stored before the page is shown, so after an upgrade (FIRST_START
            // already false) the page appears on that launch only, even if the user exits without
            // accepting.
            setVersion(this);
            setContentView(R.layout.authorization_layout);
            initViews(this);
            return;
        }
        setVersion(this);
        startActivity(new Intent(this, PandoraEntry.class));
        finish();
    }

    /**
     * Loads the bundled auth.html into the web view and wires the two buttons; only the accept
     * button changes stored state.
     */
    protected void initViews(final Context context) {
        ((WebView) findViewById(R.id.authContentView)).loadUrl("file:///android_asset/auth.html");
        findViewById(R.id.exitAuthorizationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuthorizationView.this.finish();
            }
        });
        findViewById(R.id.okAuthorizationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously, so the cleared flag is on disk before Splash
                // starts.
                context.getSharedPreferences("NB_FIRST_START", MODE_PRIVATE).edit().putBoolean("FIRST_START", false).commit();
                AuthorizationView.this.start();
            }
        });
    }

    protected void start() {
        startActivity(new Intent(this, Splash.class));
        finish();
    }

    protected void setVersion(Context context) {
        context.getSharedPreferences("NB_FIRST_START", MODE_PRIVATE).edit().putInt("LAST_VERSION", BuildConfig.VERSION_CODE).commit();
    }

    /**
     * True while FIRST_START is unset or true, or when the stored version is below VERSION_CODE; a missing
     * version reads as -1 and so counts as first start.
     */
    public static boolean isFirstStart(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("NB_FIRST_START", MODE_PRIVATE);
        if (prefs.getBoolean("FIRST_START", true)) {
            return true;
        }
        int version = prefs.getInt("LAST_VERSION", -1);
        System.out.println("VERSION: " + BuildConfig.VERSION_CODE + "," + version);
        return BuildConfig.VERSION_CODE > version;
    }

    /**
     * True only for the first call on a given calendar day, which also stores today as yyyy-MM-dd;
     * later calls that day see equal strings and return false; any exception also yields true.
     */
    public static boolean isTodayFirstStartApp(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("NB_TODAY_FIRST_START_APP", MODE_PRIVATE);
            // With nothing stored the fallback date is compared instead, so the very first call
            // returns true unless today equals that fallback.
            String time = prefs.getString("startAppTime", "2020-01-08");
            String newTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            if (TextUtils.isEmpty(newTime) || TextUtils.isEmpty(time)) {
                return false;
            }
            if (time.equals(newTime)) {
                return false;
            }
            prefs.edit().putString("startAppTime", newTime).commit();
            return true;
        } catch (Exception e) {
            return true;
        }
    }
}
