/*
 * Reports app and device facts: the app's version name and code from its own package info, the
 * ANDROID_ID setting, the SDK level, and the device model and release. All of these go through the
 * Application held in AL except the SDK level and device details. The version getters fall back to
 * "Unknown" or -1 when no application is set yet or the package lookup fails.
 */
package il.co.evvelia.aipmlib;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

public class AL_Info {

    public static String getApplicationVersionName() {
        Application app = getApplication();
        if (app == null)
            return "Unknown";
        try {
            PackageInfo pinfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            return pinfo.versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            return "Unknown";
        }
    }

    public static int getApplicationVersionCode() {
        Application app = getApplication();
        if (app == null)
            return -1;
        try {
            PackageInfo pinfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            return pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException nnfe) {
            return -1;
        }
    }

    public static Application getApplication() {
        return AL.application;
    }

    /**
     * Reads Settings.Secure.ANDROID_ID through the application's base-context content resolver.
     */
    public static String getDeviceId() {
        return Settings
                .Secure
                .getString(
                        AL.application.getBaseContext()
                                .getContentResolver(),
                        Settings.Secure.ANDROID_ID);
    }

    public static int getAndroidLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static String getAndroidDetails() {
        return "Model=" + Build.MODEL + " version=" + Build.VERSION.RELEASE;
    }
}
