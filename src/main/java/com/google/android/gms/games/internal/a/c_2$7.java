/*
 * Passes itself and id to impl.k; its result comes from the c_2.c_3 base.
 */
package com.google.android.gms.games.internal.a;

class c_2$7
  extends c_2.c_3
{
  String id;
  
  @Override
  protected void a(com.google.android.gms.games.internal.c_2 impl)
  {
    impl.k(this, id);
  }
  
  protected c_2$7() {}
}
