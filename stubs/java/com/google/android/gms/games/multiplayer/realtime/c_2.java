// Stands in for the Play services API (host side): a socket to one participant of a room.
package com.google.android.gms.games.multiplayer.realtime;

public final class c_2 {
    public final String a;
    public final String b;

    public c_2(String roomId, String participantId) {
        a = roomId;
        b = participantId;
    }
}
