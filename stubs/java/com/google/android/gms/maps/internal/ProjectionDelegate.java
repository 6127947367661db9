// Stands in for the Play services API (host side): the map's projection.
package com.google.android.gms.maps.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

/**
 * Declares no methods, unlike the library's screen-to-map projection interface.
 */
public interface ProjectionDelegate extends IInterface {
    class Stub extends LocalBinder implements ProjectionDelegate {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.internal.IProjectionDelegate";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static ProjectionDelegate asInterface(IBinder binder) {
            return find(binder, DESCRIPTOR, ProjectionDelegate.class, () -> binder);
        }
    }
}
