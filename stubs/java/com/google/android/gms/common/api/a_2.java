// Stands in for the Play services API (host side): an API and the client that serves it.
package com.google.android.gms.common.api;

public final class a_2 {
    public interface b_2 {
    }
}
