// Stands in for the Play services API (host side): listener for incoming requests.
package com.google.android.gms.games.request;

public interface f {
}
