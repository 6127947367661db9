/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the fragmented MP4 extractor, an engine part: it holds the track whose fragments it would parse.
 */
package com.obmelia.android.exoplayer.parser.mp4;

import com.obmelia.android.exoplayer.parser.Extractor;

public final class FragmentedMp4Extractor implements Extractor {

  private Track track;

  /**
   * The flags are ignored, unlike ExoPlayer's extractor, which keeps them.
   */
  public FragmentedMp4Extractor(int workaroundFlags) {
  }

  public void setTrack(Track track) {
    this.track = track;
  }

}
