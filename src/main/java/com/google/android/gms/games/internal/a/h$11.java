/*
 * h.a_2 subclass calling client.e with its int, false, then its stored flag.
 */
package com.google.android.gms.games.internal.a;

class h$11 extends h.a_2 {
    boolean val$b;
    int val$a;

    protected h$11() {
    }

    @Override
    protected void a(com.google.android.gms.games.internal.c_2 client) {
        client.e(this, this.val$a, false, this.val$b);
    }
}
