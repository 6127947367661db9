/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * an HLS playlist, reduced to what this stand-in reads from it: its type, URI lines and duration.
 */
package com.obmelia.android.exoplayer.hls;

import android.net.Uri;

import java.util.List;

public final class HlsPlaylist {

  public final Uri baseUri;
  /** Whether it is a master playlist (of variants). */
  public final boolean master;
  /** The variant playlists of a master playlist, or the segments of a media playlist. */
  public final List<String> uris;
  /** The sum of the segment durations of an ended media playlist; -1 otherwise. */
  public final long durationUs;

  public HlsPlaylist(Uri baseUri, boolean master, List<String> uris, long durationUs) {
    this.baseUri = baseUri;
    this.master = master;
    this.uris = uris;
    this.durationUs = durationUs;
  }

}
