/*
 * e_2.a_2 request passing itself, id, tag and forceReload to impl.a.
 */
package com.google.android.gms.games.internal.a;

class e_2$11
  extends e_2.a_2
{
  String id;
  String tag;
  boolean forceReload;
  
  @Override
  protected void a(com.google.android.gms.games.internal.c_2 impl)
  {
    impl.a(this, id, tag, forceReload);
  }
  
  protected e_2$11() {}
}
