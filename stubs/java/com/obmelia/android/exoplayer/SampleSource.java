/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * a source of media samples read by the track renderers.
 */
package com.obmelia.android.exoplayer;

import java.io.IOException;

public interface SampleSource {

  int END_OF_STREAM = -1;
  int NOTHING_READ = -2;
  int SAMPLE_READ = -3;

  boolean prepare() throws IOException;

  int getTrackCount();

  TrackInfo getTrackInfo(int track);

  void enable(int track, long positionUs);

  void disable(int track);

  boolean continueBuffering(long positionUs) throws IOException;

  int readData(int track, long positionUs, MediaFormatHolder formatHolder, SampleHolder sampleHolder,
      boolean onlyReadDiscontinuity) throws IOException;

  void seekToUs(long positionUs);

  void release();

}
