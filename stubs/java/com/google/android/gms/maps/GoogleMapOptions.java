// Stands in for the Play services API (host side): options of a new map.
package com.google.android.gms.maps;

import android.os.Parcel;

public final class GoogleMapOptions {
    public final int mapType;

    public GoogleMapOptions(int mapType) {
        this.mapType = mapType;
    }

    /**
     * Only the map type is written; the real options also carry camera and gesture settings.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mapType);
    }

    public static final class a {
        public static GoogleMapOptions a(Parcel in) {
            return new GoogleMapOptions(in.readInt());
        }
    }
}
