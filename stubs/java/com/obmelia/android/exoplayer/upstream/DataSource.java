/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * a source of bytes.
 */
package com.obmelia.android.exoplayer.upstream;

import java.io.IOException;

public interface DataSource {

  /** Returns the number of bytes that can be read, or -1 when unknown. */
  long open(DataSpec dataSpec) throws IOException;

  void close() throws IOException;

  /** Returns the number of bytes read, or -1 at the end of the data. */
  int read(byte[] buffer, int offset, int readLength) throws IOException;

}
