// Stands in for the Play services API (host side): a pending result, filled in once the call has run.
package com.google.android.gms.common.api;

public interface g<R extends i> {
    R a();
}
