/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the HLS sample source, an engine part shared by the video and audio renderers: prepared, it offers an H.264 and an AAC track with the media playlist's duration and reads no samples.
 */
package com.obmelia.android.exoplayer.hls;

import com.obmelia.android.exoplayer.MediaFormatHolder;
import com.obmelia.android.exoplayer.SampleHolder;
import com.obmelia.android.exoplayer.SampleSource;
import com.obmelia.android.exoplayer.TrackInfo;

import java.io.IOException;

public final class HlsSampleSource implements SampleSource {

  private final HlsChunkSource chunkSource;
  private TrackInfo[] trackInfos;

  public HlsSampleSource(HlsChunkSource chunkSource, boolean frameAccurateSeeking, int downstreamRendererCount) {
    this.chunkSource = chunkSource;
  }

  @Override
  public boolean prepare() throws IOException {
    if (trackInfos == null) {
      chunkSource.loadMediaPlaylist();
      // Fixed tracks; ExoPlayer's source finds its tracks by parsing the loaded segments.
      trackInfos = new TrackInfo[] {
          new TrackInfo("video/avc", chunkSource.getDurationUs()),
          new TrackInfo("audio/mp4a-latm", chunkSource.getDurationUs())
      };
    }
    return true;
  }

  @Override
  public int getTrackCount() {
    return trackInfos.length;
  }

  @Override
  public TrackInfo getTrackInfo(int track) {
    return trackInfos[track];
  }

  @Override
  public void enable(int track, long positionUs) {
  }

  @Override
  public void disable(int track) {
  }

  @Override
  public boolean continueBuffering(long positionUs) {
    return true;
  }

  @Override
  public int readData(int track, long positionUs, MediaFormatHolder formatHolder, SampleHolder sampleHolder,
      boolean onlyReadDiscontinuity) {
    return NOTHING_READ;
  }

  @Override
  public void seekToUs(long positionUs) {
  }

  @Override
  public void release() {
  }

}
