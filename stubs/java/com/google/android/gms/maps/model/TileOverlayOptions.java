// Stands in for the Play services API (host side): a tile overlay to add.
package com.google.android.gms.maps.model;

import android.os.Parcel;

public final class TileOverlayOptions {
    public final float zIndex;

    public TileOverlayOptions(float zIndex) {
        this.zIndex = zIndex;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeFloat(zIndex);
    }

    public static final class ParcelReader {
        public static TileOverlayOptions createFromParcel(Parcel in) {
            return new TileOverlayOptions(in.readFloat());
        }
    }
}
