/*
 * j.a_2 subclass whose run step passes its string and int to client.d.
 */
package com.google.android.gms.games.internal.a;

class j$8 extends j.a_2 {
    String val$a;
    int val$b;

    protected j$8() {
    }

    @Override
    protected void a(com.google.android.gms.games.internal.c_2 client) {
        client.d(this, this.val$a, this.val$b);
    }
}
