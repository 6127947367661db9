/*
 * Implements the multiplayer.c_2 interface, mostly by delegating to the object that
 * games.c_2.a(client) returns. a(client) and b(client) call its o() and p(), and the listener
 * overload hands listener to its a(). The request path builds a d_2.a_2 subclass that passes
 * itself and order to impl.a. a_2 is also the base of d_2$2 and d_2$3.
 */
package com.google.android.gms.games.internal.a;

import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

public final class d_2
  implements com.google.android.gms.games.multiplayer.c_2
{
  @Override
  public Intent a(com.google.android.gms.common.api.f client)
  {
    return com.google.android.gms.games.c_2.a(client).o();
  }
  
  @Override
  public com.google.android.gms.common.api.g<com.google.android.gms.games.multiplayer.c_2.a_2> a(com.google.android.gms.common.api.f client, final int order)
  {
    return client.a(new d_2.a_2()
    {
      @Override
      protected void a(com.google.android.gms.games.internal.c_2 impl)
      {
        impl.a(this, order);
      }
    });
  }
  
  @Override
  public void a(com.google.android.gms.common.api.f client, com.google.android.gms.games.multiplayer.e_2 listener)
  {
    com.google.android.gms.games.c_2.a(client).a(listener);
  }
  
  @Override
  public void b(com.google.android.gms.common.api.f client)
  {
    com.google.android.gms.games.c_2.a(client).p();
  }
  
  @Override
  public com.google.android.gms.common.api.g<com.google.android.gms.games.multiplayer.c_2.a_2> c(com.google.android.gms.common.api.f client)
  {
    // Same request as a(client, 0), so any change to a(client, order) reaches this call too.
    return a(client, 0);
  }
  
  static abstract class a_2
    extends com.google.android.gms.games.c_2.a_2
  {
    a_2() {}
    
    /**
     * The result's b() builds a new multiplayer.a_2 from DataHolder.b(14) on each call without
     * looking at status, and d() does nothing.
     */
    public com.google.android.gms.games.multiplayer.c_2.a_2 a(final Status status)
    {
      return new com.google.android.gms.games.multiplayer.c_2.a_2()
      {
        @Override
        public Status a()
        {
          return status;
        }
        
        @Override
        public com.google.android.gms.games.multiplayer.a_2 b()
        {
          return new com.google.android.gms.games.multiplayer.a_2(DataHolder.b(14));
        }
        
        @Override
        public void d() {}
      };
    }
    
    @Override
    public com.google.android.gms.common.api.i b(Status status)
    {
      return a(status);
    }
  }
}
