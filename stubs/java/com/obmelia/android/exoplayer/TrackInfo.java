/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the mime type and duration of a track offered by a sample source.
 */
package com.obmelia.android.exoplayer;

public final class TrackInfo {

  public final String mimeType;
  public final long durationUs;

  public TrackInfo(String mimeType, long durationUs) {
    this.mimeType = mimeType;
    this.durationUs = durationUs;
  }

}
