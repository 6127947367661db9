/*
 * h.c_2 subclass calling client.d with its int, then true and false.
 */
package com.google.android.gms.games.internal.a;

class h$7 extends h.c_2 {
    int val$a;

    protected h$7() {
    }

    @Override
    protected void a(com.google.android.gms.games.internal.c_2 client) {
        client.d(this, this.val$a, true, false);
    }
}
