// Stands in for the Play services API (host side): the invitations API.
package com.google.android.gms.games.multiplayer;

import android.content.Intent;

import com.google.android.gms.common.api.f;
import com.google.android.gms.common.api.g;
import com.google.android.gms.common.api.i;

public interface c_2 {
    Intent a(f client);

    g<a_2> a(f client, int order);

    void a(f client, e_2 listener);

    void b(f client);

    g<a_2> c(f client);

    interface a_2 extends i {
        com.google.android.gms.games.multiplayer.a_2 b();

        void d();
    }
}
