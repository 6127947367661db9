// Stands in for the Play services API (host side): buffer of players.
package com.google.android.gms.games;

import com.google.android.gms.common.data.DataHolder;

public final class i {
    public final DataHolder a;

    public i(DataHolder holder) {
        a = holder;
    }
}
