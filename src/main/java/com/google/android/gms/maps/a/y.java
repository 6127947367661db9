/*
 * Declares a callback a(e_2) that returns nothing, with a stub that receives it and a proxy that
 * sends it across a binder. The proxy writes the descriptor token and the argument's binder, then
 * sends transaction 1 with flags 0, so it waits for the reply. The stub checks the token, rebuilds
 * the argument from the received binder with e_2.a_2.a and calls its own a. No value comes back,
 * but the caller still reads the reply's exception header, so an exception raised on the receiving
 * side is thrown again in the caller.
 */
package com.google.android.gms.maps.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.c.e_2;

public abstract interface y
  extends IInterface
{
  public abstract void a(e_2 wrapper)
    throws RemoteException;
  
  public static abstract class a_2
    extends Binder
    implements y
  {
    public a_2()
    {
      attachInterface(this, "com.google.android.gms.maps.internal.IOnMyLocationChangeListener");
    }
    
    public static y a(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.internal.IOnMyLocationChangeListener");
      if ((localInterface != null) && ((localInterface instanceof y))) {
        return (y)localInterface;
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
        reply.writeString("com.google.android.gms.maps.internal.IOnMyLocationChangeListener");
        return true;
      case 1: 
        data.enforceInterface("com.google.android.gms.maps.internal.IOnMyLocationChangeListener");
        // The argument arrives only as a binder, so it has to be turned back into an e_2 before
        // the local a can take it.
        a(e_2.a_2.a(data.readStrongBinder()));
        reply.writeNoException();
        return true;
      }
    }
    
    private static class a_3
      implements y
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
      
      public void a(e_2 wrapper)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.internal.IOnMyLocationChangeListener");
          // Only the argument's binder is sent, never the object itself; a null argument goes out
          // as a null binder.
          data.writeStrongBinder(wrapper != null ? wrapper.asBinder() : null);
          this.a.transact(1, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
