// Stands in for the Play services API (host side): a request in a loaded buffer.
package com.google.android.gms.games.request;

public interface a_2 {
}
