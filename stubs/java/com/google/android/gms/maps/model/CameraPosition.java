// Stands in for the Play services API (host side): where the camera looks.
package com.google.android.gms.maps.model;

import android.os.Parcel;

/**
 * Unlike the Maps class, no tilt or bearing.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public void writeToParcel(Parcel out, int flags) {
        target.writeToParcel(out, flags);
        out.writeFloat(zoom);
    }

    public static final class ParcelReader {
        public static CameraPosition createFromParcel(Parcel in) {
            return new CameraPosition(LatLng.a.createFromParcel(in), in.readFloat());
        }
    }
}
