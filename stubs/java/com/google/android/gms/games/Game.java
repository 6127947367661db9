// Stands in for the Play services API (host side): the current game.
package com.google.android.gms.games;

public final class Game {
}
