// Stands in for the Play services API (host side): adapter of marker info windows.
package com.google.android.gms.maps.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface InfoWindowAdapterDelegate extends IInterface {
    class Stub extends LocalBinder implements InfoWindowAdapterDelegate {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.internal.IInfoWindowAdapter";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static InfoWindowAdapterDelegate asInterface(IBinder binder) {
            return find(binder, DESCRIPTOR, InfoWindowAdapterDelegate.class, () -> binder);
        }
    }
}
