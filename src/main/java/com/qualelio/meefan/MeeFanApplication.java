/*
 * Application class that extends DCloudApplication and adds no startup work.
 */
package com.qualelio.meefan;

import io.dcloud.application.DCloudApplication;

public class MeeFanApplication extends DCloudApplication
{
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
