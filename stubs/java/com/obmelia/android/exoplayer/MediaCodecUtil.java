/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the codec capability queries. MediaCodecList is hardware, so this stand-in answers with the capabilities of a common device: H.264 up to 1920x1088, no adaptive playback.
 */
package com.obmelia.android.exoplayer;

public final class MediaCodecUtil {

  public static final class DecoderInfo {

    public final boolean adaptive;

    private DecoderInfo(boolean adaptive) {
      this.adaptive = adaptive;
    }

  }

  private MediaCodecUtil() {}

  public static DecoderInfo getDecoderInfo(String mimeType, boolean secure) {
    return new DecoderInfo(false);
  }

  public static int maxH264DecodableFrameSize() {
    return 1920 * 1088;
  }

}
