/*
 * e_2.a_2 request passing itself, id and forceReload to impl.b.
 */
package com.google.android.gms.games.internal.a;

class e_2$10
  extends e_2.a_2
{
  String id;
  boolean forceReload;
  
  @Override
  protected void a(com.google.android.gms.games.internal.c_2 impl)
  {
    impl.b(this, id, forceReload);
  }
  
  protected e_2$10() {}
}
