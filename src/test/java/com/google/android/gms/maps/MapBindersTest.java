/*
 * Checks map calls as they cross real binder transactions, with GoogleMapImpl recording what
 * arrives in public fields that the assertions read. The map, UI settings and polyline calls go
 * through asInterface proxies. Listener callbacks go through remote(), which hides the local
 * object so every call is marshalled into a Parcel and back. The creator test collects each
 * argument its overrides receive into one list, so the final assertion also checks the order of
 * the calls.
 */
package com.google.android.gms.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.c.e_2;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.a.x;
import com.google.android.gms.maps.a.y;
import com.google.android.gms.maps.a.z;
import com.google.android.gms.maps.internal.GoogleMapDelegate;
import com.google.android.gms.maps.internal.GoogleMapImpl;
import com.google.android.gms.maps.internal.ICreator;
import com.google.android.gms.maps.internal.OnMapClickListener;
import com.google.android.gms.maps.internal.j;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.a.a_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapBindersTest {
    /** A binder that forwards every call but hides the local object, as one from another process. */
    private static IBinder remote(IBinder local) {
        // This Binder never attaches an interface, so queryLocalInterface finds nothing and
        // asInterface must build a proxy; onTransact passes the raw parcels to the wrapped binder.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void mapCallsCrossTheBinderToTheStandInMap() throws RemoteException {
        GoogleMapImpl map = new GoogleMapImpl();
        // The proxy is not the map itself, as asserted next, so these calls go through transact
        // rather than straight into map.
        GoogleMapDelegate proxy = GoogleMapDelegate.Stub.asInterface(map);
        assertNotSame(map, proxy);
        // The camera position is passed inside an IObjectWrapper.Stub and is expected to read back
        // with latitude 48.1 and zoom 12.
        proxy.moveCamera(new IObjectWrapper.Stub(new CameraPosition(new LatLng(48.1, 11.5), 12)));
        CameraPosition camera = proxy.getCameraPosition();
        assertEquals(48.1, camera.target.latitude, 0);
        assertEquals(12, camera.zoom, 0);
        assertEquals(21, proxy.getMaxZoomLevel(), 0);

        proxy.addMarker(new MarkerOptions(new LatLng(1, 2), "here"));
        assertEquals("here", map.markers.get(0).title);
        List<LatLng> points = Arrays.asList(new LatLng(1, 1), new LatLng(2, 2));
        // The binder of the returned handle is wrapped by a_2.a_3.a, so the polyline calls below
        // also cross a binder; point 1 of the two given has latitude 2.
        a_2 polyline = a_2.a_3.a(proxy.addPolyline(new PolylineOptions(points)).asBinder());
        assertEquals(2.0, polyline.c().get(1).latitude, 0);
        polyline.a(4f);
        polyline.b(true);
        assertEquals(4f, polyline.d(), 0);
        assertTrue(polyline.h());
        // Comparing the polyline with itself is expected to give true.
        assertTrue(polyline.a(polyline));
        // The no-argument a() is expected to take the polyline out of map.polylines.
        polyline.a();
        assertTrue(map.polylines.isEmpty());

        OnMapClickListener.Stub listener = new OnMapClickListener.Stub();
        proxy.setOnMapClickListener(listener);
        // A Binder passed within one process arrives as the same object, which is why the stored
        // listener is identical to the Stub.
        assertSame(listener, map.listeners.get("mapClick"));

        proxy.setMapType(3);
        proxy.setPadding(1, 2, 3, 4);
        assertEquals(3, proxy.getMapType());
        // padding[3] holds the fourth argument, 4.
        assertEquals(4, map.padding[3]);
        // myLocation is set on map directly and read back through the proxy after
        // setMyLocationEnabled(true).
        map.myLocation = new Location("gps");
        map.myLocation.setLatitude(7);
        proxy.setMyLocationEnabled(true);
        assertEquals(7, proxy.getMyLocation().getLatitude(), 0);
        proxy.clear();
        assertTrue(map.markers.isEmpty());
    }

    @Test
    public void uiSettingsAnswerThroughTheirBinder() throws RemoteException {
        GoogleMapImpl map = new GoogleMapImpl();
        // The settings binder comes from the map proxy and is wrapped again by j.Stub.asInterface,
        // so these setter and getter calls also cross a binder.
        j settings = j.Stub.asInterface(GoogleMapDelegate.Stub.asInterface(map).getUiSettings().asBinder());
        settings.b(false);
        settings.i(false);
        // b() reads false after b(false), while h() stays true despite i(false), and
        // map.uiSettings.flags[1] ends up false.
        assertFalse(settings.b());
        assertTrue(settings.h());
        assertFalse(map.uiSettings.flags[1]);
    }

    @Test
    public void creatorHandsDelegatesAndOptionsAcross() throws RemoteException {
        List<Object> seen = new ArrayList<>();
        com.google.android.gms.maps.internal.e_2.a_2 view = new com.google.android.gms.maps.internal.e_2.a_2();
        // Each override appends what it receives to seen and returns a fixed value, so both the
        // forwarding and the call order can be checked.
        ICreator creator = ICreator.Stub.asInterface(new ICreator.Stub() {
            @Override public IBinder asBinder() { return this; }
            @Override public com.google.android.gms.maps.model.polyline.b_2 b() { return null; }
            @Override public com.google.android.gms.maps.internal.a_2 a() { return new com.google.android.gms.maps.internal.a_2.a_3(); }
            @Override public void a(e_2 obj) { seen.add(((e_2.a_2) obj).a); }
            @Override public void a(e_2 obj, int value) { seen.add(value); }
            @Override public com.google.android.gms.maps.internal.d_2 b(e_2 obj) { return null; }
            @Override public com.google.android.gms.maps.internal.e_2 a(e_2 obj, GoogleMapOptions o) { seen.add(o.mapType); return view; }
            @Override public com.google.android.gms.maps.internal.h c(e_2 obj) { return null; }
            @Override public com.google.android.gms.maps.internal.i a(e_2 obj, StreetViewPanoramaOptions o) { seen.add(o.panoramaId); return null; }
        });
        creator.a(new e_2.a_2("resources"));
        // A null wrapper is accepted here because this override records only the int.
        creator.a(null, 5);
        // The map override returns the single view instance, which must come back identical after
        // crossing.
        assertSame(view, creator.a(null, new GoogleMapOptions(2)));
        assertEquals(null, creator.a(null, new StreetViewPanoramaOptions("pano")));
        assertTrue(creator.a() instanceof com.google.android.gms.maps.internal.a_2.a_3);
        assertEquals(null, creator.b());
        // The four recording calls ran in the order resources, 5, map type 2 and pano, so seen
        // must match exactly that sequence.
        assertEquals(Arrays.asList("resources", 5, 2, "pano"), seen);
    }

    @Test
    public void listenerBindersCarryTheirCalls() throws RemoteException {
        List<Object> seen = new ArrayList<>();
        // Each listener stub is wrapped by remote() before its a_2.a, so the call and its argument
        // are marshalled rather than handed over directly.
        x button = x.a_2.a(remote(new x.a_2() {
            @Override public boolean a() { return true; }
        }));
        assertTrue(button.a());
        y.a_2.a(remote(new y.a_2() {
            @Override public void a(e_2 w) { seen.add(((e_2.a_2) w).a); }
        })).a(new e_2.a_2("moved"));
        z.a_2.a(remote(new z.a_2() {
            @Override public void a(StreetViewPanoramaCamera c) { seen.add(c.bearing); }
        })).a(new StreetViewPanoramaCamera(1, 2, 90));
        // seen holds the string moved and the bearing 90 as a float, in call order.
        assertEquals(Arrays.asList("moved", 90f), seen);
    }
}
