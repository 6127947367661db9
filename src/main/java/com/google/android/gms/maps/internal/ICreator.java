/*
 * Defines a Binder IPC contract of eight calls, with a Stub that serves them and a Proxy that
 * sends them. A caller gets an ICreator through Stub.asInterface, which returns the local object
 * when the binder lives in the same process and otherwise wraps it in a Proxy. Each Proxy method
 * writes the descriptor token and its arguments into a Parcel and sends a numbered transaction.
 * Stub.onTransact checks the token, reads the arguments back in the same order, calls the matching
 * abstract method and writes back either nothing or one binder. Codes 1 to 8 are the only link
 * between each pair.
 */
package com.google.android.gms.maps.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.StreetViewPanoramaOptions;
import com.google.android.gms.maps.internal.a_2;
import com.google.android.gms.maps.internal.d_2;
import com.google.android.gms.maps.internal.e_2;
import com.google.android.gms.maps.internal.h;
import com.google.android.gms.maps.internal.i;
import com.google.android.gms.maps.model.polyline.b_2;

/**
 * Every method declares RemoteException because a Proxy implementation forwards the call to
 * another process, where the transaction can fail.
 */
public abstract interface ICreator extends IInterface
{
  public abstract b_2 b()
    throws RemoteException;

  public abstract a_2 a()
    throws RemoteException;

  public abstract void a(com.google.android.gms.c.e_2 obj)
    throws RemoteException;

  public abstract void a(com.google.android.gms.c.e_2 obj, int value)
    throws RemoteException;

  public abstract d_2 b(com.google.android.gms.c.e_2 obj)
    throws RemoteException;

  public abstract e_2 a(com.google.android.gms.c.e_2 obj, GoogleMapOptions options)
    throws RemoteException;

  public abstract h c(com.google.android.gms.c.e_2 obj)
    throws RemoteException;

  public abstract i a(com.google.android.gms.c.e_2 obj, StreetViewPanoramaOptions options)
    throws RemoteException;

  /**
   * On the server side, a subclass supplies the eight methods, and Binder delivers each incoming
   * transaction to onTransact, which unpacks it and calls them.
   */
  public static abstract class Stub extends Binder
    implements ICreator
  {
    /**
     * A null binder gives null, so callers must check the result before use.
     */
    public static ICreator asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      // queryLocalInterface finds an ICreator registered under this exact descriptor in the same
      // process, and using it directly skips parcel marshalling.
      IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.internal.ICreator");
      if ((localInterface != null) && ((localInterface instanceof ICreator)))
        return (ICreator)localInterface;
      // Any other binder, including a local object that is not an ICreator, is wrapped in a new
      // Proxy on each call.
      return new Proxy(binder);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // Each case reads fields in the order that the Proxy method with the same code wrote them,
      // and any mismatch would misread the parcel.
      switch (code)
      {
      case 1:
        // enforceInterface throws a SecurityException when the parcel's leading token is not this
        // descriptor, so no arguments are read from a parcel meant for another interface.
        data.enforceInterface("com.google.android.gms.maps.internal.ICreator");
        // Code 1 reads one binder, converts it with com.google.android.gms.c.e_2.a_2.a and calls
        // the void one-argument a; the reply carries only the no-exception marker.
        a(com.google.android.gms.c.e_2.a_2.a(data.readStrongBinder()));
        reply.writeNoException();
        return true;
      case 2:
      {
        data.enforceInterface("com.google.android.gms.maps.internal.ICreator");
        d_2 delegate = b(com.google.android.gms.c.e_2.a_2.a(data.readStrongBinder()));
        reply.writeNoException();
        // A null delegate is sent as a null binder, so the reply layout is the same whether or not
        // an object came back.
        reply.writeStrongBinder(delegate != null ? delegate.asBinder() : null);
        return true;
      }
      case 3:
      {
        data.enforceInterface("com.google.android.gms.maps.internal.ICreator");
        com.google.android.gms.c.e_2 obj = com.google.android.gms.c.e_2.a_2.a(data.readStrongBinder());
        GoogleMapOptions options = null;
        // The int marker mirrors the Proxy: 0 means the options were null and nothing follows,
        // while nonzero means the options were written next in the same parcel.
        if (data.readInt() != 0)
          options = GoogleMapOptions.a.a(data);
        // The static type GoogleMapOptions selects the overload that returns e_2 rather than the
        // StreetViewPanoramaOptions one.
        e_2 delegate = a(obj, options);
        reply.writeNoException();
        reply.writeStrongBinder(delegate != null ? delegate.asBinder() : null);
        return true;
      }
      case 4:
      {
        data.enforceInterface("com.google.android.gms.maps.internal.ICreator");
        // Code 4 carries nothing beyond the token.
        a_2 delegate = a();
        reply.writeNoException();
        reply.writeStrongBinder(delegate != null ? delegate.asBinder() : null);
        return true;
      }
      case 5:
      {
        data.enforceInterface("com.google.android.gms.maps.internal.ICreator");
        b_2 delegate = b();
        reply.writeNoException();
        reply.writeStrongBinder(delegate != null ? delegate.asBinder() : null);
        return true;
      }
      case 6:
        data.enforceInterface("com.google.android.gms.maps.internal.ICreator");
        // Java evaluates arguments left to right, so the binder is read before the int, which is
        // the order the Proxy writes them for code 6.
        a(com.google.android.gms.c.e_2.a_2.a(data.readStrongBinder()), data.readInt());
        reply.writeNoException();
        return true;
      case 7:
      {
        data.enforceInterface("com.google.android.gms.maps.internal.ICreator");
        // Code 7 is the StreetViewPanoramaOptions counterpart of code 3 and uses the same
        // null-marker layout.
        com.google.android.gms.c.e_2 obj = com.google.android.gms.c.e_2.a_2.a(data.readStrongBinder());
        StreetViewPanoramaOptions options = null;
        if (data.readInt() != 0)
          options = StreetViewPanoramaOptions.a.a(data);
        i delegate = a(obj, options);
        reply.writeNoException();
        reply.writeStrongBinder(delegate != null ? delegate.asBinder() : null);
        return true;
      }
      case 8:
      {
        data.enforceInterface("com.google.android.gms.maps.internal.ICreator");
        // Code 8 routes to c, the one-argument call that returns h.
        h delegate = c(com.google.android.gms.c.e_2.a_2.a(data.readStrongBinder()));
        reply.writeNoException();
        reply.writeStrongBinder(delegate != null ? delegate.asBinder() : null);
        return true;
      }
      // interface transaction: answer with the descriptor
      case 1598968902:
        reply.writeString("com.google.android.gms.maps.internal.ICreator");
        return true;
      default:
        // Codes this switch does not know go to Binder.onTransact, which decides the return value.
        return super.onTransact(code, data, reply, flags);
      }
    }

    /**
     * On the client side, each method obtains a request Parcel and a reply Parcel, writes the
     * token and its arguments, and makes a blocking transact with flags 0.
     */
    private static class Proxy
      implements ICreator
    {
      /**
       * This is the remote binder passed to the constructor; every transaction goes through it,
       * and asBinder returns it.
       */
      private IBinder a;

      Proxy(IBinder binder)
      {
        this.a = binder;
      }

      @Override
      public IBinder asBinder()
      {
        return this.a;
      }

      @Override
      public b_2 b()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.internal.ICreator");
          // Code 5 matches the case that calls b() on the Stub side.
          this.a.transact(5, data, reply, 0);
          // readException must run before any result is read, because it rethrows an exception the
          // Stub side reported and otherwise skips the no-exception marker.
          reply.readException();
          b_2 delegate = b_2.a_2.a(reply.readStrongBinder());
          return delegate;
        }
        finally
        {
          // Recycling in finally returns both parcels to the pool even when transact or
          // readException throws.
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public a_2 a()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.internal.ICreator");
          // Code 4 pairs with the no-argument a().
          this.a.transact(4, data, reply, 0);
          reply.readException();
          a_2 delegate = a_2.a_3.a(reply.readStrongBinder());
          return delegate;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void a(com.google.android.gms.c.e_2 obj)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.internal.ICreator");
          // A null obj is sent as a null binder instead of calling asBinder on null.
          IBinder binder = null;
          if (obj != null)
            binder = obj.asBinder();
          data.writeStrongBinder(binder);
          this.a.transact(1, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void a(com.google.android.gms.c.e_2 obj, int value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.internal.ICreator");
          IBinder binder = null;
          if (obj != null)
            binder = obj.asBinder();
          data.writeStrongBinder(binder);
          // The int follows the binder, matching the read order in case 6.
          data.writeInt(value);
          this.a.transact(6, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public d_2 b(com.google.android.gms.c.e_2 obj)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.internal.ICreator");
          IBinder binder = null;
          if (obj != null)
            binder = obj.asBinder();
          data.writeStrongBinder(binder);
          // Code 2 pairs with b(obj) on the Stub side.
          this.a.transact(2, data, reply, 0);
          reply.readException();
          d_2 delegate = d_2.a_2.a(reply.readStrongBinder());
          return delegate;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public e_2 a(com.google.android.gms.c.e_2 obj, GoogleMapOptions options)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.internal.ICreator");
          IBinder binder = null;
          if (obj != null)
            binder = obj.asBinder();
          data.writeStrongBinder(binder);
          // The Proxy writes 1 and then the options, or just 0, so the Stub can tell that the
          // options argument was null; for example, null options give the layout token, binder, 0.
          if (options != null)
          {
            data.writeInt(1);
            options.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          // Code 3 pairs with the GoogleMapOptions case.
          this.a.transact(3, data, reply, 0);
          reply.readException();
          e_2 delegate = e_2.a_2.a(reply.readStrongBinder());
          return delegate;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public h c(com.google.android.gms.c.e_2 obj)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.internal.ICreator");
          IBinder binder = null;
          if (obj != null)
            binder = obj.asBinder();
          data.writeStrongBinder(binder);
          // This uses code 8, not 7, because c is served by the last case in the Stub switch.
          this.a.transact(8, data, reply, 0);
          reply.readException();
          h delegate = h.a_2.a(reply.readStrongBinder());
          return delegate;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public i a(com.google.android.gms.c.e_2 obj, StreetViewPanoramaOptions options)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.internal.ICreator");
          IBinder binder = null;
          if (obj != null)
            binder = obj.asBinder();
          data.writeStrongBinder(binder);
          if (options != null)
          {
            data.writeInt(1);
            options.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          // Code 7 pairs with the StreetViewPanoramaOptions case, which reads the same
          // marker-then-options layout.
          this.a.transact(7, data, reply, 0);
          reply.readException();
          i delegate = i.a_2.a(reply.readStrongBinder());
          return delegate;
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
