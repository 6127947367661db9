// Stands in for the Play services API (host side): an object handed across a binder; in this process the receiver
// gets the wrapped object back from the Stub.
package com.google.android.gms.dynamic;

import android.os.IBinder;
import android.os.IInterface;

public interface IObjectWrapper extends IInterface {
    class Stub extends LocalBinder implements IObjectWrapper {
        public static final String DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper";
        public final Object a;

        public Stub(Object wrapped) {
            super(DESCRIPTOR);
            a = wrapped;
        }

        public static IObjectWrapper asInterface(IBinder binder) {
            return find(binder, DESCRIPTOR, IObjectWrapper.class, () -> binder);
        }
    }
}
