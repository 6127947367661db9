/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the MediaCodec audio renderer (an engine part; see MediaCodecTrackRenderer).
 */
package com.obmelia.android.exoplayer;

import android.os.Handler;

import com.obmelia.android.exoplayer.audio.AudioTrack;
import com.obmelia.android.exoplayer.drm.DrmSessionManager;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

  public interface EventListener extends MediaCodecTrackRenderer.EventListener {

    void onAudioTrackInitializationError(AudioTrack.InitializationException e);

  }

  public static final int MSG_SET_VOLUME = 1;

  public MediaCodecAudioTrackRenderer(SampleSource source) {
    this(source, null, true, null, null);
  }

  public MediaCodecAudioTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager,
      boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener) {
    // The DRM, handler and listener arguments are ignored; ExoPlayer's renderer uses them.
    super(source);
  }

  @Override
  /* package */ boolean handlesMimeType(String mimeType) {
    return mimeType.startsWith("audio/");
  }

}
