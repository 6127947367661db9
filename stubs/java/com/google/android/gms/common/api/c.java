// Stands in for the Play services API (host side): a queued API method: f runs it against the client, and it holds the result it gets back.
package com.google.android.gms.common.api;

import android.os.RemoteException;

public abstract class c<R extends i> implements g<R> {
    private R a;

    protected abstract void a(a_2.b_2 client) throws RemoteException;

    /** Builds the result of a call that failed with the given status. */
    public abstract R b(Status status);

    /** Hands the result back to whoever waits on this call. */
    public void c(R result) {
        a = result;
    }

    @Override
    public R a() {
        return a;
    }

    void d(a_2.b_2 client) {
        if (client == null) {
            c(b(new Status(17)));
            return;
        }
        try {
            a(client);
        } catch (RemoteException e) {
            c(b(new Status(8)));
        }
    }
}
