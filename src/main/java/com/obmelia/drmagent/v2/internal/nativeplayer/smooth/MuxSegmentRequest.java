/*
 * A mutable holder for the inputs of one mux step: whether it is audio-only, the video and audio
 * start timestamps, an index, and each track's decrypted chunks and private data. A single setter
 * fills every field at once.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.smooth;

import com.obmelia.drmagent.v2.internal.nativeplayer.DataChunk;

public class MuxSegmentRequest {
  private boolean _audioOnly;
  private long _audioStartTimestamp;
  private byte[] _audioPrivateData;
  private long _videoStartTimestamp;
  private int _index;
  private byte[] _videoPrivateData;
  /**
   * Typed Object[] but given DataChunk[] arrays, which Java array covariance allows.
   */
  private Object[] _decryptedAudioChunks;
  private Object[] _decryptedVideoChunks;

  /**
   * Stores the given array references as they are, so later changes by the caller are seen here.
   */
  public void setMuxSegmentRequest(final boolean audioOnly, final long videoStartTimestamp, final long audioStartTimestamp,
                                   final int index,
                                   final DataChunk[] decVideoChunks, final byte[] videoPrivateData,
                                   final DataChunk[] decAudioChunks, final byte[] audioPrivateData) {
    _audioOnly = audioOnly;
    _videoStartTimestamp = videoStartTimestamp;
    _audioStartTimestamp = audioStartTimestamp;
    _index = index;
    _decryptedAudioChunks = decAudioChunks;
    _videoPrivateData = videoPrivateData;
    _decryptedVideoChunks = decVideoChunks;
    _audioPrivateData = audioPrivateData;
  }
}
