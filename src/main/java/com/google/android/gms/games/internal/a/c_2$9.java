/*
 * Passes itself and id to impl.j, on the c_2.b_2 base.
 */
package com.google.android.gms.games.internal.a;

class c_2$9
  extends c_2.b_2
{
  String id;
  
  @Override
  protected void a(com.google.android.gms.games.internal.c_2 impl)
  {
    impl.j(this, id);
  }
  
  protected c_2$9() {}
}
