/*
 * Subclass of games c_2.a_2 whose run step calls the client's c with its stored string and the
 * flag true. Its result is a g.b_2 whose only method returns the Status it was built from.
 * b(Status) forwards to a(Status), so both hand back that same typed result.
 */
package com.google.android.gms.games.internal.a;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

class g$1 extends com.google.android.gms.games.c_2.a_2 {
    String val$a;

    protected void a(com.google.android.gms.games.internal.c_2 client) {
        client.c(this, this.val$a, true);
    }

    public com.google.android.gms.games.g.b_2 a(final Status status) {
        return new com.google.android.gms.games.g.b_2() {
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
