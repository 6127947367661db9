// Stands in for the Play services API (host side): buffer of score submission data.
package com.google.android.gms.games.b;

import com.google.android.gms.common.data.DataHolder;

public final class n {
    public final DataHolder a;

    public n(DataHolder holder) {
        a = holder;
    }
}
