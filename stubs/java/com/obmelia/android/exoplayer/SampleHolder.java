/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the holder a sample source writes one sample into.
 */
package com.obmelia.android.exoplayer;

import java.nio.ByteBuffer;

public final class SampleHolder {

  /** A heap buffer: readers call {@code data.array()}. */
  public ByteBuffer data;
  public int size;
  public long timeUs;

  /**
   * @param bufferReplacementMode 1 (normal) lets the source replace {@link #data} with a heap
   *     buffer of the size it needs.
   */
  public SampleHolder(int bufferReplacementMode) {
  }

}
