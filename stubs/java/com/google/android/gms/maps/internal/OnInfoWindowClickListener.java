// Stands in for the Play services API (host side): listener for info window click events.
package com.google.android.gms.maps.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface OnInfoWindowClickListener extends IInterface {
    class Stub extends LocalBinder implements OnInfoWindowClickListener {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.internal.IOnInfoWindowClickListener";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static OnInfoWindowClickListener asInterface(IBinder binder) {
            return find(binder, DESCRIPTOR, OnInfoWindowClickListener.class, () -> binder);
        }
    }
}
