// Stands in for the Play services API (host side): a street view fragment's delegate.
package com.google.android.gms.maps.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface h extends IInterface {
    class a_2 extends LocalBinder implements h {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.internal.IStreetViewPanoramaFragmentDelegate";

        public a_2() {
            super(DESCRIPTOR);
        }

        public static h a(IBinder binder) {
            return find(binder, DESCRIPTOR, h.class, () -> binder);
        }
    }
}
