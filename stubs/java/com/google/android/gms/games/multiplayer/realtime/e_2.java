// Stands in for the Play services API (host side): listener for room updates.
package com.google.android.gms.games.multiplayer.realtime;

public interface e_2 {
}
