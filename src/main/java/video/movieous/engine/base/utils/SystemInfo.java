/*
 * Builds a one-line description of the device, OS version, ABI and host app, and exposes the
 * package name as the app id.
 */
package video.movieous.engine.base.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public final class SystemInfo {
    public static String getDeviceInfo(Context context) {
        // If the package lookup fails, version stays empty and the line ends after the package
        // name.
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // version unknown
        }
        // Only the first ABI in SUPPORTED_ABIS is reported.
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + "), ABI " + Build.SUPPORTED_ABIS[0]
                + ", app " + context.getPackageName() + " " + version;
    }

    public static String getAppId(Context context) {
        return context.getPackageName();
    }
}
