/*
 * Calls impl.c with itself, id and span, then fixed true and false.
 */
package com.google.android.gms.games.internal.a;

class c_2$6
  extends c_2.a_2
{
  String id;
  int span;
  
  @Override
  protected void a(com.google.android.gms.games.internal.c_2 impl)
  {
    impl.c(this, id, span, true, false);
  }
  
  protected c_2$6() {}
}
