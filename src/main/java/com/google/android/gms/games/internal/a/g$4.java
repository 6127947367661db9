/*
 * g.a_2 subclass whose run step calls client.e with only itself.
 */
package com.google.android.gms.games.internal.a;

class g$4 extends g.a_2 {
    protected g$4() {
    }

    @Override
    protected void a(com.google.android.gms.games.internal.c_2 client) {
        client.e(this);
    }
}
