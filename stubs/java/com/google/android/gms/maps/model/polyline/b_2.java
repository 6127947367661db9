// Stands in for the Play services API (host side): the bitmap descriptor factory.
package com.google.android.gms.maps.model.polyline;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface b_2 extends IInterface {
    class a_2 extends LocalBinder implements b_2 {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate";

        public a_2() {
            super(DESCRIPTOR);
        }

        public static b_2 a(IBinder binder) {
            return find(binder, DESCRIPTOR, b_2.class, () -> binder);
        }
    }
}
