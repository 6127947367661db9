/*
 * h.c_2 subclass calling client.a with "playedWith", its string, its int, false, then its flag.
 */
package com.google.android.gms.games.internal.a;

class h$19 extends h.c_2 {
    boolean val$c;
    String val$a;
    int val$b;

    protected h$19() {
    }

    @Override
    protected void a(com.google.android.gms.games.internal.c_2 client) {
        client.a(this, "playedWith", this.val$a, this.val$b, false, this.val$c);
    }
}
