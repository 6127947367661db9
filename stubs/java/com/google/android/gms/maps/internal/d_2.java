// Stands in for the Play services API (host side): a map fragment's delegate.
package com.google.android.gms.maps.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface d_2 extends IInterface {
    class a_2 extends LocalBinder implements d_2 {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.internal.IMapFragmentDelegate";

        public a_2() {
            super(DESCRIPTOR);
        }

        public static d_2 a(IBinder binder) {
            return find(binder, DESCRIPTOR, d_2.class, () -> binder);
        }
    }
}
