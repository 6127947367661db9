/*
 * Declares sixteen remote calls. There are setters that take a LatLng list, a float, an int or a
 * boolean, and getters that return a String, a LatLng list, floats, ints or booleans. There is
 * also a no-argument call and a boolean call that takes another instance of this interface. Each
 * call has a fixed transaction code from 1 to 16, which the proxy a_4 sends and the stub a_3's
 * onTransact switches on, so both sides must use the same numbers. For every call the proxy writes
 * the descriptor token and arguments, transacts synchronously, reads the exception header and then
 * any result; the stub writes its reply in that same order.
 */
package com.google.android.gms.maps.model.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public abstract interface a_2
  extends IInterface
{
  public abstract boolean a(a_2 other)
    throws RemoteException;
  
  public abstract int e()
    throws RemoteException;
  
  public abstract String b()
    throws RemoteException;
  
  public abstract List<LatLng> c()
    throws RemoteException;
  
  public abstract float d()
    throws RemoteException;
  
  public abstract float f()
    throws RemoteException;
  
  public abstract int i()
    throws RemoteException;
  
  public abstract boolean h()
    throws RemoteException;
  
  public abstract boolean g()
    throws RemoteException;
  
  public abstract void a()
    throws RemoteException;
  
  public abstract void a(int value)
    throws RemoteException;
  
  public abstract void b(boolean value)
    throws RemoteException;
  
  public abstract void a(List<LatLng> points)
    throws RemoteException;
  
  public abstract void a(boolean value)
    throws RemoteException;
  
  public abstract void a(float value)
    throws RemoteException;
  
  public abstract void b(float value)
    throws RemoteException;
  
  /**
   * a_3 does not implement asBinder or any interface method, so a concrete subclass must supply
   * all of them.
   */
  public static abstract class a_3
    extends Binder
    implements a_2
  {
    /**
     * Returns null for a null binder, the object itself when queryLocalInterface finds an a_2 in
     * this process, and otherwise a new a_4 proxy, so callers make the same a_2 calls whether the
     * object is local or remote.
     */
    public static a_2 a(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.a.a");
      if ((localInterface != null) && ((localInterface instanceof a_2))) {
        return (a_2)localInterface;
      }
      return new a_4(binder);
    }
    
    /**
     * Codes not listed in the switch are passed on to Binder.onTransact.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // flag starts false and is shared by the boolean cases. Cases 11 and 13 depend on that
      // starting value: it stays false when the incoming int is 0.
      boolean flag = false;
      // The codes pair up as setter and getter: 3/4 for the list, 5/6 and 9/10 for the floats, 7/8
      // for an int, and 11/12 and 13/14 for the booleans. Code 1 takes and returns nothing, 2 and
      // 16 are getters with no setter, and 15 takes another a_2.
      switch (code)
      {
      default: 
        return super.onTransact(code, data, reply, flags);
      // interface descriptor query
      case 1598968902: 
        reply.writeString("com.google.android.gms.maps.model.a.a");
        return true;
      case 1: 
        // enforceInterface checks the token the proxy wrote with writeInterfaceToken and throws if
        // it differs, so a parcel meant for another interface is rejected before any argument is
        // read.
        data.enforceInterface("com.google.android.gms.maps.model.a.a");
        a();
        reply.writeNoException();
        return true;
      case 2: 
      {
        data.enforceInterface("com.google.android.gms.maps.model.a.a");
        String result = b();
        // writeNoException has to come before the result because the proxy calls readException
        // first and only then reads the value.
        reply.writeNoException();
        reply.writeString(result);
        return true;
      }
      case 3: 
        data.enforceInterface("com.google.android.gms.maps.model.a.a");
        // LatLng.a is passed as the Parcelable.Creator, so the list is rebuilt element by element.
        // A list the proxy sent as null arrives here as null.
        a(data.createTypedArrayList(LatLng.a));
        reply.writeNoException();
        return true;
      case 4: 
      {
        data.enforceInterface("com.google.android.gms.maps.model.a.a");
        List<LatLng> result = c();
        reply.writeNoException();
        // writeTypedList writes the size and then each element; a_4.c reads this back with
        // createTypedArrayList.
        reply.writeTypedList(result);
        return true;
      }
      case 5: 
        data.enforceInterface("com.google.android.gms.maps.model.a.a");
        a(data.readFloat());
        reply.writeNoException();
        return true;
      case 6: 
      {
        data.enforceInterface("com.google.android.gms.maps.model.a.a");
        float result = d();
        reply.writeNoException();
        reply.writeFloat(result);
        return true;
      }
      case 7: 
        data.enforceInterface("com.google.android.gms.maps.model.a.a");
        a(data.readInt());
        reply.writeNoException();
        return true;
      case 8: 
      {
        data.enforceInterface("com.google.android.gms.maps.model.a.a");
        int result = e();
        reply.writeNoException();
        reply.writeInt(result);
        return true;
      }
      case 9: 
        data.enforceInterface("com.google.android.gms.maps.model.a.a");
        b(data.readFloat());
        reply.writeNoException();
        return true;
      case 10: 
      {
        data.enforceInterface("com.google.android.gms.maps.model.a.a");
        float result = f();
        reply.writeNoException();
        reply.writeFloat(result);
        return true;
      }
      case 11: 
        data.enforceInterface("com.google.android.gms.maps.model.a.a");
        // Booleans travel as ints, and any nonzero value counts as true, so 1 and 5 both give
        // true.
        if (data.readInt() != 0) {
          flag = true;
        }
        a(flag);
        reply.writeNoException();
        return true;
      case 12: 
        data.enforceInterface("com.google.android.gms.maps.model.a.a");
        flag = g();
        reply.writeNoException();
        // Written as 1 or 0 to match the proxy's nonzero test.
        reply.writeInt(flag ? 1 : 0);
        return true;
      case 13: 
        data.enforceInterface("com.google.android.gms.maps.model.a.a");
        if (data.readInt() != 0) {
          flag = true;
        }
        b(flag);
        reply.writeNoException();
        return true;
      case 14: 
        data.enforceInterface("com.google.android.gms.maps.model.a.a");
        flag = h();
        reply.writeNoException();
        reply.writeInt(flag ? 1 : 0);
        return true;
      case 15: 
        data.enforceInterface("com.google.android.gms.maps.model.a.a");
        // The inner call is the static a(IBinder), which turns the received binder into null, the
        // local object or a proxy. The outer call is the instance method a(a_2), whose boolean
        // answer is written back as 1 or 0.
        flag = a(a(data.readStrongBinder()));
        reply.writeNoException();
        reply.writeInt(flag ? 1 : 0);
        return true;
      case 16: 
      {
        data.enforceInterface("com.google.android.gms.maps.model.a.a");
        int result = i();
        reply.writeNoException();
        reply.writeInt(result);
        return true;
      }
      }
    }
    
    private static class a_4
      implements a_2
    {
      /**
       * Every call is sent through this remote binder. asBinder returns it, so a proxy can itself
       * be passed on as a binder argument, as a(a_2) does with other.
       */
      private IBinder a;
      
      a_4(IBinder binder)
      {
        this.a = binder;
      }
      
      public IBinder asBinder()
      {
        return this.a;
      }
      
      public boolean a(a_2 other)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.model.a.a");
          // Sends the other object's binder, or null; the receiving stub turns it back into an a_2
          // with a_3.a.
          data.writeStrongBinder(other != null ? other.asBinder() : null);
          this.a.transact(15, data, reply, 0);
          reply.readException();
          int i = reply.readInt();
          // A nonzero int returns true. An int of 0 leaves the try, the parcels are recycled, and
          // false is returned.
          if (i != 0) {
            return true;
          }
        }
        finally
        {
          // Recycling in finally returns both pooled parcels to the pool even when transact throws
          // or readException rethrows an exception from the remote side.
          reply.recycle();
          data.recycle();
        }
        return false;
      }
      
      public int e()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.model.a.a");
          this.a.transact(8, data, reply, 0);
          reply.readException();
          int i = reply.readInt();
          // Returning from inside try still runs finally, so the parcels are recycled after the
          // value has been read, not before.
          return i;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public String b()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.model.a.a");
          this.a.transact(2, data, reply, 0);
          reply.readException();
          String str = reply.readString();
          return str;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public List<LatLng> c()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.model.a.a");
          this.a.transact(4, data, reply, 0);
          reply.readException();
          // Reads the list in the layout the stub's writeTypedList produced, using LatLng.a as the
          // Parcelable.Creator.
          List<LatLng> list = reply.createTypedArrayList(LatLng.a);
          return list;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public float d()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.model.a.a");
          this.a.transact(6, data, reply, 0);
          reply.readException();
          float f = reply.readFloat();
          return f;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public float f()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.model.a.a");
          this.a.transact(10, data, reply, 0);
          reply.readException();
          float f = reply.readFloat();
          return f;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int i()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.model.a.a");
          this.a.transact(16, data, reply, 0);
          reply.readException();
          int i = reply.readInt();
          return i;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean h()
        throws RemoteException
      {
        boolean defaultResult = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.model.a.a");
          this.a.transact(14, data, reply, 0);
          reply.readException();
          int i = reply.readInt();
          // defaultResult only supplies the false case; the result is true exactly when the stub
          // wrote a nonzero int.
          boolean result = defaultResult;
          if (i != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean g()
        throws RemoteException
      {
        boolean defaultResult = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.model.a.a");
          this.a.transact(12, data, reply, 0);
          reply.readException();
          int i = reply.readInt();
          boolean result = defaultResult;
          if (i != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void a()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.model.a.a");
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
      
      public void a(int value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.model.a.a");
          // The int is the only payload after the token; the stub reads it with readInt in case 7.
          data.writeInt(value);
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
      
      public void b(boolean value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.model.a.a");
          // Encoded as 1 or 0 because the stub's case 13 treats any nonzero int as true.
          data.writeInt(value ? 1 : 0);
          this.a.transact(13, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void a(List<LatLng> points)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.model.a.a");
          // A null list is written as a size of -1, so the stub's createTypedArrayList gives back
          // null.
          data.writeTypedList(points);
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
      
      public void a(boolean value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.model.a.a");
          data.writeInt(value ? 1 : 0);
          this.a.transact(11, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void a(float value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.model.a.a");
          data.writeFloat(value);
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
      
      public void b(float value)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.gms.maps.model.a.a");
          data.writeFloat(value);
          // Code 9 reaches the stub's b(float), while code 5 reaches the other float setter
          // a(float). Mixing up the two codes would set the wrong value without any error.
          this.a.transact(9, data, reply, 0);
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
