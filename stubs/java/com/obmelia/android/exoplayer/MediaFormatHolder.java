/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the holder a sample source writes a format into.
 */
package com.obmelia.android.exoplayer;

public final class MediaFormatHolder {

  public MediaFormat format;

}
