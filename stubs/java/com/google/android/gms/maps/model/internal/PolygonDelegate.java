// Stands in for the Play services API (host side): a polygon on the map.
package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface PolygonDelegate extends IInterface {
    class Stub extends LocalBinder implements PolygonDelegate {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.model.internal.IPolygonDelegate";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static PolygonDelegate asInterface(IBinder binder) {
            return find(binder, DESCRIPTOR, PolygonDelegate.class, () -> binder);
        }
    }
}
