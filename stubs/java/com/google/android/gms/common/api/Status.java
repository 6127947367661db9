// Stands in for the Play services API (host side): the outcome of a call; code 0 is success.
package com.google.android.gms.common.api;

public final class Status implements i {
    public final int a;

    public Status(int code) {
        a = code;
    }

    @Override
    public Status a() {
        return this;
    }
}
