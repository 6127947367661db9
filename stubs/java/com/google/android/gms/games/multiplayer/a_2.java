// Stands in for the Play services API (host side): buffer of invitations.
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.common.data.DataHolder;

public final class a_2 {
    public final DataHolder a;

    public a_2(DataHolder holder) {
        a = holder;
    }
}
