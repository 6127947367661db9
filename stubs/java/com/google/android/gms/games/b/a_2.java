// Stands in for the Play services API (host side): a leaderboard.
package com.google.android.gms.games.b;

public interface a_2 {
}
