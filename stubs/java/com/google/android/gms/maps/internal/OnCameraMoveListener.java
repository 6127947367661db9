// Stands in for the Play services API (host side): listener for camera move events.
package com.google.android.gms.maps.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface OnCameraMoveListener extends IInterface {
    class Stub extends LocalBinder implements OnCameraMoveListener {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.internal.IOnCameraMoveListener";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static OnCameraMoveListener asInterface(IBinder binder) {
            return find(binder, DESCRIPTOR, OnCameraMoveListener.class, () -> binder);
        }
    }
}
