// Stands in for the Play services API (host side): the map's UI settings.
package com.google.android.gms.maps.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface UiSettingsDelegate extends IInterface {
    class Stub extends LocalBinder implements UiSettingsDelegate {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.internal.IUiSettingsDelegate";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static UiSettingsDelegate asInterface(IBinder binder) {
            return find(binder, DESCRIPTOR, UiSettingsDelegate.class, () -> binder);
        }
    }
}
