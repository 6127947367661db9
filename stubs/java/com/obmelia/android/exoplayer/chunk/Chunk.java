/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the base of a loadable media chunk.
 */
package com.obmelia.android.exoplayer.chunk;

import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DataSpec;

public abstract class Chunk {

  public final Format format;

  /**
   * Keeps only format; ExoPlayer's Chunk also keeps the data source, spec and trigger.
   */
  public Chunk(DataSource dataSource, DataSpec dataSpec, Format format, int trigger) {
    this.format = format;
  }

}
