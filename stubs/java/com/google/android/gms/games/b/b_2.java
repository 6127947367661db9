// Stands in for the Play services API (host side): buffer of leaderboards.
package com.google.android.gms.games.b;

import com.google.android.gms.common.data.DataHolder;

public final class b_2 {
    public final DataHolder a;

    public b_2(DataHolder holder) {
        a = holder;
    }
}
