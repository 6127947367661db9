// Stands in for the Play services API (host side): a ground overlay to add.
package com.google.android.gms.maps.model;

import android.os.Parcel;

public final class GroundOverlayOptions {
    public final LatLng position;
    public final float width;

    public GroundOverlayOptions(LatLng position, float width) {
        this.position = position;
        this.width = width;
    }

    public void writeToParcel(Parcel out, int flags) {
        position.writeToParcel(out, flags);
        out.writeFloat(width);
    }

    public static final class ParcelReader {
        public static GroundOverlayOptions createFromParcel(Parcel in) {
            return new GroundOverlayOptions(LatLng.a.createFromParcel(in), in.readFloat());
        }
    }
}
