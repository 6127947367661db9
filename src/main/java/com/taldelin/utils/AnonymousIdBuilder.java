/*
 * Builds an identifier from the device id with its characters reversed, wrapped as
 * "AN-<reversed>-<epoch millis>", so a device id "abc" gives "AN-cba-" followed by the current
 * time.
 */
package com.taldelin.utils;

import android.content.Context;

public class AnonymousIdBuilder {

    public static String buildAnonymousId(Context context) {
        String source = DeviceInfo.getDeviceId();
        char[] target = source.toCharArray();
        int n = target.length;
        if (n > 1) {
            // reverse the characters in place
            for (int i = 0, m = n - 1; i <= m / 2; i++) {
                char tmp = target[i];
                target[i] = target[m - i];
                target[m - i] = tmp;
            }
        }
        return String.format("%s-%s-%s", "AN", String.valueOf(target), System.currentTimeMillis());
    }
}
