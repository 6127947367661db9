// Stands in for the Play services API (host side): a multiplayer marker type.
package com.google.android.gms.games.multiplayer;

public interface d_2 {
}
