/*
 * h.c_2 subclass calling client.c with its int, false, then its stored flag.
 */
package com.google.android.gms.games.internal.a;

class h$4 extends h.c_2 {
    boolean val$b;
    int val$a;

    protected h$4() {
    }

    @Override
    protected void a(com.google.android.gms.games.internal.c_2 client) {
        client.c(this, this.val$a, false, this.val$b);
    }
}
