// Stands in for the Play services API (host side): listener for camera move canceled events.
package com.google.android.gms.maps.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface OnCameraMoveCanceledListener extends IInterface {
    class Stub extends LocalBinder implements OnCameraMoveCanceledListener {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.internal.IOnCameraMoveCanceledListener";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static OnCameraMoveCanceledListener asInterface(IBinder binder) {
            return find(binder, DESCRIPTOR, OnCameraMoveCanceledListener.class, () -> binder);
        }
    }
}
