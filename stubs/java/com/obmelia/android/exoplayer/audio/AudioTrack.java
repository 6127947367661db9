/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the audio track; only its initialization error is used.
 */
package com.obmelia.android.exoplayer.audio;

public final class AudioTrack {

  public static final class InitializationException extends Exception {
  }

  private AudioTrack() {}

}
