// Stands in for the Play services API (host side): listener for info window close events.
package com.google.android.gms.maps.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface OnInfoWindowCloseListener extends IInterface {
    class Stub extends LocalBinder implements OnInfoWindowCloseListener {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.internal.IOnInfoWindowCloseListener";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static OnInfoWindowCloseListener asInterface(IBinder binder) {
            return find(binder, DESCRIPTOR, OnInfoWindowCloseListener.class, () -> binder);
        }
    }
}
