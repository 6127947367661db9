// Stands in for the Play services API (host side): a real-time room.
package com.google.android.gms.games.multiplayer.realtime;

public final class Room {
    public final String a;

    public Room(String id) {
        a = id;
    }
}
