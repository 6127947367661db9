/*
 * A cache entry holding one media response: status code, byte range, content type, total length,
 * optional headers and a body. On write, the header fields go out through writeHeader2, then the
 * body size and the body bytes. On read, readFields parses the header fields according to the
 * stored format version and leaves the body unread on the stream, so getData or getInputStream can
 * consume it later. shouldCloseStream returns false while such a body stream is pending. The body
 * can come from a byte array, from a ByteBuffer, or be copied straight from another stream by
 * writeStream.
 */
package com.obmelia.drmagent.v2.internal.cache;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.streams.StreamBufferUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class CachedMediaContent extends CacheItem {
    public int responseCode;
    public long from;
    public long to;
    public String contentType;
    public long totalBytes;
    public String responseHeaders;

    private int bodySize;
    private byte[] data;
    private ByteBuffer dataBuffer;
    private InputStream dataStream;

    public CachedMediaContent() {
        // New entries use format version 6, while readFields still branches for older versions.
        this(6);
    }

    protected CachedMediaContent(int version) {
        super(CacheItemType.CACHED_MEDIA_CONTENT, version);

        // cached content cannot be overwritten
        this.allowOverwrite = false;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CachedMediaContent)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        CachedMediaContent other = (CachedMediaContent) o;

        if (from != other.from) {
            return false;
        }
        if (responseCode != other.responseCode) {
            return false;
        }
        if (to != other.to) {
            return false;
        }
        if (totalBytes != other.totalBytes) {
            return false;
        }
        // Only the loaded array is compared, and bodySize is not, so two entries whose bodies are
        // still unread on their streams both have null data here.
        if (!Arrays.equals(data, other.data)) {
            return false;
        }
        if (responseHeaders != null ? !responseHeaders.equals(other.responseHeaders) : other.responseHeaders != null) {
            return false;
        }
        if (contentType != null ? !contentType.equals(other.contentType) : other.contentType != null) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (contentType != null ? contentType.hashCode() : 0);
        result = 31 * result + responseCode;
        result = 31 * result + (int) (from ^ (from >>> 32));
        result = 31 * result + (int) (to ^ (to >>> 32));
        result = 31 * result + (int) (totalBytes ^ (totalBytes >>> 32));
        result = 31 * result + (responseHeaders != null ? responseHeaders.hashCode() : 0);
        result = 31 * result + (data != null ? Arrays.hashCode(data) : 0);
        return result;
    }

    @Override
    public final String toString() {
        return "CachedMediaContent{" +
                "mFrom=" + from +
                ", mType='" + contentType + '\'' +
                ", mResponseCode=" + responseCode +
                ", mTo=" + to +
                ", mTotalBytes=" + totalBytes +
                ", mResponseHeaders='" + responseHeaders + '\'' +
                ", mResponseBodySize=" + bodySize +
                "} " + super.toString();
    }

    @Override
    protected final void readFields(DataInputStream in) throws IOException {
        int version = getVersion();
        // Versions below 5 stored the cache name and two more strings first; the two extra strings
        // are read and discarded only to move the stream to the next field.
        if (version < 5) {
            this.cacheName = in.readUTF();
            in.readUTF();
            in.readUTF();
        }

        this.responseCode = in.readInt();
        this.contentType = in.readUTF();
        this.totalBytes = in.readLong();
        this.from = in.readLong();
        this.to = in.readLong();

        // From version 2 on, a presence flag precedes the headers; version 1 always wrote the
        // string; version 0 has no headers, so responseHeaders stays null.
        if (version >= 2) {
            boolean hasResponseHeaders = in.readBoolean();
            if (hasResponseHeaders) {
                this.responseHeaders = in.readUTF();
            }
        }
        // we need to remain backwards compatible here!
        else if (version == 1) {
            this.responseHeaders = in.readUTF();
        }

        this.bodySize = in.readInt();

        // the body is read lazily from the remaining stream
        if (bodySize > 0) {
            this.dataStream = new BufferedInputStream(in) {
                @Override
                public final void close() throws IOException {
                    super.close();
                }
            };
        }
    }

    @Override
    protected final boolean shouldCloseStream() {
        // don't close the stream if there is still data to be read
        return dataStream == null;
    }

    @Override
    protected final void writeFields(DataOutputStream out) throws IOException {
        writeHeader2(out);

        // write data, if we have any
        out.writeInt(bodySize);
        // data wins over dataBuffer; if neither is set, only the size is written with no bytes
        // after it, so bodySize must match what is actually written or a reader will misread the
        // body.
        if (data != null) {
            out.write(data);
        } else if (dataBuffer != null) {
            try {
                StreamBufferUtils.writeBuffer(dataBuffer, bodySize, out);
            } catch (InterruptedException ie) {
                throw new IOException("Interrupted while storing data");
            }
        }
    }

    /**
     * This layout matches what readFields expects for version 2 and later; contentType must be
     * non-null because writeUTF rejects null.
     */
    private void writeHeader2(DataOutputStream out) throws IOException {
        out.writeInt(responseCode);
        out.writeUTF(contentType);
        out.writeLong(totalBytes);
        out.writeLong(from);
        out.writeLong(to);

        // response headers can be null
        boolean hasResponseHeaders = responseHeaders != null;
        out.writeBoolean(hasResponseHeaders);
        if (hasResponseHeaders) {
            out.writeUTF(responseHeaders);
        }
    }

    public final byte[] getData() {
        if (data == null) {
            // For bodySize 0 this makes an empty array and read stays 0 without a stream, so the
            // call succeeds.
            byte[] tmpData = new byte[bodySize];
            try {
                // an empty body has no stream to read
                int read = dataStream == null ? 0 : (int) StreamBufferUtils.readFully(dataStream, bodySize, tmpData);

                // A short read, for example 100 of 512 bytes, is thrown here and then caught
                // below, which also evicts the entry.
                if (read != bodySize) {
                    throw new DRMAgentException("Mismatch in expected vs actual data size for CachedMediaSegment, invalidating entry", DRMError.IO_ERROR);
                }

                // set the data
                data = tmpData;

                if (dataStream != null) {
                    dataStream.close();
                }
                dataStream = null;
            } catch (Exception e) {
                try {
                    if (dataStream != null) {
                        dataStream.close();
                    }
                    dataStream = null;
                } catch (IOException ioe) {
                    DRMUtilities.logErrorWithCause("CachedMediaContent", "Error while closing input stream: " + ioe.getMessage(), ioe);
                }

                // In case of an error, invalidate the entry by removing it from the cache.
                CacheManager.remove(cacheName);

                throw new DRMAgentException("Error occurred while loading cached data: " + e.getMessage(), DRMError.IO_ERROR, e);
            }
        }
        // Later calls return the same array without touching the stream.
        return data;
    }

    public final void setData(byte[] data) {
        this.data = data;
    }

    public final void setDataBuffer(ByteBuffer buffer) {
        this.dataBuffer = buffer;
    }

    public final int getBodySize() {
        return bodySize;
    }

    public final InputStream getInputStream() {
        // The stream and the loaded array exclude each other: once getData has run, the stream is
        // gone; reading the stream directly consumes the bytes that getData would later need.
        if (data != null) {
            throw new DRMAgentException("Input stream has already been retrieved", DRMError.INVALID_STATE);
        }

        return dataStream;
    }

    public final void setBodySize(int bodySize) {
        this.bodySize = bodySize;
    }

    /**
     * Writes a whole record while streaming the body rather than holding it in memory. It does not
     * use this object's data, dataBuffer or bodySize fields, and unlike writeFields it lets
     * InterruptedException through.
     */
    public final void writeStream(DataOutputStream out, InputStream in, int bodySize) throws IOException, InterruptedException {
        // write the base fields first
        writeBaseFields(out);

        // write the additional fields of this class
        writeHeader2(out);

        // write the body size, followed by the contents
        out.writeInt(bodySize);

        // now copy the contents
        StreamBufferUtils.copyStream(new BufferedInputStream(in), out, bodySize, 51200);
    }
}
