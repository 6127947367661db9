/*
 * Copies bytes between ByteBuffers, input streams and output streams in bounded steps, through
 * byte arrays borrowed from the shared pool and returned in finally blocks. Both read methods
 * throw DRMAgentException when the target is smaller than the requested size or when fewer bytes
 * arrive than asked. writeBuffer and the read methods check the thread's interrupt flag between
 * steps and throw InterruptedException.
 */
package com.obmelia.drmagent.v2.internal.streams;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.pool.ObjectPool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Utility class to copy streams using a pooled data buffer.
 * 
 */
public final class StreamBufferUtils
{
    /**
     * Caps each step of writeBuffer and readIntoBuffer at 128 KiB, which also bounds the array
     * borrowed from the pool.
     */
    private static final int STREAMS_BUFFER_SIZE = 131072;

    /**
     * Writes size bytes from the buffer's current position, where a requestedSize of 0 means
     * buffer.limit(); size 300000 goes out as 131072, 131072 and 37856. If the buffer has fewer
     * bytes left, ByteBuffer.get throws BufferUnderflowException.
     */
    public static long writeBuffer(final ByteBuffer buffer,
                                   final int requestedSize,
                                   final OutputStream output) throws InterruptedException, IOException
    {
        final Integer bufferSize = STREAMS_BUFFER_SIZE;
        // The borrowed array is always 131072 bytes, however small size is.
        final byte[] bufferData = ObjectPool.getByteArrayPool().acquireWith(bufferSize);

        final int size;
        if(requestedSize == 0)
            size = buffer.limit();
        else
            size = requestedSize;

        long currentBufferSize = 0;
        long totalBufferSize = 0;

        try
        {
            // Each step takes at most size minus the total, so the total lands exactly on size; a
            // size of 0 writes nothing.
            while(totalBufferSize != size)
            {
                currentBufferSize = Math.min(bufferSize, size - totalBufferSize);

                buffer.get(bufferData, 0, (int) currentBufferSize);

                // The bytes were already taken from buffer, so on interruption its position has
                // moved past a chunk that was never written.
                if(Thread.currentThread().isInterrupted())
                    throw new InterruptedException("Interrupted after " + totalBufferSize + " byte(s)");

                output.write(bufferData, 0, (int) currentBufferSize);
                totalBufferSize += currentBufferSize;
            }

            output.flush();
        }
        catch(final IOException e)
        {
            DRMUtilities.logError(StreamBufferUtils.class.getSimpleName(),
                                  "Error copying streams: " + e.getMessage());
            // Rethrown after logging, while the finally block still flushes and returns the array
            // to the pool.
            throw e;
        }
        finally
        {
            output.flush();
            ObjectPool.getByteArrayPool().release(bufferData);
        }

        return totalBufferSize;
    }

    /**
     * Copies one stream to another.
     * 
     * @param input      source stream
     * @param output     destination stream
     * @param bytes      number of bytes to copy, 0 for all
     * @param bufferSize size of the copy buffer
     * 
     * @return number of copied bytes
     * 
     * @throws IOException
     */
    public static long copyStream(final InputStream input,
                                  final OutputStream output,
                                  final int bytes,
                                  final int bufferSize) throws IOException
    {
        // A positive limit below bufferSize shrinks the array, e.g. bytes 1000 with bufferSize
        // 4096 borrows 1000 bytes.
        int bufferDataSize = bufferSize;
        if(bytes > 0 && bytes < bufferSize)
            bufferDataSize = bytes;

        long totalBytes = 0;
        int read = 0;

        final byte[] bufferData = ObjectPool.getByteArrayPool().acquireWith(bufferDataSize);

        try
        {
            // With a positive limit each read asks for the lesser of the array size and what is
            // still missing, so bytes 10000 with a 4096-byte array reads 4096, 4096, then 1808;
            // with 0 it reads until the input returns -1.
            while((read = input.read(bufferData, 0, bytes > 0 ? (int) Math.min(bufferDataSize, bytes - totalBytes) : bufferDataSize)) != -1)
            {
                output.write(bufferData, 0, read);
                totalBytes += read;

                // Once a positive byte limit is reached the loop stops; each read is capped at
                // the bytes still missing, so no read copies past the limit.
                if(bytes > 0 && totalBytes >= bytes)
                    break;
            }
        }
        catch(final IOException e)
        {
            DRMUtilities.logError(StreamBufferUtils.class.getSimpleName(),
                                  "Error copying streams: " + e.getMessage());
            throw e;
        }
        finally
        {
            // Runs on success and on failure; output is flushed but never closed.
            output.flush();
            ObjectPool.getByteArrayPool().release(bufferData);
        }

        return totalBytes;
    }

    /**
     * Fills buffer from index 0 with exactly size bytes by repeated reads, because one
     * InputStream.read may return fewer bytes than asked; no pooled array is used.
     */
    public static long readFully(final InputStream input,
                                 final int size,
                                 final byte[] buffer) throws IOException, InterruptedException
    {
        // Only the array length is checked; a longer array is accepted and its bytes beyond size
        // stay untouched.
        if(buffer.length < size)
            throw new DRMAgentException("Specified buffer with size " + buffer.length + " is too small to fit " +
                                        size + " byte(s)", DRMError.INVALID_PARAMETER);

        long totalRead = 0;
        int read = 0;

        final int byteBufferSize = size;

        read = input.read(buffer, 0, byteBufferSize);
        totalRead += read;

        while(read != -1 && totalRead != size)
        {
            if(Thread.currentThread().isInterrupted())
                throw new InterruptedException("Interrupted after " + totalRead + " byte(s)");

            // Each later read continues at the current total and fills at most up to size.
            read = input.read(buffer, (int) totalRead, byteBufferSize - (int) totalRead);

            if(read != -1)
                totalRead += read;
        }

        // If the stream ends after 500 of 800 bytes, this throws IO_ERROR with "500 != 800".
        if(totalRead != size)
        {
            DRMUtilities.logError(StreamBufferUtils.class.getSimpleName(), "Mismatch in read data");
            throw new DRMAgentException("Mismatch in read data: " + totalRead + " != " + size, DRMError.IO_ERROR);
        }

        return totalRead;
    }

    /**
     * Reads size bytes into buffer at its current position through a pooled array; size 200000
     * with capacity 262144 reads at most 131072, then at most 68928.
     */
    public static long readIntoBuffer(final InputStream input,
                                      final int size,
                                      final ByteBuffer buffer) throws IOException, InterruptedException
    {
        final int bufferSize = buffer.capacity();

        if(bufferSize < size)
            throw new DRMAgentException("Specified buffer with size " + bufferSize + " is too small to fit " + size +
                                        " byte(s)", DRMError.INVALID_PARAMETER);

        long totalRead = 0;
        int read = 0;

        // Since capacity is at least size here, every read, capped at the remaining count and at
        // 131072, fits this array.
        final int byteBufferSize = bufferSize < STREAMS_BUFFER_SIZE ? bufferSize : STREAMS_BUFFER_SIZE;

        final byte[] byteBuffer =
                ObjectPool
                        .getByteArrayPool()
                        .acquireWith(byteBufferSize);

        try
        {
            read = input.read(byteBuffer, 0, Math.min(byteBufferSize, size));

            // The last read is stored before the loop condition is checked; the read after the
            // total reaches size asks for zero bytes, so nothing is dropped.
            while(read != -1 && totalRead != size)
            {
                totalRead += read;
                // put copies into buffer at its current position and advances that position.
                buffer.put(byteBuffer, 0, read);

                if(Thread.currentThread().isInterrupted())
                    throw new InterruptedException("Interrupted after " + totalRead + " byte(s)");

                // The next read is capped by size minus the total and never exceeds 131072
                // bytes.
                int hasToBeRead = (size - (int) totalRead);
                if(hasToBeRead >= STREAMS_BUFFER_SIZE)
                    hasToBeRead = STREAMS_BUFFER_SIZE;

                read = input.read(byteBuffer, 0, hasToBeRead);
            }
        }
        finally
        {
            // Returns the array even when a read, a put or the interrupt check throws.
            ObjectPool.getByteArrayPool().release(byteBuffer);
        }

        // A stream that ends early leaves the total below size and raises IO_ERROR after the array
        // is back in the pool.
        if(totalRead != size)
        {
            DRMUtilities.logError(StreamBufferUtils.class.getSimpleName(), "Mismatch in data");
            throw new DRMAgentException("Mismatch in read data: " + totalRead + " != " + size, DRMError.IO_ERROR);
        }

        return totalRead;
    }
}
