// Stands in for the Play services API (host side): the current game's API.
package com.google.android.gms.games;

import com.google.android.gms.common.api.f;
import com.google.android.gms.common.api.g;
import com.google.android.gms.common.api.i;

public interface e_2 {
    Game a(f client);

    g<d_2> b(f client);

    interface a_2 extends i {
        void d();
    }

    interface b_2 extends i {
        void d();
    }

    interface c_2 extends i {
        void d();
    }

    interface d_2 extends i {
        com.google.android.gms.games.a_2 b();

        void d();
    }
}
