/*
 * Passes itself and id to impl.i, on the c_2.a_2 base.
 */
package com.google.android.gms.games.internal.a;

class c_2$8
  extends c_2.a_2
{
  String id;
  
  @Override
  protected void a(com.google.android.gms.games.internal.c_2 impl)
  {
    impl.i(this, id);
  }
  
  protected c_2$8() {}
}
