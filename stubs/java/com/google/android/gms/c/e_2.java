// Stands in for the Play services API (host side): an object handed across a binder (the older wrapper); in this
// process the receiver gets the wrapped object back from a_2.
package com.google.android.gms.c;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface e_2 extends IInterface {
    class a_2 extends LocalBinder implements e_2 {
        public static final String DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper";
        public final Object a;

        public a_2(Object wrapped) {
            super(DESCRIPTOR);
            this.a = wrapped;
        }

        public static e_2 a(IBinder binder) {
            return find(binder, DESCRIPTOR, e_2.class, () -> binder);
        }
    }
}
