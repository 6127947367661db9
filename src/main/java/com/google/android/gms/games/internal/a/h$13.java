/*
 * h.a_2 subclass calling client.e with its int, then true and false.
 */
package com.google.android.gms.games.internal.a;

class h$13 extends h.a_2 {
    int val$a;

    protected h$13() {
    }

    @Override
    protected void a(com.google.android.gms.games.internal.c_2 client) {
        client.e(this, this.val$a, true, false);
    }
}
