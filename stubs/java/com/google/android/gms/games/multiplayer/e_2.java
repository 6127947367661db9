// Stands in for the Play services API (host side): listener for invitations.
package com.google.android.gms.games.multiplayer;

public interface e_2 {
}
