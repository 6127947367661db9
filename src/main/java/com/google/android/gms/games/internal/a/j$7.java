/*
 * j.b_2 subclass passing two strings, then three ints, to client.a. The arguments go in letter
 * order a to e rather than in field declaration order.
 */
package com.google.android.gms.games.internal.a;

class j$7 extends j.b_2 {
    String val$a;
    int val$d;
    String val$b;
    int val$e;
    int val$c;

    protected j$7() {
    }

    @Override
    protected void a(com.google.android.gms.games.internal.c_2 client) {
        client.a(this, this.val$a, this.val$b, this.val$c, this.val$d, this.val$e);
    }
}
