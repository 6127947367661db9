/*
 * Defines a Binder IPC contract of eight boolean getters and nine boolean setters, with a Stub
 * that serves them and a Proxy that sends them. Booleans travel as ints: the Proxy writes 1 for
 * true and 0 for false, and both sides read any nonzero int as true. Setters a to h use codes 1 to
 * 8, getters a to g use 9 to 15, setter i uses 16 and getter h uses 17. The descriptor string in
 * asInterface, enforceInterface, writeInterfaceToken and the interface-transaction reply must
 * match on both sides for calls to pass.
 */
package com.google.android.gms.maps.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each no-argument method returns a boolean and each one-argument method takes one, and all of
 * them declare RemoteException because a Proxy implementation sends them to another process.
 */
public interface j
  extends IInterface
{
  public abstract boolean a()
    throws RemoteException;

  public abstract boolean b()
    throws RemoteException;

  public abstract boolean c()
    throws RemoteException;

  public abstract boolean d()
    throws RemoteException;

  public abstract boolean e()
    throws RemoteException;

  public abstract boolean f()
    throws RemoteException;

  public abstract boolean g()
    throws RemoteException;

  public abstract boolean h()
    throws RemoteException;

  public abstract void a(boolean value)
    throws RemoteException;

  public abstract void b(boolean value)
    throws RemoteException;

  public abstract void c(boolean value)
    throws RemoteException;

  public abstract void d(boolean value)
    throws RemoteException;

  public abstract void e(boolean value)
    throws RemoteException;

  public abstract void f(boolean value)
    throws RemoteException;

  public abstract void g(boolean value)
    throws RemoteException;

  public abstract void h(boolean value)
    throws RemoteException;

  public abstract void i(boolean value)
    throws RemoteException;

  /**
   * On the server side, subclasses supply the seventeen methods, and onTransact maps each
   * transaction code to exactly one of them.
   */
  public static abstract class Stub extends Binder
    implements j
  {
    /**
     * A null binder yields null rather than a Proxy.
     */
    public static j asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      // The lookup uses the same descriptor the Proxy writes as its token, so a local object
      // registered under another descriptor is not found here.
      IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.a.j");
      if ((localInterface != null) && ((localInterface instanceof j)))
        return (j)localInterface;
      // Otherwise each call wraps the binder in a fresh Proxy.
      return new Proxy(binder);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // This is shared by all getter cases; each case assigns it before writing it, so no value
      // carries over between cases.
      boolean result;
      switch (code)
      {
      case 1:
        data.enforceInterface("com.google.android.gms.maps.a.j");
        // Code 1 decodes the int with a nonzero-is-true test, so the Proxy's 1 becomes true and 0
        // becomes false before a(boolean) runs.
        a(data.readInt() != 0);
        reply.writeNoException();
        return true;
      // Codes 2 to 8 repeat the same decoding for setters b to h, in letter order.
      case 2:
        data.enforceInterface("com.google.android.gms.maps.a.j");
        b(data.readInt() != 0);
        reply.writeNoException();
        return true;
      case 3:
        data.enforceInterface("com.google.android.gms.maps.a.j");
        c(data.readInt() != 0);
        reply.writeNoException();
        return true;
      case 4:
        data.enforceInterface("com.google.android.gms.maps.a.j");
        d(data.readInt() != 0);
        reply.writeNoException();
        return true;
      case 5:
        data.enforceInterface("com.google.android.gms.maps.a.j");
        e(data.readInt() != 0);
        reply.writeNoException();
        return true;
      case 6:
        data.enforceInterface("com.google.android.gms.maps.a.j");
        f(data.readInt() != 0);
        reply.writeNoException();
        return true;
      case 7:
        data.enforceInterface("com.google.android.gms.maps.a.j");
        g(data.readInt() != 0);
        reply.writeNoException();
        return true;
      case 8:
        data.enforceInterface("com.google.android.gms.maps.a.j");
        h(data.readInt() != 0);
        reply.writeNoException();
        return true;
      case 9:
        data.enforceInterface("com.google.android.gms.maps.a.j");
        // Getters start at code 9 with a(), and writeNoException goes first because the Proxy
        // calls readException before it reads the result int.
        result = a();
        reply.writeNoException();
        // Encodes the boolean as 1 or 0, the inverse of the Proxy's nonzero test.
        reply.writeInt(result ? 1 : 0);
        return true;
      case 10:
        data.enforceInterface("com.google.android.gms.maps.a.j");
        result = b();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      case 11:
        data.enforceInterface("com.google.android.gms.maps.a.j");
        result = c();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      case 12:
        data.enforceInterface("com.google.android.gms.maps.a.j");
        result = d();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      case 13:
        data.enforceInterface("com.google.android.gms.maps.a.j");
        result = e();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      case 14:
        data.enforceInterface("com.google.android.gms.maps.a.j");
        result = f();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      case 15:
        data.enforceInterface("com.google.android.gms.maps.a.j");
        result = g();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      // Code 16 is a setter placed after the getters: it routes to i(boolean), the ninth setter,
      // so the setter codes do not form one contiguous range.
      case 16:
        data.enforceInterface("com.google.android.gms.maps.a.j");
        i(data.readInt() != 0);
        reply.writeNoException();
        return true;
      case 17:
        // Code 17 routes to the getter h(), out of line with a() to g() at codes 9 to 15.
        data.enforceInterface("com.google.android.gms.maps.a.j");
        result = h();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      // interface transaction: answer with the descriptor
      case 1598968902:
        reply.writeString("com.google.android.gms.maps.a.j");
        return true;
      default:
        // Unknown codes go to Binder.onTransact.
        return super.onTransact(code, data, reply, flags);
      }
    }

    /**
     * On the client side, every method obtains two parcels, writes the token and at most one int,
     * and makes a blocking transact with flags 0. It then rethrows remote exceptions through
     * readException and recycles both parcels in finally.
     */
    private static class Proxy
      implements j
    {
      /**
       * This is the remote binder from the constructor; every transaction uses it, and asBinder
       * hands it back.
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
      public boolean a()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.a.j");
          // Code 9 reaches case 9, which calls a() on the Stub side.
          this.a.transact(9, data, reply, 0);
          reply.readException();
          // readException has already consumed the marker, so this int is the result: 1 gives
          // true, 0 gives false, and any other nonzero value also gives true.
          int value = reply.readInt();
          boolean result = false;
          if (value != 0)
            result = true;
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public boolean b()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.a.j");
          // Code 10 pairs with b().
          this.a.transact(10, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          boolean result = false;
          if (value != 0)
            result = true;
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public boolean c()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.a.j");
          // Code 11 pairs with c().
          this.a.transact(11, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          boolean result = false;
          if (value != 0)
            result = true;
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public boolean d()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.a.j");
          // Code 12 pairs with d().
          this.a.transact(12, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          boolean result = false;
          if (value != 0)
            result = true;
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public boolean e()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.a.j");
          // Code 13 pairs with e().
          this.a.transact(13, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          boolean result = false;
          if (value != 0)
            result = true;
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public boolean f()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.a.j");
          // Code 14 pairs with f().
          this.a.transact(14, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          boolean result = false;
          if (value != 0)
            result = true;
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public boolean g()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.a.j");
          // Code 15 pairs with g(), the last of the contiguous getter codes.
          this.a.transact(15, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          boolean result = false;
          if (value != 0)
            result = true;
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public boolean h()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.a.j");
          // This uses 17, not 16, because code 16 belongs to the setter i(boolean); changing
          // either number breaks the pairing with the Stub switch.
          this.a.transact(17, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          boolean result = false;
          if (value != 0)
            result = true;
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void a(boolean value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.a.j");
          // Maps true to 1 and false to 0, and the Stub's nonzero test turns the int back into the
          // same boolean.
          int flag = 0;
          if (value)
            flag = 1;
          data.writeInt(flag);
          // Code 1 pairs with a(boolean), and setter replies carry only the exception marker, so
          // nothing is read after readException.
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
      public void b(boolean value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.a.j");
          int flag = 0;
          if (value)
            flag = 1;
          data.writeInt(flag);
          // Code 2 pairs with b(boolean).
          this.a.transact(2, data, reply, 0);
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
      public void c(boolean value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.a.j");
          int flag = 0;
          if (value)
            flag = 1;
          data.writeInt(flag);
          // Code 3 pairs with c(boolean).
          this.a.transact(3, data, reply, 0);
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
      public void d(boolean value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.a.j");
          int flag = 0;
          if (value)
            flag = 1;
          data.writeInt(flag);
          // Code 4 pairs with d(boolean).
          this.a.transact(4, data, reply, 0);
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
      public void e(boolean value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.a.j");
          int flag = 0;
          if (value)
            flag = 1;
          data.writeInt(flag);
          // Code 5 pairs with e(boolean).
          this.a.transact(5, data, reply, 0);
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
      public void f(boolean value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.a.j");
          int flag = 0;
          if (value)
            flag = 1;
          data.writeInt(flag);
          // Code 6 pairs with f(boolean).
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
      public void g(boolean value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.a.j");
          int flag = 0;
          if (value)
            flag = 1;
          data.writeInt(flag);
          // Code 7 pairs with g(boolean).
          this.a.transact(7, data, reply, 0);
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
      public void h(boolean value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.a.j");
          int flag = 0;
          if (value)
            flag = 1;
          data.writeInt(flag);
          // Code 8 pairs with h(boolean), the last setter in the 1 to 8 range.
          this.a.transact(8, data, reply, 0);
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
      public void i(boolean value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.a.j");
          int flag = 0;
          if (value)
            flag = 1;
          data.writeInt(flag);
          // Code 16 is the only setter code above the getter range, and it pairs with the Stub's
          // case 16.
          this.a.transact(16, data, reply, 0);
          reply.readException();
          return;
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
