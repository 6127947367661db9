package com.obmelia.drmagent.v2.internal.nativeplayer.dash;

/**
 * A loadable chunk for MPEG-DASH.
 */
public class Chunk implements ChunkLoader.Loadable {
  /**
   * Segment number written to the media playlist as the media sequence when the source is live.
   */
  public int _sequence;
  public RangedUrl _location;
  public byte[] _data;
  private boolean _inProgress = false;

  /**
   * Instantiates a loadable chunk with the specified location.
   *
   * @param location location of the chunk.
   */
  public Chunk(RangedUrl location) {
    _location = location;
  }

  @Override
  public RangedUrl getLoadUrl() {
    return _location;
  }

  @Override
  public synchronized boolean startLoading() throws InterruptedException {
    while (_inProgress) {
      wait(); // wait for the load in progress
    }

    // True means the caller must download; a chunk already holding data is not fetched again.
    _inProgress = (_data == null);
    return _inProgress;
  }

  @Override
  public synchronized void storeData(byte[] data) {
    // Null marks a failed load, so startLoading will ask the next caller to try again.
    _data = data;
    _inProgress = false;

    notifyAll();
  }

  public synchronized boolean isCached() {
    return (_data != null) || _inProgress;
  }
}
