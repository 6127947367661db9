// Stands in for the Play services API (host side): the requests API.
package com.google.android.gms.games.request;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.android.gms.common.api.i;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public interface g {
    Intent a(com.google.android.gms.common.api.f client, int type, byte[] payload, int maxRequests, Bitmap icon, String description);

    Intent b(com.google.android.gms.common.api.f client);

    com.google.android.gms.common.api.g<b_2> a(com.google.android.gms.common.api.f client, int type, int box, int sort);

    com.google.android.gms.common.api.g<d_2> a(com.google.android.gms.common.api.f client, String id);

    com.google.android.gms.common.api.g<d_2> a(com.google.android.gms.common.api.f client, List<String> ids);

    com.google.android.gms.common.api.g<d_2> b(com.google.android.gms.common.api.f client, String id);

    com.google.android.gms.common.api.g<d_2> b(com.google.android.gms.common.api.f client, List<String> ids);

    ArrayList<GameRequest> a(Intent intent);

    ArrayList<GameRequest> a(Bundle extras);

    void a(com.google.android.gms.common.api.f client);

    void a(com.google.android.gms.common.api.f client, f listener);

    int c(com.google.android.gms.common.api.f client);

    int d(com.google.android.gms.common.api.f client);

    interface a_2 extends i {
        void d();
    }

    interface b_2 extends i {
        com.google.android.gms.games.request.a_2 a(int position);

        void d();
    }

    interface c_2 extends i {
    }

    interface d_2 extends i {
        int a(String id);

        Set<String> b();

        void d();
    }
}
