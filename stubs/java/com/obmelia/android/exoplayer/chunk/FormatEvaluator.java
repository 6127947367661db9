/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * format selection for chunk sources: a fixed evaluator and a bandwidth-adaptive one.
 */
package com.obmelia.android.exoplayer.chunk;

import com.obmelia.android.exoplayer.upstream.BandwidthMeter;

import java.util.List;

public interface FormatEvaluator {

  /**
   * @param formats the formats to choose from, in decreasing bandwidth order.
   */
  void evaluate(List<? extends MediaChunk> queue, long playbackPositionUs, Format[] formats,
      Evaluation evaluation);

  final class Evaluation {

    public int queueSize;
    public Format format;

  }

  /** Always selects the first format. */
  final class FixedEvaluator implements FormatEvaluator {

    @Override
    public void evaluate(List<? extends MediaChunk> queue, long playbackPositionUs, Format[] formats,
        Evaluation evaluation) {
      evaluation.format = formats[0];
    }

  }

  /**
   * Selects the highest format that fits into 75% of the measured bandwidth (800 kbit/s before a
   * measurement exists). It switches up only with at least 10 s buffered and down only with less
   * than 25 s buffered.
   */
  final class AdaptiveEvaluator implements FormatEvaluator {

    private static final int MAX_INITIAL_BITRATE = 800000;
    private static final long MIN_DURATION_FOR_QUALITY_INCREASE_US = 10000000;
    private static final long MAX_DURATION_FOR_QUALITY_DECREASE_US = 25000000;
    private static final float BANDWIDTH_FRACTION = 0.75f;

    private final BandwidthMeter bandwidthMeter;

    public AdaptiveEvaluator(BandwidthMeter bandwidthMeter) {
      this.bandwidthMeter = bandwidthMeter;
    }

    @Override
    public void evaluate(List<? extends MediaChunk> queue, long playbackPositionUs, Format[] formats,
        Evaluation evaluation) {
      long bufferedDurationUs = queue.isEmpty() ? 0 : queue.get(queue.size() - 1).endTimeUs - playbackPositionUs;
      Format current = evaluation.format;
      Format ideal = determineIdealFormat(formats, bandwidthMeter.getBitrateEstimate());
      if (current != null && ideal.bitrate > current.bitrate
          && bufferedDurationUs < MIN_DURATION_FOR_QUALITY_INCREASE_US) {
        ideal = current;
      } else if (current != null && ideal.bitrate < current.bitrate
          && bufferedDurationUs >= MAX_DURATION_FOR_QUALITY_DECREASE_US) {
        ideal = current;
      }
      // queueSize is left as it was; ExoPlayer's evaluator may lower it to drop queued chunks
      // after a switch.
      evaluation.format = ideal;
    }

    private static Format determineIdealFormat(Format[] formats, long bitrateEstimate) {
      long effectiveBitrate = bitrateEstimate == BandwidthMeter.NO_ESTIMATE ? MAX_INITIAL_BITRATE
          : (long) (bitrateEstimate * BANDWIDTH_FRACTION);
      for (Format format : formats) {
        if (format.bitrate <= effectiveBitrate) {
          return format;
        }
      }
      return formats[formats.length - 1];
    }

  }

}
