/*
 * Implements the games.a.d_2 interface by wrapping each call in a request object handed to client.
 * The exception is a(client), which returns the Intent from games.c_2.a(client).m(). a(client,
 * forceReload) goes through client.a with an a_3 request, and every id-based call goes through
 * client.b with a b_2 request built from that id. Each void id call mirrors a call that returns g
 * on the same impl method, but passes null instead of the request and drops what client.b returns.
 */
package com.google.android.gms.games.internal.a;

import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

public final class a_2
  implements com.google.android.gms.games.a.d_2
{
  @Override
  public Intent a(com.google.android.gms.common.api.f client)
  {
    return com.google.android.gms.games.c_2.a(client).m();
  }
  
  @Override
  public com.google.android.gms.common.api.g<com.google.android.gms.games.a.d_2.a_2> a(com.google.android.gms.common.api.f client, final boolean forceReload)
  {
    // forceReload is captured by the anonymous class and passed to impl.c, along with the request
    // itself, when a(impl) runs.
    return client.a(new a_3()
    {
      @Override
      public void a(com.google.android.gms.games.internal.c_2 impl)
      {
        impl.c(this, forceReload);
      }
    });
  }
  
  @Override
  public void a(com.google.android.gms.common.api.f client, final String id)
  {
    client.b(new b_2(id)
    {
      @Override
      public void a(com.google.android.gms.games.internal.c_2 impl)
      {
        impl.b(null, id);
      }
    });
  }
  
  @Override
  public void a(com.google.android.gms.common.api.f client, final String id, final int steps)
  {
    client.b(new b_2(id)
    {
      @Override
      public void a(com.google.android.gms.games.internal.c_2 impl)
      {
        impl.a(null, id, steps);
      }
    });
  }
  
  @Override
  public com.google.android.gms.common.api.g<com.google.android.gms.games.a.d_2.b_2> b(com.google.android.gms.common.api.f client, final String id)
  {
    // The id reaches the b_2 constructor, so the result can report it, and it reaches impl.b
    // through the captured final parameter.
    return client.b(new b_2(id)
    {
      @Override
      public void a(com.google.android.gms.games.internal.c_2 impl)
      {
        impl.b(this, id);
      }
    });
  }
  
  @Override
  public com.google.android.gms.common.api.g<com.google.android.gms.games.a.d_2.b_2> b(com.google.android.gms.common.api.f client, final String id, final int steps)
  {
    return client.b(new b_2(id)
    {
      @Override
      public void a(com.google.android.gms.games.internal.c_2 impl)
      {
        impl.a(this, id, steps);
      }
    });
  }
  
  @Override
  public void c(com.google.android.gms.common.api.f client, final String id)
  {
    client.b(new b_2(id)
    {
      @Override
      public void a(com.google.android.gms.games.internal.c_2 impl)
      {
        impl.c(null, id);
      }
    });
  }
  
  @Override
  public void c(com.google.android.gms.common.api.f client, final String id, final int steps)
  {
    // The three-argument impl.b pairs with c/d here, while the two-argument impl.b pairs with a/b
    // above, so the method names on the two sides do not line up.
    client.b(new b_2(id)
    {
      @Override
      public void a(com.google.android.gms.games.internal.c_2 impl)
      {
        impl.b(null, id, steps);
      }
    });
  }
  
  @Override
  public com.google.android.gms.common.api.g<com.google.android.gms.games.a.d_2.b_2> d(com.google.android.gms.common.api.f client, final String id)
  {
    return client.b(new b_2(id)
    {
      @Override
      public void a(com.google.android.gms.games.internal.c_2 impl)
      {
        impl.c(this, id);
      }
    });
  }
  
  @Override
  public com.google.android.gms.common.api.g<com.google.android.gms.games.a.d_2.b_2> d(com.google.android.gms.common.api.f client, final String id, final int steps)
  {
    return client.b(new b_2(id)
    {
      @Override
      public void a(com.google.android.gms.games.internal.c_2 impl)
      {
        impl.b(this, id, steps);
      }
    });
  }
  
  // Result that reports the status together with the id the call was made for.
  private static abstract class b_2
    extends com.google.android.gms.games.c_2.a_2
  {
    /**
     * Set once by the constructor and returned from the result's b(), whatever status the result
     * carries.
     */
    private final String a;
    
    public b_2(String id)
    {
      this.a = id;
    }
    
    public com.google.android.gms.games.a.d_2.b_2 a(final Status status)
    {
      return new com.google.android.gms.games.a.d_2.b_2()
      {
        @Override
        public Status a()
        {
          return status;
        }
        
        @Override
        public String b()
        {
          return b_2.this.a;
        }
      };
    }
    
    /**
     * Compiles only because the anonymous games.a.d_2.b_2 built by a(Status) is also an i, the
     * type this hook returns.
     */
    @Override
    public com.google.android.gms.common.api.i b(Status status)
    {
      return a(status);
    }
  }
  
  static abstract class a_3
    extends com.google.android.gms.games.c_2.a_2
  {
    /**
     * Private, yet the anonymous subclass in a(client, forceReload) can still call it because both
     * are nested inside a_2.
     */
    private a_3() {}
    
    /**
     * The result depends on status only through a(); b() builds a new games.a.b_2 from
     * DataHolder.b(14) on every call, and d() does nothing.
     */
    public com.google.android.gms.games.a.d_2.a_2 a(final Status status)
    {
      return new com.google.android.gms.games.a.d_2.a_2()
      {
        @Override
        public Status a()
        {
          return status;
        }
        
        @Override
        public com.google.android.gms.games.a.b_2 b()
        {
          return new com.google.android.gms.games.a.b_2(DataHolder.b(14));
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
