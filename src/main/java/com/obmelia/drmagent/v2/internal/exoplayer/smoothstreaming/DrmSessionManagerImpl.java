/*
 * Serves as the ExoPlayer DRM session manager for protected smooth streaming. open and close do
 * nothing, and the state is always reported as opened with keys. No secure decoder is requested
 * and no error is ever reported, so renderers never wait on key acquisition.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.smoothstreaming;

import android.media.MediaCrypto;
import android.media.MediaCryptoException;

import com.obmelia.android.exoplayer.drm.DrmSessionManager;

import java.util.Map;
import java.util.UUID;

/**
 * DRM session manager implementation for smooth streaming.
 */
/* package */final class DrmSessionManagerImpl implements DrmSessionManager
{
    final SmoothStreamingRendererBuilder builder;

    DrmSessionManagerImpl(SmoothStreamingRendererBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void open(Map<UUID, byte[]> drmInitData, String mimeType)
    {
        // not applicable
    }

    @Override
    public void close()
    {
        // not applicable
    }

    @Override
    public int getState()
    {
        return DrmSessionManager.STATE_OPENED_WITH_KEYS;
    }

    @Override
    public MediaCrypto getMediaCrypto()
    {
        // A new MediaCrypto is built for a fixed scheme UUID with zero-length init data on each
        // call; a MediaCryptoException is swallowed and null is returned.
        UUID drmSchemeUUID =
                UUID.fromString("9A04F079-9840-4286-AB92-E65BE0885F95");
        byte[] initData = new byte[0];

        try {
            return new MediaCrypto(drmSchemeUUID, initData);
        } catch (MediaCryptoException ignored) {
            return null;
        }

    }

    @Override
    public boolean requiresSecureDecoderComponent(String mimeType)
    {
        return false;
    }

    @Override
    public Exception getError()
    {
        return null;
    }

}
