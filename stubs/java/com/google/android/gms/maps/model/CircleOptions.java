// Stands in for the Play services API (host side): a circle to add.
package com.google.android.gms.maps.model;

import android.os.Parcel;

public final class CircleOptions {
    public final LatLng center;
    public final double radius;

    public CircleOptions(LatLng center, double radius) {
        this.center = center;
        this.radius = radius;
    }

    public void writeToParcel(Parcel out, int flags) {
        center.writeToParcel(out, flags);
        out.writeDouble(radius);
    }

    public static final class ParcelReader {
        public static CircleOptions createFromParcel(Parcel in) {
            return new CircleOptions(LatLng.a.createFromParcel(in), in.readDouble());
        }
    }
}
