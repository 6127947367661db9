/*
 * Keeps the running Application in a static field set in onCreate, so static callers elsewhere can
 * reach a Context, the version name and the debuggable flag; at start it also copies the
 * large_layout resource flag into AppSettings.
 */
package com.taldelin;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.taldelin.utils.AppSettings;

/**
 * The application: holds the one running instance that the app's classes use as their context.
 */
public class HBOApplication extends Application {

    /**
     * Null until onCreate runs, and every static accessor below reads it, so a call made before
     * then gets null or fails.
     */
    private static HBOApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppSettings.isLargeLayout = getResources().getBoolean(R.bool.large_layout);
    }

    public static HBOApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return getInstance();
    }

    public static Context getAppContext() {
        return getInstance();
    }

    public static String getVersionName() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name yields an empty version name rather than an exception.
            return "";
        }
    }

    public static boolean isReleaseBuild() {
        // True only when the FLAG_DEBUGGABLE bit is clear in the application's flags.
        return (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }
}
