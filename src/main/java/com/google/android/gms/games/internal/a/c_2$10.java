/*
 * Calls impl.b with itself, null in the id slot, count, false and flag.
 */
package com.google.android.gms.games.internal.a;

class c_2$10
  extends c_2.a_2
{
  int count;
  boolean flag;
  
  @Override
  protected void a(com.google.android.gms.games.internal.c_2 impl)
  {
    impl.b(this, null, count, false, flag);
  }
  
  protected c_2$10() {}
}
