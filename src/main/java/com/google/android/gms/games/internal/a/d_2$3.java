/*
 * d_2.a_2 request passing itself and id to impl.l.
 */
package com.google.android.gms.games.internal.a;

class d_2$3
  extends d_2.a_2
{
  String id;
  
  @Override
  protected void a(com.google.android.gms.games.internal.c_2 impl)
  {
    impl.l(this, id);
  }
  
  protected d_2$3() {}
}
