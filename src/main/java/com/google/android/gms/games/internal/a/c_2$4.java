/*
 * Like c_2$2, but the first fixed flag is true: impl.a gets id, span, true, true, false and
 * forceReload.
 */
package com.google.android.gms.games.internal.a;

class c_2$4
  extends c_2.a_2
{
  String id;
  int span;
  boolean forceReload;
  
  @Override
  protected void a(com.google.android.gms.games.internal.c_2 impl)
  {
    impl.a(this, id, span, true, true, false, forceReload);
  }
  
  protected c_2$4() {}
}
