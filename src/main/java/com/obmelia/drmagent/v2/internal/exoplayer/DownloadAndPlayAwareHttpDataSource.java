/*
 * Serves media requests either from cached downloaded content or over HTTP through the parent data
 * source. open() builds a cache key from the content's original URI and the request URI. On a hit
 * it opens the cached body and skips to the requested position; on a miss it fails in offline
 * mode, or else delegates to the parent. read() and close() pick their path by whether
 * offlineStream is set, so open() must come first, and close() clears the stream for the next
 * open. Errors on the network path are rethrown as DRMAgentException with a DRMError code.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import com.obmelia.android.exoplayer.upstream.DataSpec;
import com.obmelia.android.exoplayer.upstream.HttpDataSource;
import com.obmelia.android.exoplayer.upstream.TransferListener;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaContent;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** An HTTP data source that serves data from the cache when it is available there. */
public final class DownloadAndPlayAwareHttpDataSource extends HttpDataSource {

    private DataSpec dataSpec;
    /**
     * Non-null only while the current open is served from the cache; read() and close() branch on
     * it.
     */
    private InputStream offlineStream;
    private String contentUri;
    private DRMContentImpl contentImpl;

    /**
     * @param _contentImpl The content being played.
     * @param userAgent The User-Agent string that should be used.
     * @param listener An optional listener.
     * @param connectTimeoutMillis The connection timeout that should be used when requesting remote
     *     data, in milliseconds.
     * @param readTimeoutMillis The read timeout that should be used when requesting remote data, in
     *     milliseconds.
     */
    public DownloadAndPlayAwareHttpDataSource(DRMContentImpl _contentImpl, String userAgent, TransferListener listener, int connectTimeoutMillis, int readTimeoutMillis) {
        super(userAgent, null, listener, connectTimeoutMillis, readTimeoutMillis);
        contentImpl = _contentImpl;
        // Computed once from the content; it forms the first part of every cache key built in
        // open().
        contentUri = contentImpl.getOriginalContentURI().toString();
    }

    @Override
    public final long open(final DataSpec dataSpec)
            throws HttpDataSourceException {
        this.dataSpec = dataSpec;

        // The key depends only on the two URIs, not on dataSpec.position, so every position maps
        // to the same cached body, which is then skipped into.
        final String key = CacheManager.makeKeyWithRange(contentUri,
                "GET: " + dataSpec.uri.toString(), null);
        if (CacheManager.contains(key)) {
            CachedMediaContent content = CacheManager.getMediaContent(key);
            offlineStream = content.getInputStream();
            long toSkip = dataSpec.position;
            try {
                // InputStream.skip may skip fewer bytes than asked, or none, so this loops until
                // the position is reached. For position 1000, skips of 600 and then 400 end the
                // loop.
                while (toSkip > 0) {
                    long skipped = offlineStream.skip(toSkip);
                    if (skipped <= 0) {
                        // When skip makes no progress, one byte is read to advance. A result of -1
                        // means the body is shorter than the requested position, and the
                        // EOFException is wrapped below.
                        if (offlineStream.read() == -1) {
                            throw new EOFException();
                        }
                        skipped = 1;
                    }
                    toSkip -= skipped;
                }
            } catch (final IOException e) {
                throw new HttpDataSourceException(e, dataSpec);
            }
            // The returned length is the rest of the body from the position. For a body size of
            // 5000 and position 1000, it returns 4000.
            return content.getBodySize() - dataSpec.position;
        } else {
            // In offline mode a cache miss fails at once instead of reaching the network.
            if (DRMUtilities.offlineMode) {

                DRMUtilities
                        .logWarning("DownloadAndPlayAwareHttpDataSource",
                                "In offline mode, will not download required data", new Object[0]);

                throw new DRMAgentException("In offline mode, can not download data",
                        DRMError.IO_HTTP_OFFLINE_MODE_ERROR);

            } else {
                try {
                    return super.open(dataSpec);
                } catch (Exception ex) {
                    throw new DRMAgentException("Exception occurred while opening: " + ex.getMessage(),
                            DRMError.IO_HTTP_ERROR, ex.getCause());
                }
            }
        }
    }

    @Override
    public final int read(byte[] buffer, int offset, int readLength)
            throws HttpDataSourceException {
        if (offlineStream != null) {

            try {
                // Returns the stream's own result, including -1 at end of the cached body.
                return offlineStream.read(buffer, offset, readLength);
            } catch (final IOException e) {
                throw new HttpDataSourceException(e, dataSpec);
            }

        } else {
            try {
                return super.read(buffer, offset, readLength);
            } catch (Exception ex) {
                throw new DRMAgentException("Exception occurred while opening: " + ex.getMessage(),
                        DRMError.IO_HTTP_READ_ERROR, ex.getCause());
            }
        }
    }

    @Override
    public final void close()
            throws HttpDataSourceException {
        if (offlineStream != null) {

            try {
                offlineStream.close();
            } catch (final IOException e) {
                throw new DRMAgentException("Exception occurred while closing: " + e.getMessage(),
                        DRMError.IO_HTTP_READ_ERROR, e);
            } finally {
                // Cleared in finally even when close fails, so a later read() or close() does not
                // reuse a closed cached stream.
                offlineStream = null;
            }
        } else {
            super.close();
        }
    }
}
