/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * a fragmented MP4 media chunk, an engine part: nothing loads it here.
 */
package com.obmelia.android.exoplayer.chunk;

import com.obmelia.android.exoplayer.parser.Extractor;
import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DataSpec;

import java.util.Map;
import java.util.UUID;

public final class Mp4MediaChunk extends MediaChunk {

  public Mp4MediaChunk(DataSource dataSource, DataSpec dataSpec, Format format, int trigger, long startTimeUs,
      long endTimeUs, int nextChunkIndex, Extractor extractor, Map<UUID, byte[]> psshInfo,
      boolean maybeSelfContained, long sampleOffsetUs) {
    // The extractor and psshInfo are dropped; ExoPlayer's chunk parses its samples with them.
    super(dataSource, dataSpec, format, trigger, startTimeUs, endTimeUs, nextChunkIndex);
  }

}
