// Stands in for the Play services API (host side): listener for camera move started events.
package com.google.android.gms.maps.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface OnCameraMoveStartedListener extends IInterface {
    class Stub extends LocalBinder implements OnCameraMoveStartedListener {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.internal.IOnCameraMoveStartedListener";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static OnCameraMoveStartedListener asInterface(IBinder binder) {
            return find(binder, DESCRIPTOR, OnCameraMoveStartedListener.class, () -> binder);
        }
    }
}
