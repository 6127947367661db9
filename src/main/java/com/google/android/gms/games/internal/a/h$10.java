/*
 * h.c_2 subclass passing its string, int and flag, in that order, to client.a.
 */
package com.google.android.gms.games.internal.a;

class h$10 extends h.c_2 {
    boolean val$c;
    String val$a;
    int val$b;

    protected h$10() {
    }

    @Override
    protected void a(com.google.android.gms.games.internal.c_2 client) {
        client.a(this, this.val$a, this.val$b, this.val$c);
    }
}
