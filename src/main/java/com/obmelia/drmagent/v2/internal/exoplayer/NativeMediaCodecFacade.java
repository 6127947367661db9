/*
 * Adapts an Android MediaCodec for ExoPlayer's track renderer so that encrypted samples are queued
 * through native code. When the renderer reports a new codec, reflection reads its native context
 * into nativeCodecPtr, and getInputBuffers caches the codec's input buffers.
 * queueSecureInputBuffer then passes the pointer, the cached buffer at the given index, the
 * content handle, the handle from nativeResolveDaandContextHandle and an encryption box built from
 * the CryptoInfo to ExoplayerNativeBridge. Clear samples go to MediaCodec directly. The calls must
 * come in that order, since the secure path reads both the pointer and the cached array.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import android.media.MediaCodec;

import com.obmelia.android.exoplayer.MediaCodecTrackRenderer;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.pool.ObjectPool;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

/**
 * The media codec facade extracts the native pointer of the Android MediaCodec
 * instance and uses it to queue secure input buffers through the native bridge.
 */
public final class NativeMediaCodecFacade implements MediaCodecTrackRenderer.MediaCodecFacade
{
    private MediaCodec codec;

    private DRMContentImpl content;

    /**
     * Filled only by getInputBuffers and indexed by queueSecureInputBuffer; it stays null until
     * the renderer has fetched the buffers.
     */
    private ByteBuffer[] inputBuffers;

    /**
     * Held as a long, so a 64-bit pointer keeps its upper 32 bits.
     */
    private long nativeCodecPtr = 0;

    public NativeMediaCodecFacade(DRMContentImpl content)
    {
        this.content = content;
    }

    @Override
    public void mediaCodecCreated(MediaCodec codec)
    {
        try
        {
            this.codec = codec;
            // Extract the native pointer of the decoder.
            Field ncField = codec.getClass().getDeclaredField("mNativeContext");
            ncField.setAccessible(true);
            try
            {
                // Field.getInt throws IllegalArgumentException when the field is a long, because a
                // long cannot be narrowed to int; that exception is the signal to retry with
                // getLong. An int value is sign-extended when stored in the long.
                this.nativeCodecPtr = ncField.getInt(codec);
            }
            catch (IllegalArgumentException iae)
            {
                DRMUtilities.logError("InsideMediaCodecFacade", "Caught error while extracting media codex ptr, will attempt to use long method");
                this.nativeCodecPtr = ncField.getLong(codec);
            }
        }
        catch (Exception e)
        {
            // Reflection failures end here, such as NoSuchFieldException when the field is absent
            // or an access error from setAccessible. They are logged and then rethrown.
            DRMUtilities.logErrorWithCause("InsideMediaCodecFacade", "Error while setting up codec details: " + e.getMessage(), e);
            // Report the decoder as not supported.
            throw new DRMAgentException(e.getMessage(), DRMError.NOT_SUPPORTED, e);
        }
    }

    @Override
    public ByteBuffer[] getInputBuffers()
    {
        this.inputBuffers = codec.getInputBuffers();
        return this.inputBuffers;
    }

    @Override
    public void queueSecureInputBuffer(int index, int offset, MediaCodec.CryptoInfo info, long presentationTimeUs, int flags)
    {
        // Built before the try, so if buildEncryptionBox itself throws there is nothing to
        // release. Once it returns, the finally block hands the buffer back to the byte buffer
        // pool whether or not queueing succeeds.
        ByteBuffer shmBuf = ExoplayerNativeBridge.buildEncryptionBox(info);
        try
        {
            // The sample count and both handles are resolved on every call, not cached.
            // shmBuf.limit() below tells the native side how many bytes of the encryption box are
            // valid.
            int subSampleCount = ExoplayerNativeBridge.totalSampleSize(info);
            int contentHandle = ExoplayerNativeBridge.getNativeHandle(content);
            int daandHandle = DRMAgentNativeBridge.nativeResolveDaandContextHandle();
            // Queue the buffer through the native bridge using the codec ptr.
            ExoplayerNativeBridge.queueInputBuffer(this.nativeCodecPtr, this.inputBuffers[index], daandHandle, contentHandle, info.key, shmBuf,
                    shmBuf.limit(), index, offset, subSampleCount, presentationTimeUs, flags);
        }
        finally
        {
            ObjectPool.getByteBufferPool().release(shmBuf);
        }
    }

    @Override
    public void queueInputBuffer(int bufIdx, int offset, int size, long presentationTimeUs, int sampleFlags)
    {
        // Clear samples bypass the native bridge, the native pointer and the cached buffer array.
        this.codec.queueInputBuffer(bufIdx, offset, size, presentationTimeUs, sampleFlags);

    }
}
