/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the description of a data region to read.
 */
package com.obmelia.android.exoplayer.upstream;

import android.net.Uri;

public final class DataSpec {

  public final Uri uri;
  public final long position;
  /** -1 when unbounded. */
  public final long length;
  public final String key;

  public DataSpec(Uri uri, long position, long length, String key) {
    this.uri = uri;
    this.position = position;
    this.length = length;
    this.key = key;
  }

  @Override
  public String toString() {
    return "DataSpec[" + uri + ", " + position + ", " + length + ", " + key + "]";
  }

}
