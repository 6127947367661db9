/*
 * h.b_2 subclass whose run step calls client.c with only itself.
 */
package com.google.android.gms.games.internal.a;

class h$14 extends h.b_2 {
    protected h$14() {
    }

    @Override
    protected void a(com.google.android.gms.games.internal.c_2 client) {
        client.c(this);
    }
}
