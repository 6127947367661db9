/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the buffer pool of the load control (its size only; nothing allocates from it here).
 */
package com.obmelia.android.exoplayer.upstream;

/**
 * Hands out no buffers, unlike ExoPlayer's pool.
 */
public final class BufferPool {

  private final int bufferLength;

  public BufferPool(int bufferLength) {
    this.bufferLength = bufferLength;
  }

}
