// Stands in for the Play services API (host side): a leaderboard score.
package com.google.android.gms.games.b;

public interface e_2 {
}
