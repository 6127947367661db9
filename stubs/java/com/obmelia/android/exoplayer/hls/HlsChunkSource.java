/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the HLS chunk source, an engine part: it holds the playlist and tells its duration.
 */
package com.obmelia.android.exoplayer.hls;

import com.obmelia.android.exoplayer.upstream.BandwidthMeter;
import com.obmelia.android.exoplayer.upstream.DataSource;

public final class HlsChunkSource {

  public static final int ADAPTIVE_MODE_NONE = 0;
  public static final int ADAPTIVE_MODE_SPLICE = 1;

  private final HlsPlaylist playlist;

  public HlsChunkSource(DataSource dataSource, String playlistUrl, HlsPlaylist playlist,
      BandwidthMeter bandwidthMeter, int[] variantIndices, int adaptiveMode) {
    this.playlist = playlist;
  }

  public long getDurationUs() {
    return playlist.durationUs;
  }

}
