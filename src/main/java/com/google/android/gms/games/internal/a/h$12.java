/*
 * h.c_2 subclass whose run step passes its string array to client.a.
 */
package com.google.android.gms.games.internal.a;

class h$12 extends h.c_2 {
    String[] val$a;

    protected h$12() {
    }

    @Override
    protected void a(com.google.android.gms.games.internal.c_2 client) {
        client.a(this, this.val$a);
    }
}
