/*
 * Like c_2$15, but the first fixed flag is true: impl.a gets id, span, true, false, forceReload
 * and flag.
 */
package com.google.android.gms.games.internal.a;

class c_2$3
  extends c_2.a_2
{
  String id;
  int span;
  boolean forceReload;
  boolean flag;
  
  @Override
  protected void a(com.google.android.gms.games.internal.c_2 impl)
  {
    impl.a(this, id, span, true, false, forceReload, flag);
  }
  
  protected c_2$3() {}
}
