// Stands in for the Play services API (host side): a game request (gift or wish) sent between players.
package com.google.android.gms.games.request;

import java.io.Serializable;

public final class GameRequest implements Serializable {
    public final String a;
    public final int b;
    public final byte[] c;

    public GameRequest(String id, int type, byte[] payload) {
        a = id;
        b = type;
        c = payload;
    }
}
