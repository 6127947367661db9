// Stands in for the Play services API (host side): options of a new street view.
package com.google.android.gms.maps;

import android.os.Parcel;

public final class StreetViewPanoramaOptions {
    public final String panoramaId;

    public StreetViewPanoramaOptions(String panoramaId) {
        this.panoramaId = panoramaId;
    }

    /**
     * Only the panorama id is written; the real options also carry position, radius and gesture
     * flags.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(panoramaId);
    }

    public static final class a {
        public static StreetViewPanoramaOptions a(Parcel in) {
            return new StreetViewPanoramaOptions(in.readString());
        }
    }
}
