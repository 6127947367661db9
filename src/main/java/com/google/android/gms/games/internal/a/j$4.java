/*
 * j.c_2 subclass passing a string, a string array, an int, a byte array and a second int to
 * client.a. The arguments go in letter order a to e, not in field declaration order.
 */
package com.google.android.gms.games.internal.a;

class j$4 extends j.c_2 {
    int val$e;
    String val$a;
    String[] val$b;
    byte[] val$d;
    int val$c;

    protected j$4() {
    }

    @Override
    protected void a(com.google.android.gms.games.internal.c_2 client) {
        client.a(this, this.val$a, this.val$b, this.val$c, this.val$d, this.val$e);
    }
}
