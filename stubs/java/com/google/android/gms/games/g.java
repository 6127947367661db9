// Stands in for the Play services API (host side): the popups and notifications API.
package com.google.android.gms.games;

import com.google.android.gms.common.api.f;
import com.google.android.gms.common.api.i;

public interface g {
    void a(f client);

    void a(f client, int gravity);

    interface a_2 extends i {
    }

    interface b_2 extends i {
    }

    interface c_2 extends i {
    }
}
