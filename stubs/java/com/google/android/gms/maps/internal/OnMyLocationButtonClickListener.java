// Stands in for the Play services API (host side): listener for my location button click events.
package com.google.android.gms.maps.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface OnMyLocationButtonClickListener extends IInterface {
    class Stub extends LocalBinder implements OnMyLocationButtonClickListener {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.internal.IOnMyLocationButtonClickListener";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static OnMyLocationButtonClickListener asInterface(IBinder binder) {
            return find(binder, DESCRIPTOR, OnMyLocationButtonClickListener.class, () -> binder);
        }
    }
}
