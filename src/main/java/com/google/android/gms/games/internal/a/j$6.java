/*
 * j.d_2 subclass passing its two strings and its string array to client.a.
 */
package com.google.android.gms.games.internal.a;

class j$6 extends j.d_2 {
    String val$a;
    String val$b;
    String[] val$c;

    protected j$6() {
    }

    @Override
    protected void a(com.google.android.gms.games.internal.c_2 client) {
        client.a(this, this.val$a, this.val$b, this.val$c);
    }
}
