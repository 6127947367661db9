/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * argument and state checks.
 */
package com.obmelia.android.exoplayer.util;

public final class Assertions {

  private Assertions() {}

  /**
   * Always checks, unlike ExoPlayer, where a library flag can turn checks off.
   */
  public static void checkState(boolean expression) {
    if (!expression) {
      throw new IllegalStateException();
    }
  }

  public static <T> T checkNotNull(T reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }

}
