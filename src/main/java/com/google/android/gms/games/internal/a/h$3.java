/*
 * h.c_2 subclass calling client.b with its int, then true and false.
 */
package com.google.android.gms.games.internal.a;

class h$3 extends h.c_2 {
    int val$a;

    protected h$3() {
    }

    @Override
    protected void a(com.google.android.gms.games.internal.c_2 client) {
        client.b(this, this.val$a, true, false);
    }
}
