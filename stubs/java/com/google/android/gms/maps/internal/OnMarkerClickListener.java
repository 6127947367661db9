// Stands in for the Play services API (host side): listener for marker click events.
package com.google.android.gms.maps.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface OnMarkerClickListener extends IInterface {
    class Stub extends LocalBinder implements OnMarkerClickListener {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.internal.IOnMarkerClickListener";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static OnMarkerClickListener asInterface(IBinder binder) {
            return find(binder, DESCRIPTOR, OnMarkerClickListener.class, () -> binder);
        }
    }
}
