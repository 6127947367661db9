// Stands in for the Play services API (host side): listener for my location change events.
package com.google.android.gms.maps.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface OnMyLocationChangeListener extends IInterface {
    class Stub extends LocalBinder implements OnMyLocationChangeListener {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.internal.IOnMyLocationChangeListener";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static OnMyLocationChangeListener asInterface(IBinder binder) {
            return find(binder, DESCRIPTOR, OnMyLocationChangeListener.class, () -> binder);
        }
    }
}
