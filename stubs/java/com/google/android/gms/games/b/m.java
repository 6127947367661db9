// Stands in for the Play services API (host side): the leaderboards API.
package com.google.android.gms.games.b;

import android.content.Intent;

import com.google.android.gms.common.api.g;
import com.google.android.gms.common.api.i;

public interface m {
    Intent a(com.google.android.gms.common.api.f client);

    Intent a(com.google.android.gms.common.api.f client, String id);

    g<c_2> a(com.google.android.gms.common.api.f client, f buffer, int maxResults, int pageDirection);

    g<b_2> a(com.google.android.gms.common.api.f client, String id, int span, int collection);

    g<c_2> a(com.google.android.gms.common.api.f client, String id, int span, int collection, int maxResults);

    g<c_2> a(com.google.android.gms.common.api.f client, String id, int span, int collection, int maxResults, boolean forceReload);

    g<a_2> a(com.google.android.gms.common.api.f client, String id, boolean forceReload);

    g<a_2> a(com.google.android.gms.common.api.f client, boolean forceReload);

    void a(com.google.android.gms.common.api.f client, String id, long score);

    void a(com.google.android.gms.common.api.f client, String id, long score, String tag);

    g<c_2> b(com.google.android.gms.common.api.f client, String id, int span, int collection, int maxResults);

    g<c_2> b(com.google.android.gms.common.api.f client, String id, int span, int collection, int maxResults, boolean forceReload);

    g<d_2> b(com.google.android.gms.common.api.f client, String id, long score);

    g<d_2> b(com.google.android.gms.common.api.f client, String id, long score, String tag);

    interface a_2 extends i {
        com.google.android.gms.games.b.b_2 b();

        void d();
    }

    interface b_2 extends i {
        com.google.android.gms.games.b.e_2 b();
    }

    interface c_2 extends i {
        com.google.android.gms.games.b.a_2 b();

        void d();

        f e();
    }

    interface d_2 extends i {
        n b();

        void d();
    }
}
