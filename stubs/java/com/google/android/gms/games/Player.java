// Stands in for the Play services API (host side): the signed-in player.
package com.google.android.gms.games;

public final class Player {
    public final String a;

    public Player(String id) {
        a = id;
    }
}
