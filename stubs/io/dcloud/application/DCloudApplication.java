// Stand-in for the 5+ runtime host: its base application, which answers getInstance() with the live one.
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
    private static DCloudApplication instance;

    public DCloudApplication() {
        instance = this;
    }

    public static DCloudApplication getInstance() {
        return instance;
    }
}
