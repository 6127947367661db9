// Stands in for the Play services API (host side): rows behind a data buffer; here only the status they were loaded with.
package com.google.android.gms.common.data;

public final class DataHolder {
    public final int a;

    private DataHolder(int statusCode) {
        a = statusCode;
    }

    /** An empty holder with the given status code. */
    public static DataHolder b(int statusCode) {
        return new DataHolder(statusCode);
    }
}
