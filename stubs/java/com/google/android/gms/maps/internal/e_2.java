// Stands in for the Play services API (host side): a map view's delegate.
package com.google.android.gms.maps.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface e_2 extends IInterface {
    class a_2 extends LocalBinder implements e_2 {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.internal.IMapViewDelegate";

        public a_2() {
            super(DESCRIPTOR);
        }

        public static e_2 a(IBinder binder) {
            return find(binder, DESCRIPTOR, e_2.class, () -> binder);
        }
    }
}
