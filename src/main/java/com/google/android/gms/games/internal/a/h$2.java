/*
 * h.c_2 subclass calling client.b with its int, false, then its stored flag.
 */
package com.google.android.gms.games.internal.a;

class h$2 extends h.c_2 {
    boolean val$b;
    int val$a;

    protected h$2() {
    }

    @Override
    protected void a(com.google.android.gms.games.internal.c_2 client) {
        client.b(this, this.val$a, false, this.val$b);
    }
}
