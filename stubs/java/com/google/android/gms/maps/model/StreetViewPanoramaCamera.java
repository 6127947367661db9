// Stands in for the Play services API (host side): where the street view camera looks.
package com.google.android.gms.maps.model;

import android.os.Parcel;

public final class StreetViewPanoramaCamera {
    public final float zoom;
    public final float tilt;
    public final float bearing;

    /**
     * Unlike Maps, tilt outside -90..90 is not rejected.
     */
    public StreetViewPanoramaCamera(float zoom, float tilt, float bearing) {
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeFloat(zoom);
        out.writeFloat(tilt);
        out.writeFloat(bearing);
    }

    public static final class a {
        public static StreetViewPanoramaCamera a(Parcel in) {
            return new StreetViewPanoramaCamera(in.readFloat(), in.readFloat(), in.readFloat());
        }
    }
}
