/*
 * h.c_2 subclass calling client.d with its string, its int, then true and false.
 */
package com.google.android.gms.games.internal.a;

class h$9 extends h.c_2 {
    String val$a;
    int val$b;

    protected h$9() {
    }

    @Override
    protected void a(com.google.android.gms.games.internal.c_2 client) {
        client.d(this, this.val$a, this.val$b, true, false);
    }
}
