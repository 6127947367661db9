/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the bandwidth meter a format evaluator consults.
 */
package com.obmelia.android.exoplayer.upstream;

public interface BandwidthMeter {

  long NO_ESTIMATE = -1;

  /** The estimated bandwidth in bits per second, or {@link #NO_ESTIMATE}. */
  long getBitrateEstimate();

}
