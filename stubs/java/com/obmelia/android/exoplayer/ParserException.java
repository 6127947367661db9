/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the exception thrown when a manifest or playlist cannot be parsed.
 */
package com.obmelia.android.exoplayer;

import java.io.IOException;

public final class ParserException extends IOException {

  public ParserException(String message) {
    super(message);
  }

  public ParserException(String message, Throwable cause) {
    super(message, cause);
  }

}
