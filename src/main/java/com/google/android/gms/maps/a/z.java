/*
 * Declares a callback that delivers a StreetViewPanoramaCamera by value, with a stub that receives
 * it and a proxy that sends it. a_2.a(IBinder) returns null for a null binder, the local object
 * when this process registered one under the descriptor, and otherwise a new proxy. The proxy
 * writes the camera into transaction 1, and the stub reads it back in the same layout before
 * calling its own a.
 */
package com.google.android.gms.maps.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.StreetViewPanoramaCamera;

public abstract interface z
  extends IInterface
{
  public abstract void a(StreetViewPanoramaCamera camera)
    throws RemoteException;
  
  public static abstract class a_2
    extends Binder
    implements z
  {
    public a_2()
    {
      attachInterface(this, "com.google.android.gms.maps.internal.IOnStreetViewPanoramaCameraChangeListener");
    }
    
    public static z a(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.internal.IOnStreetViewPanoramaCameraChangeListener");
      if ((localInterface != null) && ((localInterface instanceof z))) {
        return (z)localInterface;
      }
      return new a_3(binder);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default: 
        return super.onTransact(code, data, reply, flags);
      // interface descriptor query
      case 1598968902: 
        reply.writeString("com.google.android.gms.maps.internal.IOnStreetViewPanoramaCameraChangeListener");
        return true;
      case 1: 
        data.enforceInterface("com.google.android.gms.maps.internal.IOnStreetViewPanoramaCameraChangeListener");
        // The leading int is a presence flag. A 0 means the sender passed null: nothing else
        // follows and null is delivered. Any other value means the camera is read with
        // StreetViewPanoramaCamera.a.a from the rest of the parcel.
        StreetViewPanoramaCamera camera = data.readInt() != 0 ? StreetViewPanoramaCamera.a.a(data) : null;
        a(camera);
        reply.writeNoException();
        return true;
      }
    }
    
    private static class a_3
      implements z
    {
      private IBinder a;
      
      a_3(IBinder binder)
      {
        this.a = binder;
      }
      
      public IBinder asBinder()
      {
        return this.a;
      }
      
      public void a(StreetViewPanoramaCamera camera)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.internal.IOnStreetViewPanoramaCameraChangeListener");
          // The receiving side checks this flag before it reads any camera fields, so leaving it
          // out would throw off every read on that end.
          if (camera != null)
          {
            data.writeInt(1);
            camera.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.a.transact(1, data, reply, 0);
          reply.readException();
        }
        finally
        {
          // Both parcels come from a pool through obtain, so they are handed back in finally even
          // when transact or readException throws.
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
