/*
 * Calls impl.b with itself, null in the id slot, count, true and false.
 */
package com.google.android.gms.games.internal.a;

class c_2$11
  extends c_2.a_2
{
  int count;
  
  @Override
  protected void a(com.google.android.gms.games.internal.c_2 impl)
  {
    impl.b(this, null, count, true, false);
  }
  
  protected c_2$11() {}
}
