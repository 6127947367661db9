/*
 * Holds two abstract request bases whose subclasses, such as b_2$2 and b_2$3, supply only a(impl).
 * Each base routes the hook b(Status) to a typed a(Status). b_3 returns the Status as is, while
 * a_2 defers to the private static helper b.
 */
package com.google.android.gms.games.internal.a;

import com.google.android.gms.common.api.Status;

public final class b_2
  implements com.google.android.gms.games.internal.game.a_2
{
  // Wraps the given status in a result object.
  private static com.google.android.gms.games.internal.game.a_2.a_3 b(final Status status)
  {
    return new com.google.android.gms.games.internal.game.a_2.a_3()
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
  
  // Uses the status itself as the result.
  static abstract class b_3
    extends com.google.android.gms.games.c_2.a_2
  {
    b_3() {}
    
    public Status a(Status status)
    {
      return status;
    }
    
    @Override
    public com.google.android.gms.common.api.i b(Status status)
    {
      // Returning a Status where an i is expected means Status itself is an i.
      return a(status);
    }
  }
  
  static abstract class a_2
    extends com.google.android.gms.games.c_2.a_2
  {
    a_2() {}
    
    public com.google.android.gms.games.internal.game.a_2.a_3 a(Status status)
    {
      return b_2.b(status);
    }
    
    @Override
    public com.google.android.gms.common.api.i b(Status status)
    {
      return a(status);
    }
  }
}
