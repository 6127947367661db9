package com.obmelia.drmagent.v2.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * Java-side root and tamper checks, run before the native secure-device check.
 */
public final class DeviceSecurityChecks {

    /**
     * If any one of these paths exists, the system check fails. Only existence is tested.
     */
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/system/app/Superuser.apk"
    };

    /**
     * If any one of these packages is installed, the package check fails.
     */
    private static final String[] ROOT_PACKAGES = {
            "com.noshufou.android.su", "com.thirdparty.superuser", "eu.chainfire.supersu",
            "com.koushikdutta.superuser", "com.topjohnwu.magisk"
    };

    private DeviceSecurityChecks() {
    }

    /**
     * @return false when the system image is test-signed or holds an su binary.
     */
    public static boolean passesSystemCheck(Context context) {
        // Build.TAGS can be null, so it is tested before contains is called.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return false;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return false when a known root-management package is installed.
     */
    public static boolean passesPackageCheck(Context context) {
        PackageManager packageManager = context.getPackageManager();
        for (String packageName : ROOT_PACKAGES) {
            // A normal return means the package is installed, and the check fails at once.
            // NameNotFoundException means it is absent, and the loop goes on.
            try {
                packageManager.getPackageInfo(packageName, 0);
                return false;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return true;
    }
}
