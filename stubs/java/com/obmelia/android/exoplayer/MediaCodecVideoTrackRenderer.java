/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the MediaCodec video renderer (an engine part; see MediaCodecTrackRenderer). It takes the output surface and reports the first frame drawn on it once playing.
 */
package com.obmelia.android.exoplayer;

import android.os.Handler;
import android.view.Surface;

public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

  public interface EventListener extends MediaCodecTrackRenderer.EventListener {

    void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);

    void onDrawnToSurface(Surface surface);

  }

  public interface FrameReleaseTimeHelper {
  }

  public static final int MSG_SET_SURFACE = 1;

  private final Handler eventHandler;
  private final EventListener eventListener;
  private Surface surface;
  private boolean drawnToSurface;

  public MediaCodecVideoTrackRenderer(SampleSource source, com.obmelia.android.exoplayer.drm.DrmSessionManager drmSessionManager,
      boolean playClearSamplesWithoutKeys, int videoScalingMode, long allowedJoiningTimeMs,
      FrameReleaseTimeHelper frameReleaseTimeHelper, Handler eventHandler, EventListener eventListener,
      int maxDroppedFrameCountToNotify) {
    // The DRM manager, scaling mode, joining time, release-time helper and dropped-frame count are
    // ignored here, unlike ExoPlayer, which uses them.
    super(source);
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
  }

  public MediaCodecVideoTrackRenderer(SampleSource source, int videoScalingMode, long allowedJoiningTimeMs,
      Handler eventHandler, EventListener eventListener, int maxDroppedFrameCountToNotify) {
    this(source, null, true, videoScalingMode, allowedJoiningTimeMs, null, eventHandler, eventListener,
        maxDroppedFrameCountToNotify);
  }

  @Override
  /* package */ boolean handlesMimeType(String mimeType) {
    return mimeType.startsWith("video/");
  }

  @Override
  protected void doSomeWork(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
    super.doSomeWork(positionUs, elapsedRealtimeUs);
    // The drawn-to-surface event fires on the first call while started with a surface, even though
    // no frame is decoded, unlike ExoPlayer, which reports it only once a decoded frame is
    // rendered.
    if (getState() == STATE_STARTED && surface != null && !drawnToSurface) {
      drawnToSurface = true;
      final Surface drawn = surface;
      if (eventHandler != null && eventListener != null) {
        eventHandler.post(new Runnable() {
          @Override
          public void run() {
            eventListener.onDrawnToSurface(drawn);
          }
        });
      }
    }
  }

  @Override
  public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    if (messageType == MSG_SET_SURFACE) {
      surface = (Surface) message;
      drawnToSurface = false;
    }
  }

}
