// Stands in for the Play services API (host side): a circle on the map.
package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface CircleDelegate extends IInterface {
    class Stub extends LocalBinder implements CircleDelegate {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.model.internal.ICircleDelegate";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static CircleDelegate asInterface(IBinder binder) {
            return find(binder, DESCRIPTOR, CircleDelegate.class, () -> binder);
        }
    }
}
