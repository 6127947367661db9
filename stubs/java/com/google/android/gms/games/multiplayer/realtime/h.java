// Stands in for the Play services API (host side): the configuration of a room to create.
package com.google.android.gms.games.multiplayer.realtime;

public final class h {
}
