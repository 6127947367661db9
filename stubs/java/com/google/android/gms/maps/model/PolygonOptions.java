// Stands in for the Play services API (host side): a polygon to add.
package com.google.android.gms.maps.model;

import android.os.Parcel;

import java.util.List;

public final class PolygonOptions {
    public final List<LatLng> points;

    public PolygonOptions(List<LatLng> points) {
        this.points = points;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedList(points);
    }

    public static final class ParcelReader {
        public static PolygonOptions createFromParcel(Parcel in) {
            return new PolygonOptions(in.createTypedArrayList(LatLng.a));
        }
    }
}
