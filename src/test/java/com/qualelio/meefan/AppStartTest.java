/*
 * Robolectric tests of the start path: the consent screen AuthorizationView, the Splash screen and
 * the Application object. Consent state lives in the NB_FIRST_START preferences, which the tests
 * both read and edit directly. Accepting, exiting or a stored LAST_VERSION decides whether the
 * next start shows the consent page or forwards straight to the runtime entry. Each screen is
 * driven by clicking its buttons, then checking the activity it started next and whether it is
 * finishing.
 */
package com.qualelio.meefan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import io.dcloud.PandoraEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import video.movieous.engine.base.auth.Authorization;
import video.movieous.shortvideo.UShortVideoEnv;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Read with a default of true, so the check after accepting passes only when accepting
     * actually wrote FIRST_START as false.
     */
    private final SharedPreferences firstStart = app.getSharedPreferences("NB_FIRST_START", Context.MODE_PRIVATE);

    /**
     * setup() runs create, start and resume, so any redirect a screen makes while starting has
     * happened before the test looks.
     */
    private <T extends Activity> T start(Class<T> c) {
        return Robolectric.buildActivity(c).setup().get();
    }

    /**
     * Takes the most recent started intent off the shadow's queue; with nothing started,
     * getNextStartedActivity gives null and this throws.
     */
    private String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void consentOnFirstStartThenAcceptThenLaterStartGoesToRuntime() {
        AuthorizationView a = start(AuthorizationView.class);
        assertEquals("file:///android_asset/auth.html",
                shadowOf((WebView) a.findViewById(R.id.authContentView)).getLastLoadedUrl());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.okAuthorizationButton).performClick();
        assertFalse(firstStart.getBoolean("FIRST_START", true));
        assertEquals(Splash.class.getName(), next(a));
        assertTrue(a.isFinishing());

        // A second launch sees FIRST_START false, so it forwards to the runtime and finishes
        // without showing the consent page.
        AuthorizationView later = start(AuthorizationView.class);
        assertEquals(PandoraEntry.class.getName(), next(later));
        assertTrue(later.isFinishing());
    }

    @Test
    public void exitShowsConsentAgainNextTimeAndAnUpgradeShowsItOnce() {
        AuthorizationView a = start(AuthorizationView.class);
        a.findViewById(R.id.exitAuthorizationButton).performClick();
        assertTrue(a.isFinishing());
        assertTrue(AuthorizationView.isFirstStart(app));

        // commit() writes synchronously, so the next isFirstStart reads these values; FIRST_START
        // false with LAST_VERSION 669 still counts as a first start, and showing the screen once
        // clears that.
        firstStart.edit().putBoolean("FIRST_START", false).putInt("LAST_VERSION", 669).commit();
        assertTrue(AuthorizationView.isFirstStart(app));
        assertFalse(start(AuthorizationView.class).isFinishing());
        assertFalse(AuthorizationView.isFirstStart(app));
    }

    @Test
    public void splashOkOpensRuntimeAndFinishes() {
        Splash s = start(Splash.class);
        s.findViewById(R.id.okButton).performClick();
        assertEquals(PandoraEntry.class.getName(), next(s));
        assertTrue(s.isFinishing());
    }

    @Test
    public void applicationInitialisesSdkAndLicenceIsRefused() {
        assertTrue(app instanceof Application);
        assertSame(app, MeeFanApplication.getInstance());
        // The test relies on this call not throwing, which it only does after the Application has
        // set up the short-video environment.
        UShortVideoEnv.checkInitialized();
        assertFalse(Authorization.getInstance().isAuthorized());
    }

    @Test
    public void todayFirstStartIsTrueOnceADay() {
        // The first call of the day records the day and returns true, a second call returns false,
        // and overwriting startAppTime with an earlier day makes it true again.
        assertTrue(AuthorizationView.isTodayFirstStartApp(app));
        assertFalse(AuthorizationView.isTodayFirstStartApp(app));
        app.getSharedPreferences("NB_TODAY_FIRST_START_APP", Context.MODE_PRIVATE).edit().putString("startAppTime", "2020-01-08").commit();
        assertTrue(AuthorizationView.isTodayFirstStartApp(app));
    }
}
