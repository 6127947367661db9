// Stands in for the Play services API (host side): the games entry point and the base of its queued methods.
package com.google.android.gms.games;

import android.os.RemoteException;

import com.google.android.gms.common.api.c;
import com.google.android.gms.common.api.f;
import com.google.android.gms.common.api.i;

public final class c_2 {
    /** The connected games client of this API client. */
    public static com.google.android.gms.games.internal.c_2 a(f client) {
        return (com.google.android.gms.games.internal.c_2) client.a;
    }

    public static abstract class a_2<R extends i> extends c<R> {
        protected abstract void a(com.google.android.gms.games.internal.c_2 client) throws RemoteException;

        @Override
        protected void a(com.google.android.gms.common.api.a_2.b_2 client) throws RemoteException {
            a((com.google.android.gms.games.internal.c_2) client);
        }
    }
}
