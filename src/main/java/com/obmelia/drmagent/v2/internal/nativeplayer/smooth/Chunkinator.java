/*
 * Worker that pulls chunk indexes from a shared atomic counter and fills each chunk that has no
 * data yet. It takes the data from the CacheManager store or an in-memory SegmentCache where
 * possible, and otherwise downloads it by HTTP GET with retries, redirects and one extra try after
 * a 504. The bytes are then decrypted natively, or stored raw when the chunk does not use native
 * decryption. configure must run before call. Several workers can share the chunk list, counter,
 * byte total, barrier and SegmentCache. Failures are recorded in mFailed, mError and mErrorMessage
 * rather than thrown. Each run ends by waiting on the shared CyclicBarrier unless it is broken,
 * after which callers can read the status getters.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.smooth;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.HTTPConnectionHelper;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.bandwidth.BandwidthMonitor;
import com.obmelia.drmagent.v2.internal.bandwidth.BandwidthMonitorStatistics;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaContent;
import com.obmelia.drmagent.v2.internal.nativeplayer.DataChunk;
import com.obmelia.drmagent.v2.internal.pool.ObjectPool;
import com.obmelia.drmagent.v2.internal.streams.StreamBufferUtils;
import com.obmelia.drmagent.v2.qos.QOSInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * This class is responsible for the retrieval and decryption of video, audio or text chunks.
 */
public class Chunkinator implements Callable
{
    /**
     * Returns the worker itself, so a Future from an executor hands back this object and the
     * caller can inspect isFailed, getError and getStats once the barrier has been passed.
     */
    @Override
    public Object call() throws Exception
    {
        return downloadAll();
    }

    public enum StreamType
    {
        Video, Audio, Text;
    }

    /**
     * baseUrl only feeds cache-key construction. enableCache picks the CacheManager path over the
     * SegmentCache path. numRetries bounds the attempts per chunk, and a value of zero or less
     * skips the network request entirely.
     */
    public Chunkinator(URL baseUrl, boolean enableCache, int numRetries)
    {
        mBaseUrl = baseUrl;
        mCacheEnabled = enableCache;
        mNumRetries = numRetries;
    }

    /**
     * Resets the failure state and allocates a fresh statistics list sized to the chunk count, so
     * the same worker can be configured again for another round. chunkCache may be null, which
     * disables the in-memory path.
     */
    public final void configure(int streamIdx, CyclicBarrier barrier, List<Chunk> chunks, AtomicInteger nextChunkIndex, HttpClient httpClient, AtomicLong bytesDownloaded, SegmentCache chunkCache)
    {
        DRMUtilities.checkNotNull("httpClient", httpClient);

        mStreamIndex = streamIdx;
        mBarrier = barrier;
        mChunks = chunks;
        mNextChunkIndex = nextChunkIndex;
        mHTTPClient = httpClient;
        mBytesDownloaded = bytesDownloaded;
        mFailed = false;
        mErrorMessage = null;
        mError = null;
        mStats = new ArrayList<BandwidthMonitorStatistics>(chunks.size());
        mChunkCache = chunkCache;
    }

    public final boolean isFailed()
    {
        return mFailed;
    }

    public final String getErrorMessage()
    {
        return mErrorMessage;
    }

    public final DRMError getError()
    {
        return mError;
    }

    /**
     * Returns the live list, which gets one entry per successful network download; chunks served
     * from either cache add none.
     */
    public final List<BandwidthMonitorStatistics> getStats()
    {
        return mStats;
    }

    /**
     * Claims indexes until the counter passes the list size, so with several workers each index is
     * handled by exactly one of them. Every exit path, including an early return, passes through
     * the finally block and the barrier.
     */
    private Chunkinator downloadAll()
    {
        Chunk currentChunk = null;
        int chunkIndex = -1;
        String tid = String.valueOf(Thread.currentThread().getId());

        try
        {

            // getAndIncrement hands out distinct values, so two workers sharing mNextChunkIndex
            // never claim the same chunk.
            chunkIndex = mNextChunkIndex.getAndIncrement();
            currentChunk = null;

            while (chunkIndex < mChunks.size())
            {
                // An interrupt is turned into an InterruptedException so that the catch below
                // records the failure and cleans up the in-progress marker.
                if (Thread.currentThread().isInterrupted())
                {
                    throw new InterruptedException();
                }

                currentChunk = mChunks.get(chunkIndex);

                // Chunks that already hold data are skipped without a request.
                if (currentChunk.getData() == null)
                {
                    URL url = currentChunk.url;

                    if (DRMUtilities.connectionHelper != null)
                    {
                        // The rewritten URL is used only for the request; cache keys are still
                        // built from currentChunk.url, so every rewrite of one chunk shares a
                        // single key.
                        url = DRMUtilities.connectionHelper.rewriteURL(HTTPConnectionHelper.RequestType.MEDIA_SEGMENT, url);
                    }

                    if (!Thread.currentThread().isInterrupted())
                    {
                        // For a path such as "/v.ism/QualityLevels(1)/Fragments(video=0)", pos
                        // points just past ".ism/", so only the fragment part is logged. When
                        // ".ism" is absent, pos becomes 4.
                        int pos = url.getPath().lastIndexOf(".ism") + 5;

                        DRMUtilities.logDebug(TAG, tid + ":D/L " + currentChunk.type + " " + chunkIndex + " from " + url.getPath().substring(pos));
                        downloadChunk(currentChunk, url);
                    }

                    // Decryption errors set mFailed without throwing, so the flag is checked after
                    // each chunk and the loop stops at the first failure.
                    if (mFailed)
                    {
                        DRMUtilities.logWarning(TAG, "Error occurred, will bail");
                        return this;
                    }
                }

                chunkIndex = mNextChunkIndex.getAndIncrement();
            }

        }
        catch (InterruptedException ex)
        {
            DRMUtilities.logInfo(TAG, "Exiting as result of interruption");

            mFailed = true;
            mError = DRMError.UNEXPECTED_CONTENT_ERROR;
            mErrorMessage = "Interrupted";

            // The key is built exactly as in downloadChunk, so removing it frees the in-memory
            // in-progress marker that this worker may hold for the interrupted chunk.
            if (currentChunk != null && mChunkCache != null)
            {
                String urlKey = "GET: " + currentChunk.url.toString();
                String chunkKey = CacheManager.makeKeyWithRange(mBaseUrl.toString(), urlKey, null);
                mChunkCache.getInProgress().remove(chunkKey);
            }

        }
        catch (IOException ex)
        {
            DRMUtilities.logErrorWithCause(TAG, "Error while retrieving and decrypting chunks: " + ex.getMessage(), ex);
            mError = DRMError.IO_HTTP_ERROR;
            mErrorMessage = ex.getMessage();
            mFailed = true;
        }
        catch (DRMAgentException ex)
        {
            DRMUtilities.logErrorWithCause(TAG, "Error while retrieving and decrypting chunks: " + ex.getMessage(), ex);
            mError = ex.getDRMError();
            mErrorMessage = ex.getMessage();
            mFailed = true;
        }
        catch (Exception e)
        {
            DRMUtilities.logErrorWithCause(TAG, "Error while retrieving and decrypting chunks: " + e.getMessage(), e);
            mError = DRMError.UNEXPECTED_CONTENT_ERROR;
            mErrorMessage = e.getMessage();
            mFailed = true;
        }
        finally
        {
            // Leave the barrier no matter what
            if (!mBarrier.isBroken())
            {
                try
                {
                    // Blocks until every party has arrived. Skipping the call when the barrier is
                    // broken avoids an immediate BrokenBarrierException, and any other exception
                    // is dropped so that the result can still be returned.
                    mBarrier.await();
                }
                catch (Exception e)
                {
                    // Ignore, at least we tried
                }
            }

        }
        return this;
    }

    /**
     * Tries to find chunk with specified key in local cache.
     */
    private Chunk findCachedChunk(String chunkKey)
    {
        return mChunkCache.getChunk(chunkKey);
    }

    /**
     * This method is responsible for either loading the chunk from cache or downloading it from the network using the HTTP client
     * provided.
     * <p>
     * If the content was already in cache, its decryption will be attempted. If that fails, the chunk is downloaded.
     *
     * @throws InterruptedException
     *             If the download has been interrupted
     */
    private void downloadChunk(Chunk currentChunk, URL url) throws Exception
    {
        // Both caches use the same key: "GET: " plus the chunk's original URL, combined with the
        // base URL and no byte range.
        String urlKey = "GET: " + currentChunk.url.toString();

        String chunkKey = CacheManager.makeKeyWithRange(mBaseUrl.toString(), urlKey, null);

        // Keeps the text from the last slash onward, slash included, for example
        // "/Fragments(video=0)". It is used only in log messages.
        String urlLastPart = url.toString().substring(url.toString().lastIndexOf('/'));

        boolean inProgressMarked = false;

        if (mCacheEnabled)
        {
            // See if we have it in the cache already

            boolean foundInCache = CacheManager.contains(chunkKey);

            // Another thread holds this key in CacheManager, so the loop polls every 100 ms
            // instead of fetching the same chunk twice.
            if (!foundInCache && CacheManager.isDownloading(chunkKey))
            {
                int remWaitInterval = 100;
                int remainingIntervalsUntilTimeout = 100;

                while (true)
                {
                    Thread.sleep(remWaitInterval);
                    foundInCache = CacheManager.contains(chunkKey);

                    if (!foundInCache)
                    {
                        // The post-decrement allows 101 unsuccessful polls before giving up. The
                        // counter then ends at -1, and the log below reports 10000 - (-1 * 100) =
                        // 10100 ms.
                        if (remainingIntervalsUntilTimeout-- > 0)
                        {
                            continue;
                        }
                    }

                    // Concatenating "no" with "w" or "t" produces "now" or "not" depending on the
                    // outcome.
                    DRMUtilities.logInfo(TAG, "Chunk is no" + (foundInCache ? "w" : "t") + " cached after waiting for " + (10000 - (remainingIntervalsUntilTimeout * remWaitInterval)) + " ms");
                    break;
                }
            }

            if (foundInCache)
            {
                // loadFromCache returns false both when the item has vanished and when decryption
                // set mFailed; either way the code below falls through to the network path.
                if (loadFromCache(currentChunk, chunkKey))
                {
                    // Successful
                    return;
                }

                // inProgressMarked stays false on this branch, so the later download does not call
                // finishDownload for this key.
                DRMUtilities.logError(TAG, "Error occurred while decrypting chunk!");

                // Clear errors so that the fresh download decides the outcome
                mErrorMessage = null;
                mFailed = false;
                mError = null;
            }
            else
            {
                // startDownload reports whether this thread claimed the key. Even when it did not,
                // the download below still runs, but finishDownload is then skipped.
                inProgressMarked = CacheManager.startDownload(chunkKey);

                if (!inProgressMarked)
                {
                    DRMUtilities.logError(TAG, "Attempted to mark item for download but seems to already be in progress now ...");
                }
            }
        }
        else if (mChunkCache != null)
        {
            // The in-memory cache is consulted only when CacheManager caching is disabled. A hit
            // shares the same data object with the cached chunk.
            Chunk cached = findCachedChunk(chunkKey);

            if (cached != null && cached.getData() != null)
            {
                currentChunk.setData(cached.getData());
                return;
            }

            // A false result means another worker already marked the key, so this one polls every
            // 100 ms, up to 200 times (about 20 s), for that worker's result.
            if (!mChunkCache.markInProgress(chunkKey))
            {
                int numIterations = 200;
                int fetchTimeout = 200;

                // DEBUG: Wait for cache
                DRMUtilities.logDebug(TAG, "Waiting for chunk...");

                // The post-decrement counts sleeps: if the chunk appears on the third poll,
                // fetchTimeout is 197 and the log reports (200 - 197) * 100 = 300 ms.
                while (cached == null && fetchTimeout-- > 0)
                {
                    Thread.sleep(100);
                    cached = findCachedChunk(chunkKey);
                }

                if (cached != null)
                {
                    DRMUtilities.logDebug(TAG, "Chunk fetched after waiting for " + (numIterations - fetchTimeout) * 100 + " ms");

                    if (cached.getData() != null)
                    {
                        DRMUtilities.logDebug(TAG, "Setting data");
                        currentChunk.setData(cached.getData());
                        return;
                    }

                    DRMUtilities.logError(TAG, "No data available in retrieved chunk");
                    // Returns with the chunk's data still null and no failure flag set, so
                    // downloadAll moves on to its next index.
                    return;
                }

                // After the timeout the worker downloads the chunk itself through the request path
                // below.
                DRMUtilities.logWarning(TAG, "Timed out waiting on chunk: " + chunkKey);
            }

        }

        try
        {
            // Offline mode fails before any request is made; the finally block still clears both
            // in-progress markers.
            if (DRMUtilities.offlineMode)
            {
                DRMUtilities.logWarning(TAG, "In offline mode, will not download required data");
                throw new DRMAgentException("In offline mode, can not download data", DRMError.IO_HTTP_OFFLINE_MODE_ERROR);
            }

            int retryCount = 0;

            // Each failed attempt counts, except an interruption. With mNumRetries = 3, the third
            // failure is rethrown to downloadAll. The flags are reset between attempts because
            // requestChunk sets mFailed before throwing on bad statuses.
            while (retryCount < mNumRetries)
            {
                try
                {
                    requestChunk(currentChunk, url, chunkKey, urlLastPart, false);
                    break;
                }
                catch (InterruptedException interruptEx)
                {
                    // Interruptions are rethrown at once and never retried.
                    throw interruptEx;
                }
                catch (Exception e)
                {
                    DRMUtilities.logErrorWithCause(TAG, "Error occurred while making request: " + e.getMessage(), e);

                    ++retryCount;

                    if (retryCount >= mNumRetries)
                    {
                        DRMUtilities.logError(TAG, "Max retries reached (" + retryCount + "), will error out");
                        throw e;
                    }

                    DRMUtilities.logDebug(TAG, "Will retry the request (%d/%d tries)", retryCount, mNumRetries);

                    // Clear errors, we should be good .. hopefully .. if not then failed will be set again
                    mErrorMessage = null;
                    mFailed = false;
                    mError = null;
                }
            }
        }
        finally
        {
            // Runs on success, on failure and on early throws alike, so neither cache keeps
            // reporting this key as in progress after this worker stops handling it.
            if (mChunkCache != null)
            {
                mChunkCache.getInProgress().remove(chunkKey);
            }

            if (inProgressMarked)
            {
                CacheManager.finishDownload(chunkKey);
            }
        }
    }

    /**
     * Issues one GET and handles redirects and a 504 by recursing. On 200 or 206 it reads the
     * whole body into a pooled buffer, records statistics and QoS data, optionally stores the raw
     * bytes in CacheManager, decrypts, and publishes the chunk to the SegmentCache.
     */
    private void requestChunk(Chunk currentChunk, URL url, String chunkKey, String urlLastPart, boolean is504Retry) throws Exception
    {
        DRMUtilities.logDebug(TAG, "Making request for: %s (index %d)", urlLastPart, currentChunk.index);

        long reqStart = System.currentTimeMillis();

        final HttpGet get = new HttpGet(url.toString());

        if (DRMUtilities.connectionHelper != null)
        {
            DRMUtilities.connectionHelper.setupRequest(get, url);
        }

        DRMUtilities.addAkamaiPragma(get);

        // Exceptions from execute propagate to the retry loop in downloadChunk.
        final HttpResponse response = mHTTPClient.execute(get);

        long reqEnd = System.currentTimeMillis();

        try
        {
            long waitDuration = reqEnd - reqStart;

            // Measures the time until the response headers arrive; exceeding one second only logs
            // a warning.
            if (waitDuration > 1000)
            {
                DRMUtilities.logWarning(TAG, "Took more than 1 second to retrieve basic headers, not ideal conditions to work under: " + (waitDuration));
            }

            if (DRMUtilities.connectionHelper != null)
            {
                DRMUtilities.connectionHelper.processResponse(response, url);
            }

            // Handle response
            if (Thread.currentThread().isInterrupted())
            {
                throw new InterruptedException("Download has been interrupted, will bail");
            }

            final int status = response.getStatusLine().getStatusCode();

            DRMUtilities.logAkamaiHeaders(response);

            switch (status)
            {
            case HttpStatus.SC_MOVED_PERMANENTLY:
            case HttpStatus.SC_MOVED_TEMPORARILY:
            case HttpStatus.SC_SEE_OTHER:
            // A redirect requests the new URL directly, under the cache key of the chunk's own
            // URL; the last Location header wins.
            case HttpStatus.SC_TEMPORARY_REDIRECT:
            {
                // Redirect
                Header[] headers = response.getHeaders("Location");
                if (headers != null && headers.length != 0)
                {
                    // The redirect keeps the chunk key and resets the 504 flag.
                    String newURL = headers[headers.length - 1].getValue();
                    requestChunk(currentChunk, new URL(newURL), chunkKey, urlLastPart, false);
                    return;
                }

                throw new DRMAgentException("No location header found on 30x redirect");
            }
            case HttpStatus.SC_GATEWAY_TIMEOUT:
            {
                // The first 504 retries the same URL once with is504Retry set to true, and a
                // second 504 in a row fails the chunk with IO_HTTP_ERROR.
                if (is504Retry)
                {
                    DRMUtilities.logError(TAG, "Received another 504 error upon retry, will bail");
                    mError = DRMError.IO_HTTP_ERROR;
                    mFailed = true;
                    throw new IOException("Received another 504 error upon retry, will bail");
                }
                else
                {
                    requestChunk(currentChunk, url, chunkKey, urlLastPart, true);
                    return;
                }
            }
            case HttpStatus.SC_OK:
            case HttpStatus.SC_PARTIAL_CONTENT:
            {

                final HttpEntity entity = response.getEntity();

                final long contentLength = entity.getContentLength();

                // HttpEntity reports a negative length when it is unknown. The whole body goes
                // into one int-sized buffer, so both an unknown length and a length above
                // Integer.MAX_VALUE are rejected.
                if (contentLength < 0 || contentLength > Integer.MAX_VALUE)
                {
                    DRMUtilities.logError(TAG, "Unsupported content length received: " + contentLength);
                    throw new DRMAgentException("Unsupported content length (" + contentLength + ")", DRMError.IO_HTTP_READ_ERROR);
                }

                final int totalLength = (int) contentLength;

                // Read data in memory
                final InputStream inputStream = entity.getContent();

                final BandwidthMonitor bMon = new BandwidthMonitor(new BufferedInputStream(inputStream), currentChunk.url);

                // The pooled buffer is sized to exactly the expected body length.
                ByteBuffer data = (ByteBuffer) ObjectPool.getByteBufferPool().acquireWith(totalLength);

                // On failure the buffer always goes back to the pool, on success only when decrypted natively
                boolean completed = false;

                try
                {
                    try
                    {
                        // flip sets the limit to the bytes written and the position to 0, ready
                        // for the later readers.
                        final long totalBytesRead = StreamBufferUtils.readIntoBuffer(bMon, totalLength, data);
                        data.flip();

                        // Just double check data length
                        if (totalBytesRead != totalLength)
                        {
                            DRMUtilities.logError(TAG, "Read data length does not match total length expected (" + totalBytesRead + " != " + totalLength + ")");
                            throw new DRMAgentException("Not enough data read (expected " + totalLength + " but got " + totalBytesRead + ")", DRMError.IO_HTTP_READ_ERROR);
                        }
                    }
                    finally
                    {
                        // Release the request together with the monitored stream
                        DRMUtilities.releaseRequest(get, response, bMon);
                    }

                    long reqCompleted = System.currentTimeMillis();

                    // The shared byte total grows only after the body has been read completely and
                    // matched the expected length.
                    mBytesDownloaded.addAndGet(totalLength);

                    // The statistics are read after releaseRequest has been given the monitor; a
                    // null value fails the chunk with INVALID_STATE.
                    if (bMon.statistics == null)
                    {
                        throw new DRMAgentException("No statistics available, have you closed the stream?", DRMError.INVALID_STATE);
                    }

                    BandwidthMonitorStatistics stats = bMon.statistics;

                    mStats.add(stats);

                    if (DRMUtilities.qosManager.isQOSEnabled())
                    {
                        QOSInfo.DownloadedDataFragment downloaded = new QOSInfo.DownloadedDataFragment();
                        // The status is recorded as 200 even when the response was 206. The
                        // duration covers the span from request start to the end of reading.
                        downloaded.setDownloadedDataFragment(response.getEntity().getContentType().getValue(), bMon.statistics.byteCount, reqCompleted - reqStart, 200, currentChunk.index);
                        downloaded.setURL(url);
                        downloaded.mEndTime = reqCompleted;
                        downloaded.mStartTime = reqStart;
                        downloaded.mDurationUntilData = waitDuration;
                        downloaded.mDurationInIO = bMon.statistics.operationTime / 1000000;
                        currentChunk.fragment.addDownloadedDataFragment(downloaded);
                    }

                    if (mCacheEnabled)
                    {
                        // Cache it if needed

                        CachedMediaContent cacheItem = CacheManager.createMediaContentFromBuffer(chunkKey, "GET", 200, null, totalLength, data);

                        CacheManager.store(cacheItem);

                        // Storing may move the buffer position, so it is rewound before decryption
                        // reads from it.
                        data.position(0);
                    }

                    // Decrypt
                    if (Thread.currentThread().isInterrupted())
                    {
                        throw new InterruptedException("Have been interrupted, will bail");
                    }
                    decryptAndStore(currentChunk, data, totalLength);

                    if (mChunkCache != null)
                    {
                        // Publishing to the SegmentCache lets workers polling in downloadChunk
                        // pick up this chunk, and clearing the marker ends the in-progress state.
                        mChunkCache.putChunk(chunkKey, currentChunk);
                        mChunkCache.getInProgress().remove(chunkKey);
                    }

                    completed = true;
                }
                finally
                {
                    // A non-native chunk keeps this buffer as its data after success, so it is
                    // kept. Native decryption fills a separate DataChunk, so the source buffer
                    // goes back to the pool, as it does on any failure.
                    if (!completed || currentChunk.useNative)
                    {
                        ObjectPool.getByteBufferPool().release(data);
                    }
                }
                break;
            }
            // Any other status, such as 404, marks the worker failed and throws an IOException,
            // which the retry loop in downloadChunk catches.
            default:
                String errorString = "Received non-OK status " + status + " when calling " + url;
                DRMUtilities.logError(TAG, errorString);
                mError = DRMError.IO_HTTP_ERROR;
                mFailed = true;
                throw new IOException(errorString);
            }
        }
        finally
        {
            // Releases the request on every path, including redirects, the 504 retry and error
            // statuses.
            DRMUtilities.releaseRequest(get, response, null);
        }
    }

    /**
     * Copies the cached body into a pooled buffer and decrypts it. The result is true only when
     * the item exists and decryption left mFailed unset.
     */
    private boolean loadFromCache(Chunk outChunk, String cacheKey) throws InterruptedException, IOException
    {
        boolean returnValue = false;
        CachedMediaContent item = CacheManager.getMediaContent(cacheKey);
        if (item != null)
        {
            if (Thread.currentThread().isInterrupted())
            {
                throw new InterruptedException("Have been interrupted, will bail");
            }

            ByteBuffer buff = (ByteBuffer) ObjectPool.getByteBufferPool().acquireWith(item.getBodySize());

            try
            {
                // Copy contents to ByteBuffer
                StreamBufferUtils.readIntoBuffer(item.getInputStream(), item.getBodySize(), buff);
                buff.flip();
                decryptAndStore(outChunk, buff, item.getBodySize());
            }
            finally
            {
                // Only native chunks return the buffer to the pool; a non-native chunk keeps the
                // buffer as its data.
                if (outChunk.useNative)
                {
                    ObjectPool.getByteBufferPool().release(buff);
                }
            }

            returnValue = !mFailed;
        }
        else
        {
            DRMUtilities.logInfo(TAG, "Did not find chunk in cache: " + cacheKey);
        }
        return returnValue;
    }

    /**
     * Non-native chunks wrap the source buffer as-is. Native chunks go through
     * ingestDataChunkByteBuffer under the static lock, so only one native ingest runs at a time
     * across all workers. A nonzero result is mapped to a DRMError and recorded without throwing.
     */
    private void decryptAndStore(Chunk outChunk, ByteBuffer source, int sourceLength)
    {
        final DataChunk chunk = new DataChunk();
        final long start = System.currentTimeMillis();

        if (!outChunk.useNative)
        {
            chunk._data = source;
            chunk._dataSize = sourceLength;
            outChunk.setData(chunk);
            return;
        }

        final int ret;
        long end;
        lock.lock();
        try
        {
            // When secondaryEnabled is set, the native call is skipped and the result counts as
            // success, so the chunk receives a DataChunk with its fields as constructed.
            if (DRMUtilities.secondaryEnabled)
            {
                ret = 0;
            }
            else
            {
                // A stream index other than 0 is passed as useSecondary = true.
                ret = ingestDataChunkByteBuffer(mStreamIndex, mStreamIndex != 0, source, sourceLength, chunk);
            }
        }
        finally
        {
            lock.unlock();
            end = System.currentTimeMillis();
        }

        if (ret == 0)
        {
            DRMUtilities.logDebug(TAG, "%d byte(s) decrypted into %d byte(s) @ %d in %d millisecond(s)", sourceLength, chunk._dataSize, chunk._dataReference, (end - start));
            outChunk.setData(chunk);
        }
        else
        {
            DRMUtilities.logError(TAG, "Error occurred while decrypting chunk: " + ret + " last error: " + DRMAgentNativeBridge.getLastError());
            // The specific codes -6, -7, -51 and -22 map to dedicated DRMError values; any other
            // nonzero code becomes GENERAL_DRM_ERROR.
            switch (ret)
            {
            case -6:
                mError = DRMError.UNTRUSTED_TIME;
                break;
            case -7:
                mError = DRMError.NO_RIGHTS;
                break;
            case -51:
                mError = DRMError.STREAM_BLACKOUT;
                break;
            case -22:
                mError = DRMError.POLICY_CHECK_FAILURE;
                break;
            default:
                mError = DRMError.GENERAL_DRM_ERROR;
                break;
            }

            mFailed = true;
            mErrorMessage = "Error occurred while decrypting chunk: " + ret;
        }
    }

    /**
     * Decrypts the given data natively into outData; returns 0 on success.
     */
    private native int ingestDataChunkByteBuffer(int streamIndex, boolean useSecondary, ByteBuffer data, int dataLength, DataChunk outData);

    private static final String TAG = "SmoothChunkinator";

    /**
     * The lock is static, so it serializes native ingestion across every Chunkinator instance, not
     * just within one worker.
     */
    private static Lock lock = new ReentrantLock();

    private HttpClient mHTTPClient;
    /**
     * Written by downloadAll, downloadChunk, requestChunk and decryptAndStore, and cleared before
     * each retry or cache fallback.
     */
    private boolean mFailed = false;
    private String mErrorMessage;
    private DRMError mError;
    private List<Chunk> mChunks;
    /**
     * Shared between the workers that process one chunk list; each call to getAndIncrement claims
     * the next index.
     */
    private AtomicInteger mNextChunkIndex;
    private int mStreamIndex;
    private CyclicBarrier mBarrier;
    private AtomicLong mBytesDownloaded;
    private List<BandwidthMonitorStatistics> mStats;
    private URL mBaseUrl;
    private boolean mCacheEnabled;
    /**
     * May be null, in which case only CacheManager or the network supplies chunk data.
     */
    private SegmentCache mChunkCache;
    private int mNumRetries;
}
