/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the default bandwidth meter: it times each transfer and keeps a weighted average of the bit rates measured.
 */
package com.obmelia.android.exoplayer.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {

  private int streamCount;
  private long sampleStartNs;
  private long sampleBytes;
  private long totalBytes;
  private double weightedBitrateSum;
  private long bitrateEstimate = NO_ESTIMATE;

  @Override
  public synchronized long getBitrateEstimate() {
    return bitrateEstimate;
  }

  @Override
  public synchronized void onTransferStart() {
    if (streamCount++ == 0) {
      sampleStartNs = System.nanoTime();
    }
  }

  @Override
  public synchronized void onBytesTransferred(int bytes) {
    sampleBytes += bytes;
  }

  /** Each sample's bit rate is weighted by its byte count. */
  @Override
  public synchronized void onTransferEnd() {
    long elapsedNs = System.nanoTime() - sampleStartNs;
    if (elapsedNs > 0 && sampleBytes > 0) {
      double bitsPerSecond = sampleBytes * 8e9 / elapsedNs;
      weightedBitrateSum += bitsPerSecond * sampleBytes;
      totalBytes += sampleBytes;
      // Byte-weighted mean of every sample, where ExoPlayer takes a sliding weighted median.
      bitrateEstimate = (long) (weightedBitrateSum / totalBytes);
    }
    if (--streamCount > 0) {
      sampleStartNs = System.nanoTime();
    }
    sampleBytes = 0;
  }

}
