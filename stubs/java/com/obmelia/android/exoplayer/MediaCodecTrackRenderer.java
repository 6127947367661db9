/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the MediaCodec renderer base, with the SDK's local patch (MediaCodecFacade, setMediaCodecFacade). Decoding is hardware, so this stand-in reads no samples: it prepares and enables its sample source, keeps it buffering and follows the player's clock to the track's end.
 */
package com.obmelia.android.exoplayer;

import android.media.MediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {

  public interface EventListener {

    void onDecoderInitializationError(DecoderInitializationException e);

    void onCryptoError(MediaCodec.CryptoException e);

  }

  public static class DecoderInitializationException extends Exception {
  }

  /** Local patch: the renderer hands its codec to the facade, which queues input for it. */
  public interface MediaCodecFacade {

    void mediaCodecCreated(MediaCodec codec);

    ByteBuffer[] getInputBuffers();

    void queueSecureInputBuffer(int index, int offset, MediaCodec.CryptoInfo info, long presentationTimeUs,
        int flags);

    void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags);

  }

  private final SampleSource source;
  private MediaCodecFacade mediaCodecFacade;
  private int trackIndex;
  private long currentPositionUs;

  /* package */ MediaCodecTrackRenderer(SampleSource source) {
    this.source = source;
  }

  public void setMediaCodecFacade(MediaCodecFacade mediaCodecFacade) {
    this.mediaCodecFacade = mediaCodecFacade;
  }

  /* package */ abstract boolean handlesMimeType(String mimeType);

  @Override
  protected int doPrepare() throws ExoPlaybackException {
    try {
      if (!source.prepare()) {
        return STATE_UNPREPARED;
      }
    } catch (IOException e) {
      throw new ExoPlaybackException(e);
    }
    for (int i = 0; i < source.getTrackCount(); i++) {
      if (handlesMimeType(source.getTrackInfo(i).mimeType)) {
        trackIndex = i;
        return STATE_PREPARED;
      }
    }
    return STATE_IGNORE;
  }

  @Override
  protected void onEnabled(long positionUs, boolean joining) {
    source.enable(trackIndex, positionUs);
    currentPositionUs = positionUs;
  }

  @Override
  protected void doSomeWork(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
    try {
      source.continueBuffering(positionUs);
    } catch (IOException e) {
      throw new ExoPlaybackException(e);
    }
    currentPositionUs = positionUs;
  }

  @Override
  protected void seekTo(long positionUs) {
    source.seekToUs(positionUs);
    currentPositionUs = positionUs;
  }

  @Override
  protected void onDisabled() {
    source.disable(trackIndex);
  }

  @Override
  protected void onReleased() {
    source.release();
  }

  @Override
  protected boolean isEnded() {
    long durationUs = getDurationUs();
    return durationUs >= 0 && currentPositionUs >= durationUs;
  }

  @Override
  protected boolean isReady() {
    // Always ready here; ExoPlayer's renderer is ready only once it has a format and data to
    // output.
    return true;
  }

  @Override
  protected long getDurationUs() {
    return source.getTrackInfo(trackIndex).durationUs;
  }

  @Override
  protected long getCurrentPositionUs() {
    return currentPositionUs;
  }

  @Override
  protected long getBufferedPositionUs() {
    // Always reports the track as fully buffered; ExoPlayer's renderer returns the source's
    // buffered position.
    return END_OF_TRACK_US;
  }

}
