/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the format of a media track handed to a decoder.
 */
package com.obmelia.android.exoplayer;

import java.util.List;

public final class MediaFormat {

  public static final int NO_VALUE = -1;

  public final String mimeType;
  public final int maxInputSize;
  public final int width;
  public final int height;
  public final int channelCount;
  public final int sampleRate;
  public final List<byte[]> initializationData;

  /**
   * The maximum dimensions are stored but never read here, unlike ExoPlayer, which passes them on
   * to the framework format it builds for the decoder.
   */
  private int maxWidth = NO_VALUE;
  private int maxHeight = NO_VALUE;

  public static MediaFormat createVideoFormat(String mimeType, int maxInputSize, int width, int height,
      List<byte[]> initializationData) {
    return new MediaFormat(mimeType, maxInputSize, width, height, NO_VALUE, NO_VALUE, initializationData);
  }

  public static MediaFormat createAudioFormat(String mimeType, int maxInputSize, int channelCount,
      int sampleRate, List<byte[]> initializationData) {
    return new MediaFormat(mimeType, maxInputSize, NO_VALUE, NO_VALUE, channelCount, sampleRate,
        initializationData);
  }

  public static MediaFormat createFormatForMimeType(String mimeType) {
    return new MediaFormat(mimeType, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, null);
  }

  private MediaFormat(String mimeType, int maxInputSize, int width, int height, int channelCount,
      int sampleRate, List<byte[]> initializationData) {
    this.mimeType = mimeType;
    this.maxInputSize = maxInputSize;
    this.width = width;
    this.height = height;
    this.channelCount = channelCount;
    this.sampleRate = sampleRate;
    this.initializationData = initializationData;
  }

  public void setMaxVideoDimensions(int maxWidth, int maxHeight) {
    this.maxWidth = maxWidth;
    this.maxHeight = maxHeight;
  }

}
