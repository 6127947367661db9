// Stands in for the Play services API (host side): an indoor building on the map.
package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface IndoorBuildingDelegate extends IInterface {
    class Stub extends LocalBinder implements IndoorBuildingDelegate {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.model.internal.IIndoorBuildingDelegate";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static IndoorBuildingDelegate asInterface(IBinder binder) {
            return find(binder, DESCRIPTOR, IndoorBuildingDelegate.class, () -> binder);
        }
    }
}
