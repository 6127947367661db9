// Stands in for the Play services API (host side): listener for map long click events.
package com.google.android.gms.maps.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface OnMapLongClickListener extends IInterface {
    class Stub extends LocalBinder implements OnMapLongClickListener {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.internal.IOnMapLongClickListener";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static OnMapLongClickListener asInterface(IBinder binder) {
            return find(binder, DESCRIPTOR, OnMapLongClickListener.class, () -> binder);
        }
    }
}
