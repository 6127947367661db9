/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the Smooth Streaming chunk source, an engine part. It offers its stream's track with the manifest's duration, keeps the manifest fetcher enabled while it is, takes up refreshed live manifests (asking for one every 5 s) and reports the fetcher's error; it builds no chunk requests.
 */
package com.obmelia.android.exoplayer.smoothstreaming;

import android.os.SystemClock;

import com.obmelia.android.exoplayer.MediaFormat;
import com.obmelia.android.exoplayer.TrackInfo;
import com.obmelia.android.exoplayer.chunk.Chunk;
import com.obmelia.android.exoplayer.chunk.ChunkOperationHolder;
import com.obmelia.android.exoplayer.chunk.ChunkSource;
import com.obmelia.android.exoplayer.chunk.FormatEvaluator;
import com.obmelia.android.exoplayer.chunk.MediaChunk;
import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;
import java.util.List;

public final class SmoothStreamingChunkSource implements ChunkSource {

  private static final long MINIMUM_MANIFEST_REFRESH_PERIOD_MS = 5000;

  private final ManifestFetcher<SmoothStreamingManifest> manifestFetcher;
  private final TrackInfo trackInfo;

  private SmoothStreamingManifest currentManifest;

  /**
   * trackIndices, dataSource, formatEvaluator and liveEdgeLatencyMs are ignored in this stub,
   * unlike ExoPlayer, whose source uses them to pick tracks, load chunks and adapt the format.
   */
  public SmoothStreamingChunkSource(ManifestFetcher<SmoothStreamingManifest> manifestFetcher,
      int streamElementIndex, int[] trackIndices, DataSource dataSource, FormatEvaluator formatEvaluator,
      long liveEdgeLatencyMs) {
    this(manifestFetcher, manifestFetcher.getManifest(), streamElementIndex);
  }

  public SmoothStreamingChunkSource(SmoothStreamingManifest manifest, int streamElementIndex, int[] trackIndices,
      DataSource dataSource, FormatEvaluator formatEvaluator) {
    this(null, manifest, streamElementIndex);
  }

  private SmoothStreamingChunkSource(ManifestFetcher<SmoothStreamingManifest> manifestFetcher,
      SmoothStreamingManifest initialManifest, int streamElementIndex) {
    this.manifestFetcher = manifestFetcher;
    this.currentManifest = initialManifest;
    SmoothStreamingManifest.StreamElement streamElement = initialManifest.streamElements[streamElementIndex];
    this.trackInfo = new TrackInfo(streamElement.tracks[0].mimeType, initialManifest.durationUs);
  }

  @Override
  public TrackInfo getTrackInfo() {
    return trackInfo;
  }

  /**
   * Empty in this stub, so out is left as given; for a video stream, ExoPlayer's source writes the
   * largest video width and height here.
   */
  @Override
  public void getMaxVideoDimensions(MediaFormat out) {
  }

  @Override
  public void enable() {
    if (manifestFetcher != null) {
      manifestFetcher.enable();
    }
  }

  @Override
  public void disable(List<? extends MediaChunk> queue) {
    if (manifestFetcher != null) {
      manifestFetcher.disable();
    }
  }

  @Override
  public void continueBuffering(long playbackPositionUs) {
    if (manifestFetcher == null || !currentManifest.isLive) {
      return;
    }
    SmoothStreamingManifest newManifest = manifestFetcher.getManifest();
    if (newManifest != null && newManifest != currentManifest) {
      currentManifest = newManifest;
    }
    if (SystemClock.elapsedRealtime() > manifestFetcher.getManifestLoadTimestamp()
        + MINIMUM_MANIFEST_REFRESH_PERIOD_MS) {
      manifestFetcher.requestRefresh();
    }
  }

  @Override
  public void getChunkOperation(List<? extends MediaChunk> queue, long seekPositionUs, long playbackPositionUs,
      ChunkOperationHolder out) {
    // This stub always leaves the chunk null, so nothing is ever loaded; ExoPlayer's source puts
    // the next media chunk here.
    out.chunk = null;
  }

  @Override
  public IOException getError() {
    return manifestFetcher != null ? manifestFetcher.getError() : null;
  }

  @Override
  public void onChunkLoadError(Chunk chunk, Exception e) {
  }

}
