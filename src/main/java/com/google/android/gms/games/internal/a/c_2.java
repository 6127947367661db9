/*
 * Implements games.e_2. a(client) returns the Game from games.c_2.a(client).k(), and b(client)
 * hands client.a a d_2 request whose a(impl) calls impl.a(this). Four abstract bases turn a Status
 * into a typed result for the hook b(Status). c_3, a_2 and b_2 differ only in the result interface
 * they build, while d_2 also supplies a data accessor. The c_2$N classes extend c_3, a_2 or b_2
 * and supply only a(impl).
 */
package com.google.android.gms.games.internal.a;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.games.Game;

public final class c_2
  implements com.google.android.gms.games.e_2
{
  @Override
  public Game a(com.google.android.gms.common.api.f client)
  {
    return com.google.android.gms.games.c_2.a(client).k();
  }
  
  @Override
  public com.google.android.gms.common.api.g<com.google.android.gms.games.e_2.d_2> b(com.google.android.gms.common.api.f client)
  {
    return client.a(new d_2()
    {
      @Override
      protected void a(com.google.android.gms.games.internal.c_2 impl)
      {
        impl.a(this);
      }
    });
  }
  
  static abstract class c_3
    extends com.google.android.gms.games.c_2.a_2
  {
    c_3() {}
    
    /**
     * The result exposes only the captured status, and its d() does nothing; c_3 holds no state of
     * its own.
     */
    public com.google.android.gms.games.e_2.c_2 a(final Status status)
    {
      return new com.google.android.gms.games.e_2.c_2()
      {
        @Override
        public Status a()
        {
          return status;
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
  
  static abstract class a_2
    extends com.google.android.gms.games.c_2.a_2
  {
    a_2() {}
    
    public com.google.android.gms.games.e_2.a_2 a(final Status status)
    {
      return new com.google.android.gms.games.e_2.a_2()
      {
        @Override
        public Status a()
        {
          return status;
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
  
  static abstract class b_2
    extends com.google.android.gms.games.c_2.a_2
  {
    b_2() {}
    
    public com.google.android.gms.games.e_2.b_2 a(final Status status)
    {
      return new com.google.android.gms.games.e_2.b_2()
      {
        @Override
        public Status a()
        {
          return status;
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
  
  /**
   * Private with only the implicit constructor, so it can be extended only inside c_2, as
   * b(client) does.
   */
  private static abstract class d_2
    extends com.google.android.gms.games.c_2.a_2
  {
    public com.google.android.gms.games.e_2.d_2 a(final Status status)
    {
      return new com.google.android.gms.games.e_2.d_2()
      {
        @Override
        public Status a()
        {
          return status;
        }
        
        @Override
        public com.google.android.gms.games.a_2 b()
        {
          // Built anew from DataHolder.b(14) on each call and independent of the status the result
          // carries.
          return new com.google.android.gms.games.a_2(DataHolder.b(14));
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
