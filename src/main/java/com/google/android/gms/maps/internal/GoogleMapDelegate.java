/*
 * Defines the map-control contract as an Android Binder interface and supplies both ends of it: a
 * caller-side Proxy that packs each call into a Parcel and sends it under a numeric transaction
 * code, and a Stub whose onTransact unpacks those Parcels and calls the matching method on a
 * concrete subclass. Each Proxy method and its onTransact case are paired by code, and each
 * request begins with the same descriptor token, which the receiver checks before it reads any
 * argument. Optional parcelables travel behind a 1/0 presence int, object references travel as
 * strong binders, and booleans travel as ints. Each Proxy call waits for the reply and rethrows
 * any exception the receiver reported.
 */
package com.google.android.gms.maps.internal;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.internal.CircleDelegate;
import com.google.android.gms.maps.model.internal.GroundOverlayDelegate;
import com.google.android.gms.maps.model.internal.IndoorBuildingDelegate;
import com.google.android.gms.maps.model.internal.MarkerDelegate;
import com.google.android.gms.maps.model.internal.PolygonDelegate;
import com.google.android.gms.maps.model.polyline.PolylineDelegate;
import com.google.android.gms.maps.model.internal.TileOverlayDelegate;

/**
 * Every method declares RemoteException because a caller may hold a Proxy, whose transact can
 * fail. The extended IInterface supplies asBinder, which the Proxy uses to send callbacks and
 * wrappers as references and which onTransact uses to return delegates.
 */
public interface GoogleMapDelegate extends IInterface {
    /**
     * On the wire this answers with a presence int followed by the position, so a null result is
     * legal and reaches the caller as null.
     */
    CameraPosition getCameraPosition() throws RemoteException;

    /**
     * Each add method sends its options by value, with a presence flag, and gets back a binder for
     * a delegate object. Later calls on that delegate go through that binder rather than through
     * this interface.
     */
    PolylineDelegate addPolyline(PolylineOptions poly) throws RemoteException;

    CircleDelegate addCircle(CircleOptions circle) throws RemoteException;

    GroundOverlayDelegate addGroundOverlay(GroundOverlayOptions o) throws RemoteException;

    MarkerDelegate addMarker(MarkerOptions options) throws RemoteException;

    PolygonDelegate addPolygon(PolygonOptions poly) throws RemoteException;

    TileOverlayDelegate addTileOverlay(TileOverlayOptions o) throws RemoteException;

    /**
     * The int is passed through unchanged in both directions; no range check is made on either
     * side of this file, so any validation belongs to the implementation.
     */
    void setMapType(int type) throws RemoteException;

    /**
     * Four ints cross the wire in parameter order, and onTransact reads them back in that same
     * order.
     */
    void setPadding(int left, int top, int right, int bottom) throws RemoteException;

    /**
     * The camera update is not serialized: only its binder reference is sent, and the receiver
     * rebuilds an IObjectWrapper from that binder.
     */
    void moveCamera(IObjectWrapper cameraUpdate) throws RemoteException;

    /**
     * Argument order on the wire is update binder, duration int, callback binder; the receiving
     * case reads them in exactly this order.
     */
    void animateCameraWithDurationAndCallback(IObjectWrapper cameraUpdate, int durationMs, CancelableCallback cancellableCallback) throws RemoteException;

    void animateCameraWithCallback(IObjectWrapper cameraUpdate, CancelableCallback cancellableCallback) throws RemoteException;

    /**
     * Both arguments are sent as binder references, adapter first, then wrapper; either may be
     * null, which is sent as a null binder.
     */
    void setInfoWindowAdapter(InfoWindowAdapterDelegate infoWinAdapterImpl, IObjectWrapper iObjWrapper) throws RemoteException;

    /**
     * Every listener setter sends just one binder, or a null binder when the listener is null, so
     * passing null is the way to send "no listener" across the wire.
     */
    void setOnCameraChangeListener(CameraChangeListener listener) throws RemoteException;

    void setOnMapClickListener(OnMapClickListener listener) throws RemoteException;

    void setOnMapLongClickListener(OnMapLongClickListener listener) throws RemoteException;

    void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) throws RemoteException;

    void setOnCameraMoveListener(OnCameraMoveListener listener) throws RemoteException;

    void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) throws RemoteException;

    void setOnMarkerClickListener(OnMarkerClickListener listener) throws RemoteException;

    void setOnMarkerDragListener(OnMarkerDragListener listener) throws RemoteException;

    void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) throws RemoteException;

    void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) throws RemoteException;

    void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) throws RemoteException;

    void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) throws RemoteException;

    void setTrafficEnabled(boolean enabled) throws RemoteException;

    float getMaxZoomLevel() throws RemoteException;

    void animateCamera(IObjectWrapper cameraUpdate) throws RemoteException;

    /**
     * Unlike the other boolean setters here, this one also returns a boolean, which the receiver
     * writes back as an int after the call.
     */
    boolean setIndoorEnabled(boolean enabled) throws RemoteException;

    float getMinZoomLevel() throws RemoteException;

    void setMyLocationEnabled(boolean enabled) throws RemoteException;

    void clear() throws RemoteException;

    void setBuildingsEnabled(boolean enabled) throws RemoteException;

    void stopAnimation() throws RemoteException;

    void setIndoorLevelPickerEnabled(boolean enabled) throws RemoteException;

    int getMapType() throws RemoteException;

    boolean isTrafficEnabled() throws RemoteException;

    boolean isMyLocationEnabled() throws RemoteException;

    boolean isIndoorEnabled() throws RemoteException;

    /**
     * Can yield null: the reply carries a presence int, and zero means no location follows.
     */
    Location getMyLocation() throws RemoteException;

    UiSettingsDelegate getUiSettings() throws RemoteException;

    ProjectionDelegate getProjection() throws RemoteException;

    /**
     * The result is a wrapper binder, not a serialized view; the caller must unwrap it through
     * IObjectWrapper.
     */
    IObjectWrapper getView() throws RemoteException;

    boolean isIndoorLevelPickerEnabled() throws RemoteException;

    IndoorBuildingDelegate getIndoorBuilding() throws RemoteException;

    /**
     * Receiving end of the contract. A concrete subclass implements the interface methods, and
     * Binder hands every incoming transaction to onTransact below, which decodes the arguments and
     * calls those methods on this same object.
     */
    public static abstract class Stub extends Binder implements GoogleMapDelegate
    {
        /**
         * Turns a raw binder into a usable delegate. A null binder gives null; a binder that
         * answers queryLocalInterface with a GoogleMapDelegate is returned as is, so calls skip
         * parceling; anything else is wrapped in a new Proxy on each call.
         */
        public static GoogleMapDelegate asInterface( IBinder obj )
        {
            if ( obj == null )
            {
                return null;
            }
            // This descriptor must be the same string written by writeInterfaceToken and checked
            // by enforceInterface throughout this file; a mismatch on any side breaks the pairing.
            IInterface iInterface = obj.queryLocalInterface("com.google.android.gms.maps.a.b");
            if ( iInterface != null && iInterface instanceof GoogleMapDelegate )
            {
                return ( GoogleMapDelegate ) iInterface;
            }
            return new Proxy(obj);
        }

        /**
         * Caller-side stub. Every method follows one pattern: obtain request and reply parcels,
         * write the token and arguments, transact under the method's code, read the exception
         * header, read the result, and recycle both parcels in finally.
         */
        private static class Proxy implements GoogleMapDelegate
        {
            /**
             * Set once in the constructor and never replaced; asInterface only constructs a Proxy
             * after checking the binder for null.
             */
            private IBinder remote;

            Proxy( IBinder remote )
            {
                this.remote = remote;
            }

            /**
             * Returning the wrapped binder lets this proxy be sent back across Binder, for
             * instance as an argument to another call, without any re-wrapping.
             */
            @Override
            public IBinder asBinder()
            {
                return remote;
            }

            /**
             * Transaction code 1. The reply is read as a presence int, then a CameraPosition read
             * by that type's ParcelReader only when the int is non-zero.
             */
            @Override
            public CameraPosition getCameraPosition() throws RemoteException
            {
                // Both parcels come from the platform pool; they must be recycled exactly once,
                // which the finally block does even when transact or readException throws.
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    // The token goes first because the receiver's enforceInterface consumes it
                    // before any argument; writing arguments ahead of it would make every later
                    // read misaligned.
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    // Flags 0 makes this a synchronous call: transact returns only after the
                    // receiver has filled dataOutput.
                    remote.transact( 1, dataInput, dataOutput, 0 );
                    // Must precede any result read: it consumes the header written by
                    // writeNoException, or rethrows the exception the receiver wrote in its place.
                    dataOutput.readException();
                    // Example: a reply of int 0 gives null without touching the reader; int 1 is
                    // followed by the position fields, which the reader consumes. The read happens
                    // inside try, before the reply parcel is recycled.
                    return 0 != dataOutput.readInt() ? CameraPosition.ParcelReader.createFromParcel( dataOutput) : null;
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 9. Request is token, presence int, then the options when present;
             * reply is exception header then one strong binder.
             */
            @Override
            public PolylineDelegate addPolyline( PolylineOptions poly ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    // Example: addPolyline(null) writes only the token and a single int 0, and the
                    // receiving case then passes null to its addPolyline.
                    if ( poly != null )
                    {
                        dataInput.writeInt(1);
                        // Flags 0 here because the options are an argument, not a return value;
                        // the receiver reads them back with PolylineOptions.ParcelReader.
                        poly.writeToParcel( dataInput, 0 );
                    }
                    else
                    {
                        dataInput.writeInt(0);
                    }
                    remote.transact( 9, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                    // The returned binder is wrapped by PolylineDelegate.Stub.asInterface; what a
                    // null binder turns into depends on that method.
                    return PolylineDelegate.Stub
                            .asInterface( dataOutput.readStrongBinder() );
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 35, with the same presence-flag request and binder reply as
             * addPolyline; the receiver decodes with CircleOptions.ParcelReader.
             */
            @Override
            public CircleDelegate addCircle( CircleOptions circle ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    // A null circle produces a lone int 0, which the receiver maps back to a null
                    // argument.
                    if ( circle != null )
                    {
                        dataInput.writeInt(1);
                        circle.writeToParcel( dataInput, 0 );
                    }
                    else
                    {
                        dataInput.writeInt( 0 );
                    }
                    // Code 35 must match the case that decodes CircleOptions; reusing another add
                    // method's code would make the receiver parse these bytes as the wrong options
                    // type.
                    remote.transact( 35, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                    return CircleDelegate.Stub
                            .asInterface( dataOutput.readStrongBinder() );
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 12. Same shape as the other add methods: presence flag and options
             * in, one delegate binder out.
             */
            @Override
            public GroundOverlayDelegate addGroundOverlay( GroundOverlayOptions o ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    if ( o != null )
                    {
                        dataInput.writeInt( 1 );
                        o.writeToParcel( dataInput, 0 );
                    }
                    else
                    {
                        dataInput.writeInt( 0 );
                    }
                    // Code 12 is decoded on the receiving side with
                    // GroundOverlayOptions.ParcelReader.
                    remote.transact( 12, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                    return GroundOverlayDelegate.Stub
                            .asInterface( dataOutput.readStrongBinder() );
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 11. The options go by value behind a presence flag; the marker
             * delegate comes back as a binder reference wrapped by MarkerDelegate.Stub.
             */
            @Override
            public MarkerDelegate addMarker( MarkerOptions options ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    if ( options != null )
                    {
                        dataInput.writeInt( 1 );
                        options.writeToParcel( dataInput, 0 );
                    }
                    else
                    {
                        dataInput.writeInt( 0 );
                    }
                    // Code 11 pairs with the receiving case that reads MarkerOptions.
                    remote.transact( 11, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                    return MarkerDelegate.Stub.asInterface( dataOutput
                            .readStrongBinder() );
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 10, paired with the receiving case that reads PolygonOptions; null
             * options are sent as a single int 0.
             */
            @Override
            public PolygonDelegate addPolygon( PolygonOptions poly ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    if ( poly != null )
                    {
                        dataInput.writeInt( 1 );
                        poly.writeToParcel( dataInput, 0 );
                    }
                    else
                    {
                        dataInput.writeInt( 0 );
                    }
                    // Code 10 here versus code 9 for polylines; the two request layouts look
                    // alike, so only the code keeps them apart.
                    remote.transact( 10, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                    return PolygonDelegate.Stub
                            .asInterface( dataOutput.readStrongBinder() );
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 13. The options are sent behind a presence flag and a
             * TileOverlayDelegate binder is returned.
             */
            @Override
            public TileOverlayDelegate addTileOverlay( TileOverlayOptions o ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    if ( o != null )
                    {
                        dataInput.writeInt( 1 );
                        o.writeToParcel( dataInput, 0 );
                    }
                    else
                    {
                        dataInput.writeInt( 0 );
                    }
                    // Code 13 pairs with the receiving case that reads TileOverlayOptions.
                    remote.transact( 13, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                    return TileOverlayDelegate.Stub
                            .asInterface( dataOutput.readStrongBinder() );
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 16. The request is the token plus one raw int, and the reply holds
             * only the exception header.
             */
            @Override
            public void setMapType( int type ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    // Sent unvalidated; getMapType, code 15, returns whatever int the
                    // implementation keeps.
                    dataInput.writeInt( type );
                    remote.transact( 16, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 39. The request is the token followed by four ints with no reply
             * payload.
             */
            @Override
            public void setPadding( int left, int top, int right, int bottom ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    // Write order left, top, right, bottom is part of the wire format. Example:
                    // setPadding(10, 20, 30, 40) writes 10, 20, 30, 40, and the receiver rebuilds
                    // the same call.
                    dataInput.writeInt( left );
                    dataInput.writeInt( top );
                    dataInput.writeInt( right );
                    dataInput.writeInt( bottom );
                    remote.transact( 39, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 4. The update is sent as a binder reference, so the receiver talks
             * back to this side's object rather than holding a copy.
             */
            @Override
            public void moveCamera( IObjectWrapper cameraUpdate ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    // A null update becomes a null binder instead of a NullPointerException from
                    // asBinder.
                    dataInput
                            .writeStrongBinder( cameraUpdate != null ? cameraUpdate
                                    .asBinder()
                                    : null );
                    remote.transact( 4, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 7. Request layout is update binder, duration int, callback binder.
             */
            @Override
            public void animateCameraWithDurationAndCallback( IObjectWrapper cameraUpdate, int durationMs, CancelableCallback cancellableCallback ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    dataInput
                            .writeStrongBinder( cameraUpdate != null ? cameraUpdate
                                    .asBinder()
                                    : null );
                    // The duration sits between the two binders; moving this write would shift
                    // every read in the receiving case.
                    dataInput.writeInt( durationMs );
                    // A null callback is sent as a null binder, so an animation can be requested
                    // without being told when it ends or is cancelled.
                    dataInput
                            .writeStrongBinder( cancellableCallback != null ? cancellableCallback
                                    .asBinder()
                                    : null );
                    remote.transact( 7, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 6. Like code 7 but without the duration int, so the request holds
             * just two binders after the token.
             */
            @Override
            public void animateCameraWithCallback( IObjectWrapper cameraUpdate, CancelableCallback cancellableCallback ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    dataInput
                            .writeStrongBinder( cameraUpdate != null ? cameraUpdate
                                    .asBinder()
                                    : null );
                    dataInput
                            .writeStrongBinder( cancellableCallback != null ? cancellableCallback
                                    .asBinder()
                                    : null );
                    remote.transact( 6, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 38. The adapter binder is written first and the wrapper second,
             * matching the order the receiving case reads them.
             */
            @Override
            public void setInfoWindowAdapter( InfoWindowAdapterDelegate infoWinAdapterImpl, IObjectWrapper iObjWrapper ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    dataInput
                            .writeStrongBinder( infoWinAdapterImpl != null ? infoWinAdapterImpl
                                    .asBinder()
                                    : null );
                    dataInput
                            .writeStrongBinder( iObjWrapper != null ? iObjWrapper
                                    .asBinder()
                                    : null );
                    remote.transact( 38, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 24. Like every listener setter in this class, it sends one binder
             * or a null binder and expects no reply payload.
             */
            @Override
            public void setOnCameraChangeListener( CameraChangeListener listener ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    dataInput
                            .writeStrongBinder( listener != null ? listener
                                    .asBinder() : null );
                    remote.transact( 24, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 33 for the map-click listener.
             */
            @Override
            public void setOnMapClickListener( OnMapClickListener listener ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    dataInput
                            .writeStrongBinder( listener != null ? listener
                                    .asBinder() : null );
                    remote.transact( 33, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 27 for the long-click listener.
             */
            @Override
            public void setOnMapLongClickListener( OnMapLongClickListener listener ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    dataInput
                            .writeStrongBinder( listener != null ? listener
                                    .asBinder() : null );
                    remote.transact( 27, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 45 for the move-started listener.
             */
            @Override
            public void setOnCameraMoveStartedListener( OnCameraMoveStartedListener listener ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    dataInput
                            .writeStrongBinder( listener != null ? listener
                                    .asBinder() : null );
                    remote.transact( 45, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 32 for the move listener.
             */
            @Override
            public void setOnCameraMoveListener( OnCameraMoveListener listener ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    dataInput
                            .writeStrongBinder( listener != null ? listener
                                    .asBinder() : null );
                    remote.transact( 32, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 28 for the move-canceled listener.
             */
            @Override
            public void setOnCameraMoveCanceledListener( OnCameraMoveCanceledListener listener ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    dataInput
                            .writeStrongBinder( listener != null ? listener
                                    .asBinder() : null );
                    remote.transact( 28, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 42 for the marker-click listener.
             */
            @Override
            public void setOnMarkerClickListener( OnMarkerClickListener listener ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    dataInput
                            .writeStrongBinder( listener != null ? listener
                                    .asBinder() : null );
                    remote.transact( 42, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 29 for the marker-drag listener.
             */
            @Override
            public void setOnMarkerDragListener( OnMarkerDragListener listener ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    dataInput
                            .writeStrongBinder( listener != null ? listener
                                    .asBinder() : null );
                    remote.transact( 29, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 30 for the info-window-click listener.
             */
            @Override
            public void setOnInfoWindowClickListener( OnInfoWindowClickListener listener ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    dataInput
                            .writeStrongBinder( listener != null ? listener
                                    .asBinder() : null );
                    remote.transact( 30, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 31 for the info-window-close listener.
             */
            @Override
            public void setOnInfoWindowCloseListener( OnInfoWindowCloseListener listener ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    dataInput
                            .writeStrongBinder( listener != null ? listener
                                    .asBinder() : null );
                    remote.transact( 31, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 37 for the my-location-button listener.
             */
            @Override
            public void setOnMyLocationButtonClickListener( OnMyLocationButtonClickListener listener ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    dataInput
                            .writeStrongBinder( listener != null ? listener
                                    .asBinder() : null );
                    remote.transact( 37, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 36 for the my-location-change listener.
             */
            @Override
            public void setOnMyLocationChangeListener( OnMyLocationChangeListener listener ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    dataInput
                            .writeStrongBinder( listener != null ? listener
                                    .asBinder() : null );
                    remote.transact( 36, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 18. The boolean is sent as int 1 or 0.
             */
            @Override
            public void setTrafficEnabled( boolean enabled ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    dataInput.writeInt( enabled ? 1 : 0 );
                    remote.transact( 18, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 2. The reply is the exception header followed by one float; no
             * presence flag, so a value is always read.
             */
            @Override
            public float getMaxZoomLevel() throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    remote.transact( 2, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                    // readFloat must match the receiver's writeFloat; reading an int here would
                    // misinterpret the same four bytes.
                    float f = dataOutput.readFloat();
                    return f;
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 5. It sends the update binder alone, without the duration or
             * callback that codes 6 and 7 carry.
             */
            @Override
            public void animateCamera( IObjectWrapper cameraUpdate ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    dataInput
                            .writeStrongBinder( cameraUpdate != null ? cameraUpdate
                                    .asBinder()
                                    : null );
                    remote.transact( 5, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 20. It sends the flag as 1 or 0 and reads a boolean reply.
             */
            @Override
            public boolean setIndoorEnabled( boolean enabled ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    dataInput.writeInt( enabled ? 1 : 0 );
                    remote.transact( 20, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                    // Any non-zero int reads as true, so the receiver's 1 maps to true and 0 to
                    // false.
                    return 0 != dataOutput.readInt();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 3, the counterpart of code 2, also read as a single float.
             */
            @Override
            public float getMinZoomLevel() throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    remote.transact( 3, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                    float f = dataOutput.readFloat();
                    return f;
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 22. The boolean is sent as 1 or 0.
             */
            @Override
            public void setMyLocationEnabled( boolean enabled ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    dataInput.writeInt( enabled ? 1 : 0 );
                    remote.transact( 22, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 8. The request carries only the token, and the reply is checked
             * only for an exception.
             */
            @Override
            public void clear() throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    remote.transact( 8, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 41. The boolean is sent as 1 or 0.
             */
            @Override
            public void setBuildingsEnabled( boolean enabled ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    dataInput.writeInt( enabled ? 1 : 0 );
                    remote.transact( 41, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 14. The request is token only; the call still waits for the reply
             * so a remote exception is rethrown here.
             */
            @Override
            public void stopAnimation() throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    remote.transact( 14, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 51. The boolean is sent as 1 or 0; code 40 reads the matching
             * getter.
             */
            @Override
            public void setIndoorLevelPickerEnabled( boolean enabled ) throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    dataInput.writeInt( enabled ? 1 : 0 );
                    remote.transact( 51, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 15. The reply is the exception header plus one raw int.
             */
            @Override
            public int getMapType() throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    remote.transact( 15, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                    int i = dataOutput.readInt();
                    return i;
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 17. The receiver writes 1 or 0, decoded here as non-zero means
             * true.
             */
            @Override
            public boolean isTrafficEnabled() throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    remote.transact( 17, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                    return 0 != dataOutput.readInt();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 19, decoded the same way: non-zero means true.
             */
            @Override
            public boolean isMyLocationEnabled() throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    remote.transact( 19, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                    return 0 != dataOutput.readInt();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 21. The reply int reads as true when non-zero.
             */
            @Override
            public boolean isIndoorEnabled() throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    remote.transact( 21, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                    return 0 != dataOutput.readInt();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 23. The reply is a presence int and, when non-zero, a Location read
             * through the framework's Location.CREATOR.
             */
            @Override
            public Location getMyLocation() throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    this.remote.transact( 23, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                    // Example: a reply of int 0 returns null with nothing more read; int 1 means
                    // the Location fields follow and are parsed from the same parcel.
                    return 0 != dataOutput.readInt() ? Location.CREATOR
                            .createFromParcel( dataOutput ) : null;
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 25. A settings delegate comes back as a binder and is wrapped by
             * UiSettingsDelegate.Stub.
             */
            @Override
            public UiSettingsDelegate getUiSettings()
                    throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput
                            .writeInterfaceToken("com.google.android.gms.maps.a.b");
                    this.remote.transact( 25, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                    return UiSettingsDelegate.Stub
                            .asInterface( dataOutput.readStrongBinder() );
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 26. The projection delegate is returned as a binder reference,
             * wrapped by ProjectionDelegate.Stub.
             */
            @Override
            public ProjectionDelegate getProjection()
                    throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput
                            .writeInterfaceToken("com.google.android.gms.maps.a.b");
                    this.remote.transact( 26, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                    return ProjectionDelegate.Stub
                            .asInterface( dataOutput.readStrongBinder() );
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 34. The reply binder is wrapped by IObjectWrapper.Stub.asInterface
             * and handed back to the caller.
             */
            @Override
            public IObjectWrapper getView() throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                try
                {
                    dataInput
                            .writeInterfaceToken("com.google.android.gms.maps.a.b");
                    this.remote.transact( 34, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                    return IObjectWrapper.Stub
                            .asInterface( dataOutput.readStrongBinder() );
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
            }

            /**
             * Transaction code 40. Unlike most getters here, the result is kept in a local and
             * returned after the finally block.
             */
            @Override
            public boolean isIndoorLevelPickerEnabled() throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                // The initial false is never returned on failure: if transact or readException
                // throws, the exception leaves the method before the final return is reached.
                boolean h = false;
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    this.remote.transact( 40, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                    h = 0 != dataOutput.readInt();
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
                // Reached only when the try block completed, so h holds the decoded reply.
                return h;
            }

            /**
             * Transaction code 44. Like code 40, the result is kept in a local and returned after
             * the parcels are recycled.
             */
            @Override
            public IndoorBuildingDelegate getIndoorBuilding()
                    throws RemoteException
            {
                Parcel dataInput = Parcel.obtain();
                Parcel dataOutput = Parcel.obtain();
                // The null start value only matters on the normal path if asInterface itself
                // yields null; any thrown exception skips the final return.
                IndoorBuildingDelegate i = null;
                try
                {
                    dataInput.writeInterfaceToken("com.google.android.gms.maps.a.b");
                    this.remote.transact( 44, dataInput, dataOutput, 0 );
                    dataOutput.readException();
                    i = IndoorBuildingDelegate.Stub
                            .asInterface( dataOutput.readStrongBinder() );
                }
                finally
                {
                    dataOutput.recycle();
                    dataInput.recycle();
                }
                return i;
            }
        }

        /**
         * Dispatches each incoming code to the matching method. Every handled case checks the
         * token, reads arguments in the order the Proxy wrote them, calls the subclass's method,
         * writes the no-exception header, then writes any result the Proxy expects to read.
         */
        @Override
        public boolean onTransact( int code, Parcel dataInput, Parcel dataOutput, int flags ) throws RemoteException
        {
            switch ( code )
            {
                case 1:
                    // enforceInterface reads the token and throws SecurityException when it
                    // differs, so a request built for another interface never reaches
                    // getCameraPosition.
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    CameraPosition cPos = getCameraPosition();
                    // Written before the result so the Proxy's readException consumes this header
                    // first and then finds the presence int.
                    dataOutput.writeNoException();

                    if ( cPos != null )
                    {
                        dataOutput.writeInt( 1 );
                        // Flag 1 marks the parcelable as a return value; the Proxy reads it back
                        // with CameraPosition.ParcelReader after the presence int.
                        cPos.writeToParcel( dataOutput, 1 );
                    }
                    else
                    {
                        dataOutput.writeInt( 0 );
                    }
                    break;

                case 2:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    float maxzoom = getMaxZoomLevel();
                    dataOutput.writeNoException();
                    // One float with no presence int, matching the Proxy's single readFloat.
                    dataOutput.writeFloat( maxzoom );
                    break;

                case 3:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    float minzoom = getMinZoomLevel();
                    dataOutput.writeNoException();
                    dataOutput.writeFloat( minzoom );
                    break;

                case 4:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    // The update binder is rewrapped as an IObjectWrapper before the call, so the
                    // implementation gets an interface rather than a raw binder.
                    moveCamera( IObjectWrapper.Stub.asInterface( dataInput.readStrongBinder() ) );
                    dataOutput.writeNoException();
                    break;

                case 5:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    animateCamera( IObjectWrapper.Stub.asInterface( dataInput.readStrongBinder() ) );
                    dataOutput.writeNoException();
                    break;

                case 6:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    // Java evaluates the arguments left to right, so the first readStrongBinder
                    // gets the update and the second gets the callback, matching the Proxy's write
                    // order.
                    animateCameraWithCallback( IObjectWrapper.Stub.asInterface( dataInput.readStrongBinder() ), CancelableCallback.Stub.asInterface( dataInput.readStrongBinder() ) );
                    dataOutput.writeNoException();
                    break;

                case 7:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    // Left-to-right evaluation reads binder, int, binder in that order, mirroring
                    // the Proxy. Example: a duration of 500 written between the binders arrives as
                    // durationMs 500.
                    animateCameraWithDurationAndCallback( IObjectWrapper.Stub.asInterface( dataInput.readStrongBinder() ), dataInput.readInt(), CancelableCallback.Stub.asInterface( dataInput.readStrongBinder() ) );
                    dataOutput.writeNoException();
                    break;

                case 8:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    // No arguments to read and no result to write beyond the exception header.
                    clear();
                    dataOutput.writeNoException();
                    break;

                case 9:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    // The presence int is read first; when it is 0 the reader is not called and
                    // addPolyline receives null.
                    PolylineDelegate polyDel = addPolyline( dataInput.readInt() != 0 ? PolylineOptions.ParcelReader.createFromParcel( dataInput ) : null );
                    dataOutput.writeNoException();
                    // A null delegate is sent as a null binder instead of calling asBinder on
                    // null.
                    dataOutput.writeStrongBinder( polyDel != null ? polyDel.asBinder() : null );
                    break;

                case 10:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    // Same decode pattern as code 9 but with PolygonOptions, which is why the two
                    // codes must not be swapped.
                    PolygonDelegate polyDel1 = addPolygon( dataInput.readInt() != 0 ? PolygonOptions.ParcelReader.createFromParcel( dataInput ) : null );
                    dataOutput.writeNoException();
                    dataOutput.writeStrongBinder( polyDel1 != null ? polyDel1.asBinder() : null );
                    break;

                case 11:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    // MarkerOptions is parsed only after a non-zero presence int; the delegate
                    // binder is returned to the Proxy's addMarker.
                    MarkerDelegate markerDel = addMarker( dataInput.readInt() != 0 ? MarkerOptions.ParcelReader.createFromParcel( dataInput ) : null );
                    dataOutput.writeNoException();
                    dataOutput.writeStrongBinder( markerDel != null ? markerDel.asBinder() : null );
                    break;

                case 12:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    // GroundOverlayOptions decode for code 12, same presence-flag rule as the
                    // other add cases.
                    GroundOverlayDelegate groundDel = addGroundOverlay( dataInput.readInt() != 0 ? GroundOverlayOptions.ParcelReader.createFromParcel( dataInput ) : null );
                    dataOutput.writeNoException();
                    dataOutput.writeStrongBinder( groundDel != null ? groundDel.asBinder() : null );
                    break;

                case 13:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    // TileOverlayOptions decode for code 13; a null delegate goes back as a null
                    // binder.
                    TileOverlayDelegate tileDel = addTileOverlay( dataInput.readInt() != 0 ? TileOverlayOptions.ParcelReader.createFromParcel( dataInput ) : null );
                    dataOutput.writeNoException();
                    dataOutput.writeStrongBinder( tileDel != null ? tileDel.asBinder() : null );
                    break;

                case 14:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    // No arguments and no result; only the header is written.
                    stopAnimation();
                    dataOutput.writeNoException();
                    break;

                case 15:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    int maptype = getMapType();
                    dataOutput.writeNoException();
                    // Written as a raw int, matching the Proxy's readInt.
                    dataOutput.writeInt( maptype );
                    break;

                case 16:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    // The int from the request goes straight to setMapType without any check here.
                    setMapType( dataInput.readInt() );
                    dataOutput.writeNoException();
                    break;

                case 17:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    boolean trafficEnabled = isTrafficEnabled();
                    dataOutput.writeNoException();
                    // Booleans go out as 1 or 0; the Proxy treats any non-zero value as true.
                    dataOutput.writeInt( trafficEnabled ? 1 : 0 );
                    break;

                case 18:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    // Any non-zero int from the request counts as true.
                    setTrafficEnabled( dataInput.readInt() != 0 );
                    dataOutput.writeNoException();
                    break;

                case 19:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    boolean myLocationEnabled = isMyLocationEnabled();
                    dataOutput.writeNoException();
                    // Encoded as 1 or 0 for the Proxy's non-zero test.
                    dataOutput.writeInt( myLocationEnabled ? 1 : 0 );
                    break;

                case 20:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    // Reads the argument, calls, then writes the returned boolean, so this case
                    // both consumes and produces an int.
                    boolean indoorResult = setIndoorEnabled( dataInput.readInt() != 0 );
                    dataOutput.writeNoException();
                    dataOutput.writeInt( indoorResult ? 1 : 0 );
                    break;

                case 21:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    boolean indoorEnabled = isIndoorEnabled();
                    dataOutput.writeNoException();
                    // Encoded as 1 or 0, as for the other boolean getters.
                    dataOutput.writeInt( indoorEnabled ? 1 : 0 );
                    break;

                case 22:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    // Any non-zero request int enables, zero disables.
                    setMyLocationEnabled( dataInput.readInt() != 0 );
                    dataOutput.writeNoException();
                    break;

                case 23:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    Location location = getMyLocation();
                    dataOutput.writeNoException();
                    // A null location is signalled by int 0 alone; the Proxy then returns null
                    // without reading further.
                    if ( location != null )
                    {
                        dataOutput.writeInt( 1 );
                        // Written with the return-value flag 1; the Proxy parses it with
                        // Location.CREATOR.
                        location.writeToParcel( dataOutput, 1 );
                    }
                    else
                    {
                        dataOutput.writeInt( 0 );
                    }
                    break;

                case 24:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    // Listener codes 24 through 45 below all follow this shape: read one binder,
                    // wrap it with the listener's Stub, call the setter, write the header.
                    setOnCameraChangeListener( CameraChangeListener.Stub.asInterface( dataInput.readStrongBinder() ) );
                    dataOutput.writeNoException();
                    break;

                case 25:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    UiSettingsDelegate uiSet = getUiSettings();
                    dataOutput.writeNoException();
                    // A null settings delegate is returned as a null binder.
                    dataOutput.writeStrongBinder( uiSet != null ? uiSet.asBinder() : null );
                    break;

                case 26:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    ProjectionDelegate projectDel = getProjection();
                    dataOutput.writeNoException();
                    // A null projection is returned as a null binder rather than by calling
                    // asBinder on null.
                    dataOutput.writeStrongBinder( projectDel != null ? projectDel.asBinder() : null );
                    break;

                case 27:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    setOnMapLongClickListener( OnMapLongClickListener.Stub.asInterface( dataInput.readStrongBinder() ) );
                    dataOutput.writeNoException();
                    break;

                case 28:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    setOnCameraMoveCanceledListener( OnCameraMoveCanceledListener.Stub.asInterface( dataInput.readStrongBinder() ) );
                    dataOutput.writeNoException();
                    break;

                case 29:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    setOnMarkerDragListener( OnMarkerDragListener.Stub.asInterface( dataInput.readStrongBinder() ) );
                    dataOutput.writeNoException();
                    break;

                case 30:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    setOnInfoWindowClickListener( OnInfoWindowClickListener.Stub.asInterface( dataInput.readStrongBinder() ) );
                    dataOutput.writeNoException();
                    break;

                case 31:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    setOnInfoWindowCloseListener( OnInfoWindowCloseListener.Stub.asInterface( dataInput.readStrongBinder() ) );
                    dataOutput.writeNoException();
                    break;

                case 32:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    setOnCameraMoveListener( OnCameraMoveListener.Stub.asInterface( dataInput.readStrongBinder() ) );
                    dataOutput.writeNoException();
                    break;

                case 33:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    setOnMapClickListener( OnMapClickListener.Stub.asInterface( dataInput.readStrongBinder() ) );
                    dataOutput.writeNoException();
                    break;

                case 34:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    IObjectWrapper view = getView();
                    dataOutput.writeNoException();
                    // The view wrapper goes back as a binder; null becomes a null binder.
                    dataOutput.writeStrongBinder( view != null ? view.asBinder() : null );
                    break;

                case 35:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    // CircleOptions decode for code 35; the Proxy's addCircle writes this same
                    // presence-flag layout.
                    CircleDelegate circleDel = addCircle( dataInput.readInt() != 0 ? CircleOptions.ParcelReader.createFromParcel( dataInput ) : null );
                    dataOutput.writeNoException();
                    dataOutput.writeStrongBinder( circleDel != null ? circleDel.asBinder() : null );
                    break;

                case 36:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    setOnMyLocationChangeListener( OnMyLocationChangeListener.Stub.asInterface( dataInput.readStrongBinder() ) );
                    dataOutput.writeNoException();
                    break;

                case 37:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    setOnMyLocationButtonClickListener( OnMyLocationButtonClickListener.Stub.asInterface( dataInput.readStrongBinder() ) );
                    dataOutput.writeNoException();
                    break;

                case 38:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    // Adapter binder is read first and wrapper second, as evaluated left to right.
                    setInfoWindowAdapter( InfoWindowAdapterDelegate.Stub.asInterface( dataInput.readStrongBinder() ), IObjectWrapper.Stub.asInterface( dataInput.readStrongBinder() ) );
                    dataOutput.writeNoException();
                    break;

                case 39:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    // The four readInt calls run left to right, giving left, top, right, bottom.
                    // Example: a request of 10, 20, 30, 40 becomes setPadding(10, 20, 30, 40).
                    setPadding( dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt() );
                    dataOutput.writeNoException();
                    break;

                case 40:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    boolean levelPickerEnabled = isIndoorLevelPickerEnabled();
                    dataOutput.writeNoException();
                    // Encoded as 1 or 0, read back by the Proxy in isIndoorLevelPickerEnabled.
                    dataOutput.writeInt( levelPickerEnabled ? 1 : 0 );
                    break;

                case 41:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    // Any non-zero request int turns the setting on.
                    setBuildingsEnabled( dataInput.readInt() != 0 );
                    dataOutput.writeNoException();
                    break;

                case 42:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    setOnMarkerClickListener( OnMarkerClickListener.Stub.asInterface( dataInput.readStrongBinder() ) );
                    dataOutput.writeNoException();
                    break;

                case 44:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    IndoorBuildingDelegate builDel = getIndoorBuilding();
                    dataOutput.writeNoException();
                    // A null building delegate goes back as a null binder.
                    dataOutput.writeStrongBinder( builDel != null ? builDel.asBinder() : null );
                    break;

                case 45:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    setOnCameraMoveStartedListener( OnCameraMoveStartedListener.Stub.asInterface( dataInput.readStrongBinder() ) );
                    dataOutput.writeNoException();
                    break;

                case 51:
                    dataInput.enforceInterface( "com.google.android.gms.maps.a.b" );
                    // Code 51 pairs with setIndoorLevelPickerEnabled in the Proxy; any non-zero
                    // int means true.
                    setIndoorLevelPickerEnabled( dataInput.readInt() != 0 );
                    dataOutput.writeNoException();
                    break;

                // Interface descriptor query: reply with the descriptor string
                case 1598968902:
                    // No enforceInterface here: the request is not read at all, and the reply
                    // holds only the descriptor string, with no exception header before it.
                    dataOutput.writeString( "com.google.android.gms.maps.a.b" );
                    break;

                default:
                    // Codes not listed fall through to Binder's own handling, whose return value
                    // is passed back unchanged.
                    return super.onTransact( code, dataInput, dataOutput, flags );
            }
            // True tells Binder this object handled the code and filled the reply.
            return true;
        }
    }
}
