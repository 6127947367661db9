/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the format of one quality level of a stream.
 */
package com.obmelia.android.exoplayer.chunk;

import java.util.Comparator;

public class Format {

  public static final class DecreasingBandwidthComparator implements Comparator<Format> {

    @Override
    public int compare(Format a, Format b) {
      return b.bitrate - a.bitrate;
    }

  }

  public final String id;
  public final String mimeType;
  public final int width;
  public final int height;
  public final int numChannels;
  public final int audioSamplingRate;
  public final int bitrate;

  public Format(String id, String mimeType, int width, int height, int numChannels, int audioSamplingRate,
      int bitrate) {
    this.id = id;
    this.mimeType = mimeType;
    this.width = width;
    this.height = height;
    this.numChannels = numChannels;
    this.audioSamplingRate = audioSamplingRate;
    this.bitrate = bitrate;
  }

}
