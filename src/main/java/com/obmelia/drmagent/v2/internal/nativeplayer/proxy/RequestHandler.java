package com.obmelia.drmagent.v2.internal.nativeplayer.proxy;

import com.obmelia.drmagent.v2.internal.nativeplayer.URLMapper.MappedEntry;

import java.io.InputStream;

/**
 * Handles requests from the proxy. For a requested MappedEntry returns a ContentResponse
 * which either carries the data directly (when signaling that it is fully handled) or
 * supplies it via an InputStream.
 */
public interface RequestHandler
{
    /**
     * With handled true, data is used, or dataReference when data is null. With handled false,
     * only dataStream is used, and a null stream yields an empty holder.
     */
    public static final class ContentResponse
    {
        /**
         * Content data stream
         */
        public InputStream dataStream; // Direct stream passing

        /**
         * Content data
         */
        public byte[] data; // Array

        /**
         * Indicates whether the content has been fully handled
         */
        public boolean handled;

        /**
         * Content length
         */
        public int contentLength;

        /**
         * Original content length
         */
        public int originalContentLength;

        /**
         * Range length
         */
        public long rangeLength;

        /**
         * Playback time
         */
        public long playbackTime;

        /**
         * Target bandwidth
         */
        public int targetBandwidth;

        /**
         * Content type
         */
        public String contentType;

        /**
         * Whether the content wrapped by the data stream is encrypted or not
         */
        public boolean encrypted = true;

        /**
         * This flag and dataReference are passed to native code only when handled is true and data
         * is null.
         */
        public boolean releaseBuffer = true;

        public int dataReference;

        /**
         * Whether the content was served from the cache, or fetched from the remote server
         */
        public boolean fromCache;
        public boolean remote;

        /**
         * True for any nonzero length, including negative ones.
         */
        public boolean hasRangeLength()
        {
            return rangeLength != 0;
        }
    }

    ContentResponse getContentResponse(MappedEntry entry);
}
