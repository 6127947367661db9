// Stands in for the Play services API (host side): a polyline to add.
package com.google.android.gms.maps.model;

import android.os.Parcel;

import java.util.List;

public final class PolylineOptions {
    public final List<LatLng> points;

    public PolylineOptions(List<LatLng> points) {
        this.points = points;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedList(points);
    }

    public static final class ParcelReader {
        public static PolylineOptions createFromParcel(Parcel in) {
            return new PolylineOptions(in.createTypedArrayList(LatLng.a));
        }
    }
}
