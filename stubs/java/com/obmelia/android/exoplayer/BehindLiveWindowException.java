/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * thrown when a live stream's playback position falls out of the available window.
 */
package com.obmelia.android.exoplayer;

import java.io.IOException;

public final class BehindLiveWindowException extends IOException {

  public BehindLiveWindowException() {
    super();
  }

}
