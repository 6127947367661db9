// Stands in for the Play services API (host side): listener for camera change events.
package com.google.android.gms.maps.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface CameraChangeListener extends IInterface {
    class Stub extends LocalBinder implements CameraChangeListener {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.internal.IOnCameraChangeListener";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static CameraChangeListener asInterface(IBinder binder) {
            return find(binder, DESCRIPTOR, CameraChangeListener.class, () -> binder);
        }
    }
}
