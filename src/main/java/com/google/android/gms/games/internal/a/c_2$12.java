/*
 * Calls impl.b with itself, id, count, a fixed false and forceReload, all read when a(impl) runs.
 */
package com.google.android.gms.games.internal.a;

class c_2$12
  extends c_2.a_2
{
  String id;
  int count;
  boolean forceReload;
  
  @Override
  protected void a(com.google.android.gms.games.internal.c_2 impl)
  {
    impl.b(this, id, count, false, forceReload);
  }
  
  protected c_2$12() {}
}
