/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * an MP4 track encryption box ('tenc').
 */
package com.obmelia.android.exoplayer.parser.mp4;

public final class TrackEncryptionBox {

  public final boolean isEncrypted;
  public final int initializationVectorSize;
  public final byte[] keyId;

  public TrackEncryptionBox(boolean isEncrypted, int initializationVectorSize, byte[] keyId) {
    this.isEncrypted = isEncrypted;
    this.initializationVectorSize = initializationVectorSize;
    this.keyId = keyId;
  }

}
