/*
 * Declares a binder call a() that takes no arguments and returns a boolean, with a stub that
 * answers it and a proxy that sends it. a_2.a(IBinder) decides which one a caller gets: null stays
 * null, an object registered in this process under the descriptor is returned directly, and any
 * other binder is wrapped in the proxy a_3. The proxy sends transaction 1 carrying only the
 * descriptor token. The stub checks that token, runs its local a(), and writes an exception header
 * followed by the result as an int.
 */
package com.google.android.gms.maps.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface x
  extends IInterface
{
  public abstract boolean a()
    throws RemoteException;
  
  public static abstract class a_2
    extends Binder
    implements x
  {
    /**
     * Registering under the descriptor is what lets queryLocalInterface find this object in the
     * same process, so a_2.a hands it back without building a proxy.
     */
    public a_2()
    {
      attachInterface(this, "com.google.android.gms.maps.internal.IOnMyLocationButtonClickListener");
    }
    
    public static x a(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.internal.IOnMyLocationButtonClickListener");
      if ((localInterface != null) && ((localInterface instanceof x))) {
        return (x)localInterface;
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
        reply.writeString("com.google.android.gms.maps.internal.IOnMyLocationButtonClickListener");
        return true;
      case 1: 
        data.enforceInterface("com.google.android.gms.maps.internal.IOnMyLocationButtonClickListener");
        boolean result = a();
        reply.writeNoException();
        // Written as 1 or 0; the proxy treats any nonzero int as true and 0 as false.
        reply.writeInt(result ? 1 : 0);
        return true;
      }
    }
    
    private static class a_3
      implements x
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
      
      public boolean a()
        throws RemoteException
      {
        boolean result = true;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.internal.IOnMyLocationButtonClickListener");
          this.a.transact(1, data, reply, 0);
          reply.readException();
          int i = reply.readInt();
          // result starts true and is returned as soon as the int is nonzero; an int of 0 falls
          // through, sets it false, and false is returned after finally recycles both parcels.
          if (i != 0) {
            return result;
          }
          result = false;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
        return result;
      }
    }
  }
}
