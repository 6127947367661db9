// Stands in for the Play services API (host side): a street view's delegate.
package com.google.android.gms.maps.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface i extends IInterface {
    class a_2 extends LocalBinder implements i {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.internal.IStreetViewPanoramaViewDelegate";

        public a_2() {
            super(DESCRIPTOR);
        }

        public static i a(IBinder binder) {
            return find(binder, DESCRIPTOR, i.class, () -> binder);
        }
    }
}
