// Stands in for the Play services API (host side): a marker on the map.
package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface MarkerDelegate extends IInterface {
    class Stub extends LocalBinder implements MarkerDelegate {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.model.internal.IMarkerDelegate";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static MarkerDelegate asInterface(IBinder binder) {
            return find(binder, DESCRIPTOR, MarkerDelegate.class, () -> binder);
        }
    }
}
