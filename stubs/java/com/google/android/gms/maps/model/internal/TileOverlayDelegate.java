// Stands in for the Play services API (host side): a tile overlay on the map.
package com.google.android.gms.maps.model.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.LocalBinder;

public interface TileOverlayDelegate extends IInterface {
    class Stub extends LocalBinder implements TileOverlayDelegate {
        public static final String DESCRIPTOR = "com.google.android.gms.maps.model.internal.ITileOverlayDelegate";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static TileOverlayDelegate asInterface(IBinder binder) {
            return find(binder, DESCRIPTOR, TileOverlayDelegate.class, () -> binder);
        }
    }
}
