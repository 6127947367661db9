/*
 * Empty final class that implements multiplayer d_2 and adds no members.
 */
package com.google.android.gms.games.internal.a;

public final class f implements com.google.android.gms.games.multiplayer.d_2 {
}
