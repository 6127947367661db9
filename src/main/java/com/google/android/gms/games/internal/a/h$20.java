/*
 * h.c_2 subclass calling client.a with "playedWith", its string, its int, true and false.
 */
package com.google.android.gms.games.internal.a;

class h$20 extends h.c_2 {
    String val$a;
    int val$b;

    protected h$20() {
    }

    @Override
    protected void a(com.google.android.gms.games.internal.c_2 client) {
        client.a(this, "playedWith", this.val$a, this.val$b, true, false);
    }
}
