/*
 * Turns a MediaCodec.CryptoInfo into the byte box the native decryption code reads, and declares
 * the native call that queues input buffers. buildEncryptionBox writes the size, box type, a
 * 16-byte extended type, flags, a constant 1, an 8-byte IV and an optional sub-sample table into a
 * ByteBuffer taken from ObjectPool. It then patches the size field. totalSampleSize and
 * getNativeHandle supply the sample size and the handle of the protected content for the native
 * side.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import android.media.MediaCodec;

import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMHeaderInfo;
import com.obmelia.drmagent.v2.internal.pool.ObjectPool;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A class used to bridge Exoplayer and the native code
 * Its main job is to translate from the exoplayer format to expected native format for decryption
 *
 */
public class ExoplayerNativeBridge {

    private static final byte[] EXTENDED_TYPE;
    public static byte[] UUID_BOX_TYPE = {0x75, 0x75, 0x69, 0x64};
    static
    {
        EXTENDED_TYPE = new byte[]{-94,57,79,82,90,-101,79,20,-94,68,108,66,124,100,-115,-12};
    }

    /**
     * Builds a uuid box holding the IV and, if present, the sub-sample layout of the given crypto info
     */
    public static ByteBuffer buildEncryptionBox(MediaCodec.CryptoInfo cryptoInfo)
    {
        // The sub-sample table is written only when there are sub-samples and the first one has
        // clear bytes; otherwise the box carries the IV alone.
        boolean z = cryptoInfo.numSubSamples > 0 && cryptoInfo.numBytesOfClearData[0] > 0;
        // The fixed part needs 4+4+16+4+4+8 = 40 bytes, plus 2 for the count, within the base of
        // 50. Each entry takes 6 bytes (a short and an int), so three clear-data entries request
        // 68.
        ByteBuffer byteBuffer = (ByteBuffer) ObjectPool.getByteBufferPool().acquireWith((Integer) ((z && cryptoInfo.numBytesOfClearData != null ? cryptoInfo.numBytesOfClearData.length * 6 : 0) + 50));
        // Placeholder for the box size, filled in once the final position is known.
        byteBuffer.putInt(0);
        byteBuffer.put(UUID_BOX_TYPE);
        byteBuffer.put(EXTENDED_TYPE);
        // The flags field is 2 when a sub-sample table follows and 0 otherwise.
        byteBuffer.putInt((z ? 2 : 0) + 0);
        byteBuffer.putInt(1);
        // Only the first 8 bytes of the IV are copied.
        byteBuffer.put(cryptoInfo.iv, 0, 8);
        if(z)
        {
            byteBuffer.putShort((short)cryptoInfo.numSubSamples);
            for(int i = 0; i < cryptoInfo.numSubSamples; ++i)
            {
                byteBuffer.putShort((short)cryptoInfo.numBytesOfClearData[i]);
                byteBuffer.putInt(cryptoInfo.numBytesOfEncryptedData[i]);
            }
        }
        // The write position is the box length. With no table it is 40; with two sub-samples it is
        // 40+2+12 = 54. It is stored at offset 0, and the buffer is rewound and limited to exactly
        // that length.
        int position = byteBuffer.position();
        byteBuffer.putInt(0, position);
        ((Buffer) byteBuffer).rewind();
        ((Buffer) byteBuffer).limit(position);
        return byteBuffer;
    }
    public static int totalSampleSize(MediaCodec.CryptoInfo cryptoInfo)
    {
        int totalSize = 0;
        for(int i = 0; i < cryptoInfo.numSubSamples; ++i)
        {
            // For sub-samples of (10 clear, 90 encrypted) and (5 clear, 0 encrypted), the total is
            // 105.
            totalSize += cryptoInfo.numBytesOfClearData[i] + cryptoInfo.numBytesOfEncryptedData[i];
        }
        return totalSize;
    }

    public static int getNativeHandle(DRMContentImpl drmContentImpl)
    {
        // Takes the handle from the first header info only; unprotected content yields 0.
        return (drmContentImpl.isProtected()) ? drmContentImpl.getHeaderInfos().get(0).getNativeHandlePointer() : 0;
    }

    public static native void queueInputBuffer(
            long nativePtr,
            ByteBuffer buffer,
            int offset,
            int size,
            byte[] id,
            ByteBuffer byteBuffer,
            int streamIndex,
            int estimatedBitrate,
            int maxframerate,
            int adaptive,
            long timeUs,
            int flags
    );
}
