/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the chunk sample source, an engine part. It offers its chunk source's one track, enables, keeps buffering (surfacing the chunk source's error) and disables it, and reads no samples: it reports nothing read until the track's duration is reached, then the end of stream.
 */
package com.obmelia.android.exoplayer.chunk;

import android.os.Handler;

import com.obmelia.android.exoplayer.LoadControl;
import com.obmelia.android.exoplayer.MediaFormatHolder;
import com.obmelia.android.exoplayer.SampleHolder;
import com.obmelia.android.exoplayer.SampleSource;
import com.obmelia.android.exoplayer.TrackInfo;

import java.io.IOException;
import java.util.Collections;

public final class ChunkSampleSource implements SampleSource {

  public interface EventListener {

    void onUpstreamError(int sourceId, IOException e);

  }

  private final ChunkSource chunkSource;
  private final Handler eventHandler;
  private final EventListener eventListener;
  private final int eventSourceId;

  public ChunkSampleSource(ChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution,
      boolean frameAccurateSeeking, Handler eventHandler, EventListener eventListener, int eventSourceId) {
    this.chunkSource = chunkSource;
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
    this.eventSourceId = eventSourceId;
  }

  @Override
  public boolean prepare() {
    return true;
  }

  @Override
  public int getTrackCount() {
    return 1;
  }

  @Override
  public TrackInfo getTrackInfo(int track) {
    return chunkSource.getTrackInfo();
  }

  @Override
  public void enable(int track, long positionUs) {
    chunkSource.enable();
  }

  @Override
  public void disable(int track) {
    chunkSource.disable(Collections.<MediaChunk>emptyList());
  }

  @Override
  public boolean continueBuffering(long positionUs) throws IOException {
    chunkSource.continueBuffering(positionUs);
    final IOException error = chunkSource.getError();
    if (error != null) {
      if (eventHandler != null && eventListener != null) {
        eventHandler.post(new Runnable() {
          @Override
          public void run() {
            eventListener.onUpstreamError(eventSourceId, error);
          }
        });
      }
      throw error;
    }
    return true;
  }

  @Override
  public int readData(int track, long positionUs, MediaFormatHolder formatHolder, SampleHolder sampleHolder,
      boolean onlyReadDiscontinuity) {
    long durationUs = chunkSource.getTrackInfo().durationUs;
    // Never reads a sample or format; ExoPlayer's source returns them from loaded chunks.
    return durationUs >= 0 && positionUs >= durationUs ? END_OF_STREAM : NOTHING_READ;
  }

  /**
   * Does nothing, while ExoPlayer's source restarts loading at the new position.
   */
  @Override
  public void seekToUs(long positionUs) {
  }

  @Override
  public void release() {
  }

}
