// Stands in for the Play services API (host side): a polyline on the map.
package com.google.android.gms.maps.model.polyline;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface PolylineDelegate extends IInterface {
    class Stub extends LocalBinder implements PolylineDelegate {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.model.internal.IPolylineDelegate";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static PolylineDelegate asInterface(IBinder binder) {
            return find(binder, DESCRIPTOR, PolylineDelegate.class, () -> binder);
        }
    }
}
