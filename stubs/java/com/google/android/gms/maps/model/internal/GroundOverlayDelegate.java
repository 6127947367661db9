// Stands in for the Play services API (host side): a ground overlay on the map.
package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface GroundOverlayDelegate extends IInterface {
    class Stub extends LocalBinder implements GroundOverlayDelegate {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.model.internal.IGroundOverlayDelegate";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static GroundOverlayDelegate asInterface(IBinder binder) {
            return find(binder, DESCRIPTOR, GroundOverlayDelegate.class, () -> binder);
        }
    }
}
