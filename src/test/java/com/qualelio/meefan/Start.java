package com.qualelio.meefan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import io.dcloud.PandoraEntry;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does (its Application, then the launcher activity) and prints the screen.
 * Not a test: run it with mvn -q test -Dtest=Start#start (or Start#bridge).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The intent the launcher would use. It is null when the manifest names no launcher
        // activity, and then the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is taken from the manifest, and the intent is passed so the activity sees what
        // a real launch gives it.
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("application: " + app.getClass().getName());
        System.out.println("screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
    }

    /** One JS call through the host, as the web app makes it, and the callback it gets. */
    @Test
    public void bridge() {
        PandoraEntry host = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        host.exec("SystemInformation", "getCurrentTargetInfo", new JSONArray().put("cb1"));
        WebView web = (WebView) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println(shadowOf(web).getLastEvaluatedJavascript());
    }

    /**
     * Prints only what is on screen: a web view's loaded URL, a text view's text under its
     * lowercased class name, and the children of groups.
     */
    private static void print(View v) {
        // isShown also checks the ancestors, so a hidden group skips its whole subtree.
        if (!v.isShown()) {
            return;
        }
        // WebView comes first because it is itself a ViewGroup and would otherwise be walked as
        // one.
        if (v instanceof WebView) {
            System.out.println("  web page: " + shadowOf((WebView) v).getLastLoadedUrl());
        } else if (v instanceof TextView) {
            System.out.println("  " + v.getClass().getSimpleName().toLowerCase() + ": " + ((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
