// Stands in for the Play services API (host side): the achievements API.
package com.google.android.gms.games.a;

import android.content.Intent;

import com.google.android.gms.common.api.f;
import com.google.android.gms.common.api.g;
import com.google.android.gms.common.api.i;

public interface d_2 {
    Intent a(f client);

    g<a_2> a(f client, boolean forceReload);

    void a(f client, String id);

    void a(f client, String id, int steps);

    g<b_2> b(f client, String id);

    g<b_2> b(f client, String id, int steps);

    void c(f client, String id);

    void c(f client, String id, int steps);

    g<b_2> d(f client, String id);

    g<b_2> d(f client, String id, int steps);

    interface a_2 extends i {
        com.google.android.gms.games.a.b_2 b();

        void d();
    }

    interface b_2 extends i {
        String b();
    }
}
