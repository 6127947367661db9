/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * a source of media chunks for a ChunkSampleSource.
 */
package com.obmelia.android.exoplayer.chunk;

import com.obmelia.android.exoplayer.MediaFormat;
import com.obmelia.android.exoplayer.TrackInfo;

import java.io.IOException;
import java.util.List;

public interface ChunkSource {

  TrackInfo getTrackInfo();

  void getMaxVideoDimensions(MediaFormat out);

  void enable();

  void disable(List<? extends MediaChunk> queue);

  void continueBuffering(long playbackPositionUs);

  void getChunkOperation(List<? extends MediaChunk> queue, long seekPositionUs, long playbackPositionUs,
      ChunkOperationHolder out);

  IOException getError();

  void onChunkLoadError(Chunk chunk, Exception e);

}
