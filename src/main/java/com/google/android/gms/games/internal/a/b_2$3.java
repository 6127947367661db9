/*
 * Passes itself and id to impl.m; the b_2.b_3 base makes the Status itself the result.
 */
package com.google.android.gms.games.internal.a;

class b_2$3
  extends b_2.b_3
{
  String id;
  
  @Override
  protected void a(com.google.android.gms.games.internal.c_2 impl)
  {
    impl.m(this, id);
  }
  
  protected b_2$3() {}
}
