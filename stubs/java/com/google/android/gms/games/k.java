// Stands in for the Play services API (host side): the players API.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.f;
import com.google.android.gms.common.api.g;
import com.google.android.gms.common.api.i;

public interface k {
    g<c_2> a(f client, int maxResults);

    g<c_2> a(f client, int maxResults, boolean forceReload);

    g<c_2> a(f client, String playerId);

    g<c_2> a(f client, boolean forceReload);

    String a(f client);

    g<c_2> b(f client, int maxResults);

    g<c_2> b(f client, int maxResults, boolean forceReload);

    Player b(f client);

    Intent c(f client);

    interface a_2 extends i {
        void d();
    }

    interface b_2 extends i {
    }

    interface c_2 extends i {
        com.google.android.gms.games.i b();

        void d();
    }
}
