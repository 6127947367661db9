// Stands in for the Play services API (host side): listener for marker drag events.
package com.google.android.gms.maps.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface OnMarkerDragListener extends IInterface {
    class Stub extends LocalBinder implements OnMarkerDragListener {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.internal.IOnMarkerDragListener";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static OnMarkerDragListener asInterface(IBinder binder) {
            return find(binder, DESCRIPTOR, OnMarkerDragListener.class, () -> binder);
        }
    }
}
