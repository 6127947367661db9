/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * an MP4 track description.
 */
package com.obmelia.android.exoplayer.parser.mp4;

import com.obmelia.android.exoplayer.MediaFormat;

public final class Track {

  public final int id;
  public final int type;
  public final long timescale;
  public final MediaFormat mediaFormat;
  public final TrackEncryptionBox[] sampleDescriptionEncryptionBoxes;

  public Track(int id, int type, long timescale, MediaFormat mediaFormat,
      TrackEncryptionBox[] sampleDescriptionEncryptionBoxes) {
    this.id = id;
    this.type = type;
    this.timescale = timescale;
    this.mediaFormat = mediaFormat;
    this.sampleDescriptionEncryptionBoxes = sampleDescriptionEncryptionBoxes;
  }

}
