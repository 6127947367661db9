// Stands in for the Play services API (host side): buffer of leaderboard scores.
package com.google.android.gms.games.b;

import com.google.android.gms.common.data.DataHolder;

public final class f {
    public final DataHolder a;

    public f(DataHolder holder) {
        a = holder;
    }
}
