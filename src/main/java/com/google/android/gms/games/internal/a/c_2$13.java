/*
 * Same impl.b call as c_2$12, but with fixed true then false in place of false and forceReload.
 */
package com.google.android.gms.games.internal.a;

class c_2$13
  extends c_2.a_2
{
  String id;
  int count;
  
  @Override
  protected void a(com.google.android.gms.games.internal.c_2 impl)
  {
    impl.b(this, id, count, true, false);
  }
  
  protected c_2$13() {}
}
