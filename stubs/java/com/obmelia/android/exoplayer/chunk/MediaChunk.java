/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * a chunk of media samples with its time span.
 */
package com.obmelia.android.exoplayer.chunk;

import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DataSpec;

public abstract class MediaChunk extends Chunk {

  public final long startTimeUs;
  /** -1 for the last chunk. */
  public final long endTimeUs;
  /** -1 for the last chunk. */
  public final int nextChunkIndex;

  public MediaChunk(DataSource dataSource, DataSpec dataSpec, Format format, int trigger, long startTimeUs,
      long endTimeUs, int nextChunkIndex) {
    super(dataSource, dataSpec, format, trigger);
    this.startTimeUs = startTimeUs;
    this.endTimeUs = endTimeUs;
    this.nextChunkIndex = nextChunkIndex;
  }

}
