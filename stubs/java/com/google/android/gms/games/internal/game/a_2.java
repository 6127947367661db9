// Stands in for the Play services API (host side): the game metadata API.
package com.google.android.gms.games.internal.game;

import com.google.android.gms.common.api.i;

public interface a_2 {
    interface a_3 extends i {
        void d();
    }
}
