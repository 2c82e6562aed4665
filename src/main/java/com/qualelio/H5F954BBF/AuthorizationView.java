/*
 * Decides at launch whether to show a consent screen or go straight into the app, keeping its
 * state in the "NB_FIRST_START" preferences as a FIRST_START flag and a LAST_VERSION code.
 * isFirstStart reports true while the flag has never been cleared, or when this build's version
 * code is higher than the stored one. onCreate asks isFirstStart before setVersion stores the
 * current code, so the check compares against the previous install. On a first start it shows a
 * WebView with exit and accept buttons, and accepting clears the flag and opens Splash. Otherwise
 * it opens PandoraEntry at once.
 */
package com.qualelio.H5F954BBF;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;

import com.qualelio.meefan.Splash;

import io.dcloud.PandoraEntry;

public class AuthorizationView extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setVersion below, or the stored code would always equal the current one
        // and an upgrade would never be seen.
        if (this.isFirstStart(this)) {
            this.setVersion(this);
            this.setContentView(R.layout.authorization_layout);
            this.initViews(this);
        } else {
            this.setVersion(this);
            Intent intent = new Intent(this, PandoraEntry.class);
            startActivity(intent);
            finish();
        }
    }

    protected void initViews(Context context) {
        WebView view = findViewById(R.id.authContentView);
        view.loadUrl("https://www.app-portal.example/about/protect.html");
        Button exitButton = findViewById(R.id.exitAuthorizationButton);
        exitButton.setOnClickListener((v -> {
            // Leaves FIRST_START untouched, so a user who never accepts sees this screen again on
            // the next launch.
            finish();
        }));
        Button okButton = findViewById(R.id.okAuthorizationButton);
        okButton.setOnClickListener((v -> {
            SharedPreferences sp = context.getSharedPreferences("NB_FIRST_START", MODE_PRIVATE);
            // Only accepting clears the flag; after that, only a higher version code brings the
            // screen back.
            sp.edit().putBoolean("FIRST_START", false).apply();
            this.start();
        }));

    }

    protected void start() {
        Intent intent = new Intent(this, Splash.class);
        startActivity(intent);
        finish();
    }

    protected void setVersion(Context context) {
        SharedPreferences sp = context.getSharedPreferences("NB_FIRST_START", MODE_PRIVATE);
        sp.edit().putInt("LAST_VERSION", BuildConfig.VERSION_CODE).apply();
    }

    /**
     * Missing keys default to true and -1. With VERSION_CODE 673: a stored 672 gives true, a
     * stored 673 gives false, and no stored value (-1) gives true.
     */
    public static boolean isFirstStart(Context context) {
        SharedPreferences sp = context.getSharedPreferences("NB_FIRST_START", MODE_PRIVATE);
        boolean isFirst = sp.getBoolean("FIRST_START", true);
        if (isFirst) {
            return true;
        } else {
            // Also treat an upgraded app version as a first start
            int version = sp.getInt("LAST_VERSION", -1);
            System.out.println("VERSION: " + BuildConfig.VERSION_CODE + "," + version);
            return BuildConfig.VERSION_CODE > version;
        }
    }

}
