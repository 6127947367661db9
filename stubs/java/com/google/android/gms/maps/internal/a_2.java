// Stands in for the Play services API (host side): the camera update factory.
package com.google.android.gms.maps.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface a_2 extends IInterface {
    class a_3 extends LocalBinder implements a_2 {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate";

        public a_3() {
            super(DESCRIPTOR);
        }

        public static a_2 a(IBinder binder) {
            return find(binder, DESCRIPTOR, a_2.class, () -> binder);
        }
    }
}
