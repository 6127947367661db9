/*
 * Fetches one HTTP media part into the cache and records its timing for quality-of-service
 * reporting. The part's head string is the cache key and its tail is the request URL; when the key
 * is already cached, nothing is fetched. Otherwise a GET is executed, limited to a byte range when
 * the part has one. A 200 or 206 body is streamed into a new cache entry, and a
 * DownloadedDataFragment carrying the timings is attached to the parent fragment. Other statuses
 * and failures become DRMAgentException codes, while interruption propagates as
 * InterruptedException.
 */
package com.obmelia.drmagent.v2.internal.download;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaContent;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo;
import com.obmelia.drmagent.v2.qos.QOSInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;

public final class HttpFragmentFetcher implements DownloadAndPlayHelper.FragmentCaller
{
    @Override
    public final void cacheFragment(CachedMediaInfo.Part part, QOSInfo.MediaFragment parent)
        throws InterruptedException
    {
        CachedMediaInfo.HttpPart cmi = (CachedMediaInfo.HttpPart) part;
        String safeUrl = cmi.head;
        String url = cmi.tail;

        // A cache hit returns without a request and adds no QOS data to the parent.
        if (CacheManager.contains(safeUrl)) {
            DRMUtilities.logDebug("HttpURLMeh", "Data already retrieved for %s", url);
        }

        else {
            DRMUtilities.logDebug("HttpURLMeh", "Retrieving data for cache reference: %s (%s)", cmi, safeUrl);

            // startTime is taken before the client is obtained, so the recorded durations include
            // request setup.
            long startTime = System.currentTimeMillis();
            HttpClient httpClient = DRMUtilities.getDefaultHttpClient();

            try {
                HttpGet httpGet = new HttpGet(url);
                HttpResponse response = null;
                InputStream inputStream = null;

                try {
                    // The last byte is rangeStart + rangeEnd - 1, so rangeEnd acts as a length:
                    // rangeStart 100 and rangeEnd 50 send bytes=100-149.
                    if (cmi.hasRange()) {
                        httpGet.addHeader(new BasicHeader("Range", "bytes=" + cmi.rangeStart + "-" +
                                                                   (cmi.rangeStart + (cmi.rangeEnd - 1))));
                    }

                    response = httpClient.execute(httpGet);

                    // Checked after execute returns, so an interrupt raised during the request
                    // stops the work before any data is stored. The finally block still releases
                    // the request.
                    if (Thread.currentThread().isInterrupted()) {
                        DRMUtilities.logDebug("HttpURLMeh",
                            "Have been interrupted while making HTTP request, will bail");
                        throw new InterruptedException("Interrupted after making HTTP request");
                    }

                    // Splits the timing in two: mDurationUntilData runs from start to response,
                    // and mDurationInIO covers reading and storing the body. For example, start
                    // 1000, response 1300 and end 1800 give 300 and 500, out of a total of 800.
                    long timeBeforeIO = System.currentTimeMillis();

                    int responseCode = response.getStatusLine().getStatusCode();
                    if (responseCode == HttpStatus.SC_OK || responseCode == HttpStatus.SC_PARTIAL_CONTENT) {
                        // get data from the connection
                        inputStream = response.getEntity().getContent();

                        // The content length, narrowed to int, sizes both the cache entry and the
                        // amount read from the stream.
                        int currentBytes = (int) response.getEntity().getContentLength();

                        CachedMediaContent cachedContent = CacheManager.createMediaContent(safeUrl, "GET", currentBytes, null);

                        CacheManager.storeStream(cachedContent, inputStream, currentBytes);

                        long endTime = System.currentTimeMillis();

                        // The fragment carries the parent's index, which ties it to that media
                        // fragment.
                        QOSInfo.DownloadedDataFragment dataFragment = new QOSInfo.DownloadedDataFragment(response.getEntity().getContentType()
                            .getValue(), currentBytes, endTime - startTime, HttpStatus.SC_OK,
                            parent.mIndex);
                        dataFragment.mDurationUntilData = timeBeforeIO - startTime;
                        dataFragment.mDurationInIO = endTime - timeBeforeIO;

                        dataFragment.mEndTime = endTime;
                        dataFragment.mStartTime = startTime;
                        dataFragment.setURL(new URL(url));

                        parent.addDownloadedDataFragment(dataFragment);
                    }

                    else {
                        // 404 maps to IO_HTTP_ERROR_NOT_FOUND; every other status that is not 200
                        // or 206 maps to IO_HTTP_ERROR.
                        if (responseCode == HttpStatus.SC_NOT_FOUND) {
                            DRMUtilities.logError("HttpURLMeh", "Target " + url + " not found");

                            throw new DRMAgentException("Failed to download data from ",
                                DRMError.IO_HTTP_ERROR_NOT_FOUND);
                        }

                        else {
                            DRMUtilities.logError("HttpURLMeh", "Error while retrieving " + url +
                                                                " : " + responseCode);

                            throw new DRMAgentException("Failed to download data from ",
                                DRMError.IO_HTTP_ERROR);
                        }
                    }
                } finally {
                    // Runs on every exit path, including the early interrupt, when response and
                    // stream may still be null.
                    DRMUtilities.releaseRequest(httpGet, response, inputStream);
                }
            }

            catch (InterruptedException ie) {
                // Interruption is rethrown untouched, so the calling thread sees it rather than a
                // DRMAgentException. A DRMAgentException from the status checks is logged and
                // rethrown.
                throw ie;
            }

            catch (DRMAgentException drme) {
                DRMUtilities.logError("HttpURLMeh", drme.getMessage());

                throw drme;
            }

            catch (IOException e) {
                // An IOException, including a malformed URL from new URL, maps to
                // IO_NETWORK_ERROR; anything else maps to IO_HTTP_ERROR. Both keep the cause.
                DRMUtilities.logError("HttpURLMeh", e.getMessage());

                throw new DRMAgentException("IO exception occurred while caching: " +
                                            e.getMessage(), DRMError.IO_NETWORK_ERROR, e);
            }

            catch (Exception e) {
                DRMUtilities.logError("HttpURLMeh", e.getMessage());

                throw new DRMAgentException("Error occurred while caching: " + e.getMessage(),
                    DRMError.IO_HTTP_ERROR, e);
            }
        }
    }
}
