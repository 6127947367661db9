/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the Smooth Streaming manifest: stream elements with their chunk times, chunk lookup and request URIs.
 */
package com.obmelia.android.exoplayer.smoothstreaming;

import android.net.Uri;

import java.util.List;
import java.util.UUID;

public final class SmoothStreamingManifest {

  /** -1 when the manifest gives no duration (live). */
  public final long durationUs;
  public final boolean isLive;
  public final ProtectionElement protectionElement;
  public final StreamElement[] streamElements;

  /**
   * majorVersion, minorVersion, dvrWindowLength and lookAheadCount are dropped in this stub,
   * unlike ExoPlayer, whose manifest keeps them as fields.
   */
  public SmoothStreamingManifest(int majorVersion, int minorVersion, long timescale, long duration,
      long dvrWindowLength, int lookAheadCount, boolean isLive, ProtectionElement protectionElement,
      StreamElement[] streamElements) {
    this.isLive = isLive;
    this.protectionElement = protectionElement;
    this.streamElements = streamElements;
    this.durationUs = duration == 0 ? -1 : scaleLargeTimestamp(duration, 1000000, timescale);
  }

  /** Scales {@code timestamp * multiplier / divisor}, avoiding overflow where it can. */
  private static long scaleLargeTimestamp(long timestamp, long multiplier, long divisor) {
    if (divisor >= multiplier && divisor % multiplier == 0) {
      return timestamp / (divisor / multiplier);
    } else if (divisor < multiplier && multiplier % divisor == 0) {
      return timestamp * (multiplier / divisor);
    } else {
      return (long) (timestamp * ((double) multiplier / divisor));
    }
  }

  public static final class ProtectionElement {

    public final UUID uuid;
    public final byte[] data;

    public ProtectionElement(UUID uuid, byte[] data) {
      this.uuid = uuid;
      this.data = data;
    }

  }

  public static final class TrackElement {

    public final int bitrate;
    public final String mimeType;
    public final byte[][] csd;
    public final int maxWidth;
    public final int maxHeight;
    public final int sampleRate;
    public final int numChannels;

    /**
     * index, profile, level, packetSize, audioTag, bitPerSample, nalUnitLengthField and content
     * are ignored in this stub, unlike ExoPlayer, whose track element keeps them as fields.
     */
    public TrackElement(int index, int bitrate, String mimeType, byte[][] csd, int profile, int level,
        int maxWidth, int maxHeight, int sampleRate, int channels, int packetSize, int audioTag,
        int bitPerSample, int nalUnitLengthField, String content) {
      this.bitrate = bitrate;
      this.mimeType = mimeType;
      this.csd = csd;
      this.maxWidth = maxWidth;
      this.maxHeight = maxHeight;
      this.sampleRate = sampleRate;
      this.numChannels = channels;
    }

  }

  public static final class StreamElement {

    public static final int TYPE_AUDIO = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_TEXT = 2;

    private static final String URL_PLACEHOLDER_START_TIME = "{start time}";
    private static final String URL_PLACEHOLDER_BITRATE = "{bitrate}";

    public final int type;
    public final long timescale;
    public final String name;
    public final int maxWidth;
    public final int maxHeight;
    public final String language;
    public final TrackElement[] tracks;
    public final int chunkCount;

    private final Uri baseUri;
    private final String chunkTemplate;
    private final List<Long> chunkStartTimes;
    private final long[] chunkStartTimesUs;
    private final long lastChunkDurationUs;

    /**
     * subType, qualityLevels, displayWidth and displayHeight are dropped in this stub, unlike
     * ExoPlayer, whose stream element keeps them as fields.
     */
    public StreamElement(Uri baseUri, String chunkTemplate, int type, String subType, long timescale, String name,
        int qualityLevels, int maxWidth, int maxHeight, int displayWidth, int displayHeight, String language,
        TrackElement[] tracks, List<Long> chunkStartTimes, long lastChunkDuration) {
      this.baseUri = baseUri;
      this.chunkTemplate = chunkTemplate;
      this.type = type;
      this.timescale = timescale;
      this.name = name;
      this.maxWidth = maxWidth;
      this.maxHeight = maxHeight;
      this.language = language;
      this.tracks = tracks;
      this.chunkCount = chunkStartTimes.size();
      this.chunkStartTimes = chunkStartTimes;
      this.lastChunkDurationUs = scaleLargeTimestamp(lastChunkDuration, 1000000, timescale);
      this.chunkStartTimesUs = new long[chunkCount];
      for (int i = 0; i < chunkCount; i++) {
        chunkStartTimesUs[i] = scaleLargeTimestamp(chunkStartTimes.get(i), 1000000, timescale);
      }
    }

    /**
     * Returns the index of the last chunk starting at or before {@code timeUs}, or 0 when
     * {@code timeUs} lies before the first chunk.
     */
    public int getChunkIndex(long timeUs) {
      int low = 0;
      int high = chunkCount - 1;
      while (low <= high) {
        int mid = (low + high) >>> 1;
        if (chunkStartTimesUs[mid] <= timeUs) {
          low = mid + 1;
        } else {
          high = mid - 1;
        }
      }
      return Math.max(high, 0);
    }

    public long getStartTimeUs(int chunkIndex) {
      return chunkStartTimesUs[chunkIndex];
    }

    public long getChunkDurationUs(int chunkIndex) {
      return (chunkIndex == chunkCount - 1) ? lastChunkDurationUs
          : chunkStartTimesUs[chunkIndex + 1] - chunkStartTimesUs[chunkIndex];
    }

    public Uri buildRequestUri(int track, int chunkIndex) {
      String chunkUrl = chunkTemplate
          .replace(URL_PLACEHOLDER_BITRATE, Integer.toString(tracks[track].bitrate))
          .replace(URL_PLACEHOLDER_START_TIME, chunkStartTimes.get(chunkIndex).toString());
      return baseUri.buildUpon().appendEncodedPath(chunkUrl).build();
    }

  }

}
