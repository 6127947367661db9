/*
 * Holds an integer reference to natively allocated data with its byte size and an optional
 * ByteBuffer; if the object is garbage collected while the reference is still non-zero, finalize
 * logs an error and frees the data through Chunk.free.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer;

import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.Chunk;

import java.nio.ByteBuffer;

/**
 * "Holder" object for native data reference.
 */
public class DataChunk
{
    /**
     * Zero means nothing is held; finalize frees any non-zero value, so code that frees the data
     * itself should reset this to zero.
     */
    public int _dataReference       = 0;
    public int _dataSize            = 0;
    public ByteBuffer _data = null;

    @Override
    protected void finalize() throws Throwable
    {
        if(_dataReference != 0)
        {
            DRMUtilities.logError(
                    DataChunk.class.getSimpleName(),
                    "Being finalized but still have a fresh data reference of size " + _dataSize + " bytes");

            Chunk.free(_dataReference);
            _dataReference = 0;
        }

        super.finalize();
    }

    @Override
    public String toString()
    {
        return "DataChunk{" +
               "_dataReference=" + _dataReference +
               ", _dataSize=" + _dataSize +
               "}";
    }
}
