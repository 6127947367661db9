/*
 * Implements games.b.m. The Intent getters and the void a(client, id, score, tag) act directly on
 * the object that games.c_2.a(client) returns. The remaining calls either delegate to a fuller
 * overload, filling forceReload with false or tag with null, or build an anonymous request on one
 * of four nested bases and return what client.a or client.b gives back. Each base routes the hook
 * b(Status) to a typed a(Status) that wraps the status. The d_2, c_2 and a_2 results also expose a
 * buffer built from DataHolder.b(14), while b() returns null in the c_2 and b_2 results.
 */
package com.google.android.gms.games.internal.a;

import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.games.b.m;
import com.google.android.gms.games.b.n;

public final class e_2
  implements m
{
  @Override
  public Intent a(com.google.android.gms.common.api.f client)
  {
    return com.google.android.gms.games.c_2.a(client).l();
  }
  
  @Override
  public Intent a(com.google.android.gms.common.api.f client, String id)
  {
    return com.google.android.gms.games.c_2.a(client).a(id);
  }
  
  @Override
  public com.google.android.gms.common.api.g<m.c_2> a(com.google.android.gms.common.api.f client, final com.google.android.gms.games.b.f buffer, final int maxResults, final int pageDirection)
  {
    return client.a(new e_2.c_2()
    {
      @Override
      protected void a(com.google.android.gms.games.internal.c_2 impl)
      {
        // Passes the given buffer with maxResults and pageDirection; the result still comes from
        // the c_2 base, like the id-based loads.
        impl.a(this, buffer, maxResults, pageDirection);
      }
    });
  }
  
  @Override
  public com.google.android.gms.common.api.g<m.b_2> a(com.google.android.gms.common.api.f client, final String id, final int span, final int collection)
  {
    return client.a(new e_2.b_2()
    {
      @Override
      protected void a(com.google.android.gms.games.internal.c_2 impl)
      {
        // Passes the request first, then null ahead of id, span and collection.
        impl.a(this, null, id, span, collection);
      }
    });
  }
  
  @Override
  public com.google.android.gms.common.api.g<m.c_2> a(com.google.android.gms.common.api.f client, String id, int span, int collection, int maxResults)
  {
    // Same as the six-argument form with forceReload false.
    return a(client, id, span, collection, maxResults, false);
  }
  
  @Override
  public com.google.android.gms.common.api.g<m.c_2> a(com.google.android.gms.common.api.f client, final String id, final int span, final int collection, final int maxResults, final boolean forceReload)
  {
    return client.a(new e_2.c_2()
    {
      @Override
      protected void a(com.google.android.gms.games.internal.c_2 impl)
      {
        // Captures all five values, which reach impl.a only when a(impl) runs.
        impl.a(this, id, span, collection, maxResults, forceReload);
      }
    });
  }
  
  @Override
  public com.google.android.gms.common.api.g<m.a_2> a(com.google.android.gms.common.api.f client, final String id, final boolean forceReload)
  {
    return client.a(new e_2.a_2()
    {
      @Override
      protected void a(com.google.android.gms.games.internal.c_2 impl)
      {
        impl.a(this, id, forceReload);
      }
    });
  }
  
  @Override
  public com.google.android.gms.common.api.g<m.a_2> a(com.google.android.gms.common.api.f client, final boolean forceReload)
  {
    return client.a(new e_2.a_2()
    {
      @Override
      protected void a(com.google.android.gms.games.internal.c_2 impl)
      {
        // Without an id this calls impl.b rather than impl.a; both requests use the a_2 base.
        impl.b(this, forceReload);
      }
    });
  }
  
  @Override
  public void a(com.google.android.gms.common.api.f client, String id, long score)
  {
    // Delegates with tag null.
    a(client, id, score, null);
  }
  
  @Override
  public void a(com.google.android.gms.common.api.f client, String id, long score, String tag)
  {
    // Calls the object directly rather than building a request, passing null first and returning
    // nothing to the caller.
    com.google.android.gms.games.c_2.a(client).a(null, id, score, tag);
  }
  
  @Override
  public com.google.android.gms.common.api.g<m.c_2> b(com.google.android.gms.common.api.f client, String id, int span, int collection, int maxResults)
  {
    // Same default as the five-argument a: forceReload false, but routed to impl.b.
    return b(client, id, span, collection, maxResults, false);
  }
  
  @Override
  public com.google.android.gms.common.api.g<m.c_2> b(com.google.android.gms.common.api.f client, final String id, final int span, final int collection, final int maxResults, final boolean forceReload)
  {
    return client.a(new e_2.c_2()
    {
      @Override
      protected void a(com.google.android.gms.games.internal.c_2 impl)
      {
        impl.b(this, id, span, collection, maxResults, forceReload);
      }
    });
  }
  
  @Override
  public com.google.android.gms.common.api.g<m.d_2> b(com.google.android.gms.common.api.f client, String id, long score)
  {
    // Delegates with tag null to the form that returns g.
    return b(client, id, score, null);
  }
  
  @Override
  public com.google.android.gms.common.api.g<m.d_2> b(com.google.android.gms.common.api.f client, final String id, final long score, final String tag)
  {
    // Unlike every other request built here, this one goes through client.b, and its result comes
    // from the d_2 base.
    return client.b(new e_2.d_2()
    {
      @Override
      protected void a(com.google.android.gms.games.internal.c_2 impl)
      {
        impl.a(this, id, score, tag);
      }
    });
  }
  
  protected static abstract class d_2
    extends com.google.android.gms.games.c_2.a_2
  {
    public m.d_2 a(final Status status)
    {
      return new m.d_2()
      {
        @Override
        public Status a()
        {
          return status;
        }
        
        @Override
        public n b()
        {
          // A new n is built from DataHolder.b(14) on each call, regardless of status.
          return new n(DataHolder.b(14));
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
  
  static abstract class c_2
    extends com.google.android.gms.games.c_2.a_2
  {
    c_2() {}
    
    public m.c_2 a(final Status status)
    {
      return new m.c_2()
      {
        @Override
        public Status a()
        {
          return status;
        }
        
        @Override
        public com.google.android.gms.games.b.a_2 b()
        {
          // b() yields null for every status; only e() returns data, a new games.b.f on each call.
          return null;
        }
        
        @Override
        public void d() {}
        
        @Override
        public com.google.android.gms.games.b.f e()
        {
          return new com.google.android.gms.games.b.f(DataHolder.b(14));
        }
      };
    }
    
    @Override
    public com.google.android.gms.common.api.i b(Status status)
    {
      return a(status);
    }
  }
  
  private static abstract class b_2
    extends com.google.android.gms.games.c_2.a_2
  {
    public m.b_2 a(final Status status)
    {
      return new m.b_2()
      {
        @Override
        public Status a()
        {
          return status;
        }
        
        @Override
        public com.google.android.gms.games.b.e_2 b()
        {
          // Null for every status; this result has no d() override, unlike the other three.
          return null;
        }
      };
    }
    
    @Override
    public com.google.android.gms.common.api.i b(Status status)
    {
      return a(status);
    }
  }
  
  static abstract class a_2
    extends com.google.android.gms.games.c_2.a_2
  {
    a_2() {}
    
    public m.a_2 a(final Status status)
    {
      return new m.a_2()
      {
        @Override
        public Status a()
        {
          return status;
        }
        
        @Override
        public com.google.android.gms.games.b.b_2 b()
        {
          // A new games.b.b_2 is built from DataHolder.b(14) on each call, regardless of status.
          return new com.google.android.gms.games.b.b_2(DataHolder.b(14));
        }
        
        @Override
        public void d() {}
      };
    }
    
    @Override
    public com.google.android.gms.common.api.i b(Status status)
    {
      // Each base's hook returns its typed result as an i, so every m result type built here must
      // also be an i.
      return a(status);
    }
  }
}
