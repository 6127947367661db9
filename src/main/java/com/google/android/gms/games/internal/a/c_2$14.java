/*
 * Calls impl.a with itself, count, span, forceReload and flag, all read from the fields when
 * a(impl) runs.
 */
package com.google.android.gms.games.internal.a;

class c_2$14
  extends c_2.a_2
{
  int count;
  int span;
  boolean forceReload;
  boolean flag;
  
  @Override
  protected void a(com.google.android.gms.games.internal.c_2 impl)
  {
    impl.a(this, count, span, forceReload, flag);
  }
  
  protected c_2$14() {}
}
