/*
 * Application subclass that only hands startup to DCloudApplication.
 */
package com.qualelio.H5F954BBF;

import io.dcloud.application.DCloudApplication;

public class MeeFanApplication extends DCloudApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }


}
