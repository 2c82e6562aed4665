/*
 * Starts the short-video SDK during app startup, after the base application's own setup.
 */
package com.qualelio.meefan;

import video.movieous.shortvideo.UShortVideoEnv;

public class Application extends MeeFanApplication {
    private static final String MOVIEOUS_SIGN = "YOUR_MOVIEOUS_SIGN";

    @Override
    public void onCreate() {
        super.onCreate();
        // Passes the base context and the signature string declared above.
        UShortVideoEnv.init(getBaseContext(),MOVIEOUS_SIGN);
    }
}
