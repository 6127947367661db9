// Stands in for the Play services API (host side): the map service's map. It keeps the camera,
// the shapes added, the settings and the listeners set through the binder; the camera moves at
// once to the position a camera update wraps. Its UI settings answer through j, its polylines
// through the polyline delegate a_2.
package com.google.android.gms.maps.internal;

import android.location.Location;
import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.internal.CircleDelegate;
import com.google.android.gms.maps.model.internal.GroundOverlayDelegate;
import com.google.android.gms.maps.model.internal.IndoorBuildingDelegate;
import com.google.android.gms.maps.model.internal.MarkerDelegate;
import com.google.android.gms.maps.model.internal.PolygonDelegate;
import com.google.android.gms.maps.model.internal.TileOverlayDelegate;
import com.google.android.gms.maps.model.polyline.PolylineDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleMapImpl extends GoogleMapDelegate.Stub {
    public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    public final List<MarkerOptions> markers = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    /** Circles, polygons, ground and tile overlays, by their options. */
    public final List<Object> shapes = new ArrayList<>();
    public final Map<String, IInterface> listeners = new HashMap<>();
    public final UiSettings uiSettings = new UiSettings();
    public final int[] padding = new int[4];
    public Location myLocation;
    private final ProjectionDelegate projection = new ProjectionDelegate.Stub();
    private int mapType = 1, added;
    private boolean traffic, indoor = true, myLocationEnabled, buildings = true, levelPicker = true;

    @Override public IBinder asBinder() { return this; }

    @Override public CameraPosition getCameraPosition() { return camera; }
    /**
     * Fixed at 21 here, while the real map's maximum zoom depends on the map type and the place
     * shown.
     */
    @Override public float getMaxZoomLevel() { return 21; }
    @Override public float getMinZoomLevel() { return 2; }
    /**
     * Only an update that wraps a CameraPosition works here, because the wrapper's content is cast
     * to one; the real map also accepts zoom, scroll and bounds updates.
     */
    @Override public void moveCamera(IObjectWrapper update) { camera = (CameraPosition) ((IObjectWrapper.Stub) update).a; }
    /**
     * All three animate calls jump to the new position at once and ignore the duration and the
     * callback, so no callback is ever told it finished or was cancelled, unlike the real map,
     * which animates and then reports.
     */
    @Override public void animateCamera(IObjectWrapper update) { moveCamera(update); }
    @Override public void animateCameraWithCallback(IObjectWrapper update, CancelableCallback cb) { moveCamera(update); }
    @Override public void animateCameraWithDurationAndCallback(IObjectWrapper update, int ms, CancelableCallback cb) { moveCamera(update); }
    @Override public void stopAnimation() {}

    @Override public MarkerDelegate addMarker(MarkerOptions o) { markers.add(o); return new MarkerDelegate.Stub(); }
    @Override public PolylineDelegate addPolyline(PolylineOptions o) { Polyline p = new Polyline(o.points); polylines.add(p); return p; }
    @Override public CircleDelegate addCircle(CircleOptions o) { shapes.add(o); return new CircleDelegate.Stub(); }
    @Override public PolygonDelegate addPolygon(PolygonOptions o) { shapes.add(o); return new PolygonDelegate.Stub(); }
    @Override public GroundOverlayDelegate addGroundOverlay(GroundOverlayOptions o) { shapes.add(o); return new GroundOverlayDelegate.Stub(); }
    @Override public TileOverlayDelegate addTileOverlay(TileOverlayOptions o) { shapes.add(o); return new TileOverlayDelegate.Stub(); }
    @Override public void clear() { markers.clear(); polylines.clear(); shapes.clear(); }

    @Override public void setMapType(int type) { mapType = type; }
    @Override public int getMapType() { return mapType; }
    @Override public void setPadding(int left, int top, int right, int bottom) { padding[0] = left; padding[1] = top; padding[2] = right; padding[3] = bottom; }
    @Override public void setTrafficEnabled(boolean on) { traffic = on; }
    @Override public boolean isTrafficEnabled() { return traffic; }
    /**
     * This always reports success, even where the real map would return false because indoor maps
     * cannot be enabled.
     */
    @Override public boolean setIndoorEnabled(boolean on) { indoor = on; return true; }
    @Override public boolean isIndoorEnabled() { return indoor; }
    @Override public void setMyLocationEnabled(boolean on) { myLocationEnabled = on; }
    @Override public boolean isMyLocationEnabled() { return myLocationEnabled; }
    @Override public Location getMyLocation() { return myLocationEnabled ? myLocation : null; }
    @Override public void setBuildingsEnabled(boolean on) { buildings = on; }
    @Override public void setIndoorLevelPickerEnabled(boolean on) { levelPicker = on; }
    @Override public boolean isIndoorLevelPickerEnabled() { return levelPicker; }
    @Override public UiSettingsDelegate getUiSettings() { return uiSettings; }
    @Override public ProjectionDelegate getProjection() { return projection; }
    /** No view in this stand-in: the map draws nothing. */
    @Override public IObjectWrapper getView() { return null; }
    /** No building is ever in focus. */
    @Override public IndoorBuildingDelegate getIndoorBuilding() { return null; }

    @Override public void setInfoWindowAdapter(InfoWindowAdapterDelegate adapter, IObjectWrapper w) { listeners.put("infoWindowAdapter", adapter); }
    /**
     * Listeners are only stored by key and nothing here ever calls them, whereas the real map
     * fires them on clicks, camera moves and location changes.
     */
    @Override public void setOnCameraChangeListener(CameraChangeListener l) { listeners.put("cameraChange", l); }
    @Override public void setOnMapClickListener(OnMapClickListener l) { listeners.put("mapClick", l); }
    @Override public void setOnMapLongClickListener(OnMapLongClickListener l) { listeners.put("mapLongClick", l); }
    @Override public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener l) { listeners.put("cameraMoveStarted", l); }
    @Override public void setOnCameraMoveListener(OnCameraMoveListener l) { listeners.put("cameraMove", l); }
    @Override public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener l) { listeners.put("cameraMoveCanceled", l); }
    @Override public void setOnMarkerClickListener(OnMarkerClickListener l) { listeners.put("markerClick", l); }
    @Override public void setOnMarkerDragListener(OnMarkerDragListener l) { listeners.put("markerDrag", l); }
    @Override public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { listeners.put("infoWindowClick", l); }
    @Override public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener l) { listeners.put("infoWindowClose", l); }
    @Override public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener l) { listeners.put("myLocationButtonClick", l); }
    @Override public void setOnMyLocationChangeListener(OnMyLocationChangeListener l) { listeners.put("myLocationChange", l); }

    /** The UI flags: setters a..h with their getters, and i, which has no getter. */
    public static final class UiSettings extends j.Stub implements UiSettingsDelegate {
        public final boolean[] flags = {true, true, true, true, true, true, true, true, true};

        UiSettings() { attachInterface(this, UiSettingsDelegate.Stub.DESCRIPTOR); }

        @Override public IBinder asBinder() { return this; }
        @Override public void a(boolean v) { flags[0] = v; }
        @Override public void b(boolean v) { flags[1] = v; }
        @Override public void c(boolean v) { flags[2] = v; }
        @Override public void d(boolean v) { flags[3] = v; }
        @Override public void e(boolean v) { flags[4] = v; }
        @Override public void f(boolean v) { flags[5] = v; }
        @Override public void g(boolean v) { flags[6] = v; }
        @Override public void h(boolean v) { flags[7] = v; }
        @Override public void i(boolean v) { flags[8] = v; }
        @Override public boolean a() { return flags[0]; }
        @Override public boolean b() { return flags[1]; }
        @Override public boolean c() { return flags[2]; }
        @Override public boolean d() { return flags[3]; }
        @Override public boolean e() { return flags[4]; }
        @Override public boolean f() { return flags[5]; }
        @Override public boolean g() { return flags[6]; }
        @Override public boolean h() { return flags[7]; }
    }

    /** A polyline on this map: remove, id, points, width, colour, z-index, visible, geodesic. */
    public final class Polyline extends com.google.android.gms.maps.model.a.a_2.a_3 implements PolylineDelegate {
        private final String id = "pl" + (++added);
        public List<LatLng> points;
        private float width = 10, zIndex;
        private int color = 0xff000000;
        private boolean visible = true, geodesic;

        Polyline(List<LatLng> points) {
            this.points = points;
            attachInterface(this, PolylineDelegate.Stub.DESCRIPTOR);
        }

        @Override public IBinder asBinder() { return this; }
        @Override public void a() { polylines.remove(this); }
        @Override public String b() { return id; }
        @Override public void a(List<LatLng> p) { points = p; }
        @Override public List<LatLng> c() { return points; }
        @Override public void a(float w) { width = w; }
        @Override public float d() { return width; }
        @Override public void a(int c) { color = c; }
        @Override public int e() { return color; }
        @Override public void b(float z) { zIndex = z; }
        @Override public float f() { return zIndex; }
        @Override public void a(boolean v) { visible = v; }
        @Override public boolean g() { return visible; }
        @Override public void b(boolean g) { geodesic = g; }
        @Override public boolean h() { return geodesic; }
        @Override public boolean a(com.google.android.gms.maps.model.a.a_2 other) throws android.os.RemoteException { return other != null && id.equals(other.b()); }
        @Override public int i() { return id.hashCode(); }
    }
}
