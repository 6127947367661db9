/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * what a chunk source hands back: the queue length to keep and the next chunk to load.
 */
package com.obmelia.android.exoplayer.chunk;

public final class ChunkOperationHolder {

  public int queueSize;
  public Chunk chunk;

}
