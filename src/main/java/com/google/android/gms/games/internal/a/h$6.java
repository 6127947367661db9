/*
 * h.c_2 subclass calling client.d with its int, false, then its stored flag.
 */
package com.google.android.gms.games.internal.a;

class h$6 extends h.c_2 {
    boolean val$b;
    int val$a;

    protected h$6() {
    }

    @Override
    protected void a(com.google.android.gms.games.internal.c_2 client) {
        client.d(this, this.val$a, false, this.val$b);
    }
}
