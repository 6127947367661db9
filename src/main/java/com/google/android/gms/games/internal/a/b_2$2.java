/*
 * Request on the b_2.a_2 base that passes only itself to impl.d.
 */
package com.google.android.gms.games.internal.a;

class b_2$2
  extends b_2.a_2
{
  @Override
  protected void a(com.google.android.gms.games.internal.c_2 impl)
  {
    impl.d(this);
  }
  
  protected b_2$2() {}
}
