/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the DRM session manager a renderer asks for its MediaCrypto.
 */
package com.obmelia.android.exoplayer.drm;

import android.media.MediaCrypto;

import java.util.Map;
import java.util.UUID;

public interface DrmSessionManager {

  int STATE_OPENED_WITH_KEYS = 4;

  void open(Map<UUID, byte[]> drmInitData, String mimeType);

  void close();

  int getState();

  MediaCrypto getMediaCrypto();

  boolean requiresSecureDecoderComponent(String mimeType);

  Exception getError();

}
