// Stands in for the Play services API (host side): listener for map click events.
package com.google.android.gms.maps.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface OnMapClickListener extends IInterface {
    class Stub extends LocalBinder implements OnMapClickListener {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.internal.IOnMapClickListener";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static OnMapClickListener asInterface(IBinder binder) {
            return find(binder, DESCRIPTOR, OnMapClickListener.class, () -> binder);
        }
    }
}
