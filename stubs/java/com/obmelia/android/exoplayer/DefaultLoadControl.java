/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the default load control, an engine part: it holds the buffer pool the sample sources would share.
 */
package com.obmelia.android.exoplayer;

import com.obmelia.android.exoplayer.upstream.BufferPool;

public final class DefaultLoadControl implements LoadControl {

  private final BufferPool allocator;

  public DefaultLoadControl(BufferPool allocator) {
    this.allocator = allocator;
  }

}
