// Stands in for the Play services API (host side): callback of a camera animation.
package com.google.android.gms.maps.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface CancelableCallback extends IInterface {
    class Stub extends LocalBinder implements CancelableCallback {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.internal.ICancelableCallback";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static CancelableCallback asInterface(IBinder binder) {
            return find(binder, DESCRIPTOR, CancelableCallback.class, () -> binder);
        }
    }
}
