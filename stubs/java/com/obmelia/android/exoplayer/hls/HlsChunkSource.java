/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the HLS chunk source, an engine part: it holds the playlist and tells its duration; for a master playlist it
 * loads the first variant's media playlist through the data source when asked, and tells that one's.
 */
package com.obmelia.android.exoplayer.hls;

import android.net.Uri;

import com.obmelia.android.exoplayer.upstream.BandwidthMeter;
import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DataSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;

public final class HlsChunkSource {

  public static final int ADAPTIVE_MODE_NONE = 0;
  public static final int ADAPTIVE_MODE_SPLICE = 1;

  private final DataSource dataSource;
  private HlsPlaylist playlist;

  public HlsChunkSource(DataSource dataSource, String playlistUrl, HlsPlaylist playlist,
      BandwidthMeter bandwidthMeter, int[] variantIndices, int adaptiveMode) {
    this.dataSource = dataSource;
    this.playlist = playlist;
  }

  public void loadMediaPlaylist() throws IOException {
    if (!playlist.master) {
      return;
    }
    // Always takes the first variant; ExoPlayer's source picks variants by bandwidth when
    // adaptive.
    String url = URI.create(playlist.baseUri + "/").resolve(playlist.uris.get(0)).toString();
    dataSource.open(new DataSpec(Uri.parse(url), 0, -1, null));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = dataSource.read(buffer, 0, buffer.length)) != -1; ) {
      out.write(buffer, 0, n);
    }
    dataSource.close();
    playlist = new HlsPlaylistParser().parse(new ByteArrayInputStream(out.toByteArray()), null, null,
        Uri.parse(url.substring(0, url.lastIndexOf('/'))));
  }

  public long getDurationUs() {
    return playlist.durationUs;
  }

}
