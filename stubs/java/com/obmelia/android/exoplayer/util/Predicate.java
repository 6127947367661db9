/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * a predicate on a value.
 */
package com.obmelia.android.exoplayer.util;

public interface Predicate<T> {

  boolean evaluate(T t);

}
