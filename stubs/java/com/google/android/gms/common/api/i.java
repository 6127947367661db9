// Stands in for the Play services API (host side): a call's result, carrying its status.
package com.google.android.gms.common.api;

public interface i {
    Status a();
}
