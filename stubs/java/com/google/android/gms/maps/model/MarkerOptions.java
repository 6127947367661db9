// Stands in for the Play services API (host side): a marker to add.
package com.google.android.gms.maps.model;

import android.os.Parcel;

public final class MarkerOptions {
    public final LatLng position;
    public final String title;

    public MarkerOptions(LatLng position, String title) {
        this.position = position;
        this.title = title;
    }

    public void writeToParcel(Parcel out, int flags) {
        position.writeToParcel(out, flags);
        out.writeString(title);
    }

    public static final class ParcelReader {
        public static MarkerOptions createFromParcel(Parcel in) {
            return new MarkerOptions(LatLng.a.createFromParcel(in), in.readString());
        }
    }
}
