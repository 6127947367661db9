/*
 * h.c_2 subclass calling client.c with its int, then true and false.
 */
package com.google.android.gms.games.internal.a;

class h$5 extends h.c_2 {
    int val$a;

    protected h$5() {
    }

    @Override
    protected void a(com.google.android.gms.games.internal.c_2 client) {
        client.c(this, this.val$a, true, false);
    }
}
