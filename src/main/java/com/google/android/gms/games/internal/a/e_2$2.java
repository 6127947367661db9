/*
 * e_2.c_2 request passing itself and all six fields, id through forceReload in declared order, to
 * impl.a.
 */
package com.google.android.gms.games.internal.a;

class e_2$2
  extends e_2.c_2
{
  String id;
  String tag;
  int span;
  int collection;
  int maxResults;
  boolean forceReload;
  
  @Override
  protected void a(com.google.android.gms.games.internal.c_2 impl)
  {
    impl.a(this, id, tag, span, collection, maxResults, forceReload);
  }
  
  protected e_2$2() {}
}
