/*
 * g.b_2 subclass whose run step passes its stored flag, then its Bundle, to client.a.
 */
package com.google.android.gms.games.internal.a;

import android.os.Bundle;

class g$5 extends g.b_2 {
    boolean val$a;
    Bundle val$b;

    protected g$5() {
    }

    @Override
    protected void a(com.google.android.gms.games.internal.c_2 client) {
        client.a(this, this.val$a, this.val$b);
    }
}
