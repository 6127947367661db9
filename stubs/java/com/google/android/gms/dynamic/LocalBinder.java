// Stands in for the Play services API (host side): base of the binder stand-ins. Each registers under its descriptor,
// so a caller in this process gets the object itself back from its binder.
package com.google.android.gms.dynamic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class LocalBinder extends Binder implements IInterface {
    protected LocalBinder(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /** The object of the given type registered under descriptor, else remote; null for no binder. */
    public static <T extends IInterface> T find(IBinder binder, String descriptor, Class<T> type, T remote) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(descriptor);
        return type.isInstance(local) ? type.cast(local) : remote;
    }
}
