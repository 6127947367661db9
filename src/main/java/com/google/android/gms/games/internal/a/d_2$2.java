/*
 * d_2.a_2 request passing itself, id and count to impl.c.
 */
package com.google.android.gms.games.internal.a;

class d_2$2
  extends d_2.a_2
{
  String id;
  int count;
  
  @Override
  protected void a(com.google.android.gms.games.internal.c_2 impl)
  {
    impl.c(this, id, count);
  }
  
  protected d_2$2() {}
}
