/*
 * Subclass of games c_2.a_2 whose run step passes its stored string to the client's n. Unlike the
 * b_2-based neighbours, its result is a g.c_2 that only returns the Status it was built from.
 * b(Status) forwards to a(Status) to produce that result.
 */
package com.google.android.gms.games.internal.a;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

class g$3 extends com.google.android.gms.games.c_2.a_2 {
    String val$a;

    protected void a(com.google.android.gms.games.internal.c_2 client) {
        client.n(this, this.val$a);
    }

    public com.google.android.gms.games.g.c_2 a(final Status status) {
        return new com.google.android.gms.games.g.c_2() {
            @Override
            public Status a() {
                return status;
            }
        };
    }

    /**
     * Casts the general client to internal c_2 before running; a client of any other type throws
     * ClassCastException here.
     */
    @Override
    protected void a(com.google.android.gms.common.api.a_2.b_2 client) throws RemoteException {
        a((com.google.android.gms.games.internal.c_2) client);
    }

    @Override
    public com.google.android.gms.common.api.i b(Status status) {
        return a(status);
    }
}
