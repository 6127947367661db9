/*
 * Runs a local HTTP proxy backed by native code and answers its requests in Java. start copies the
 * settings into a NativeProxyConfiguration, launches the native server with this object as
 * response handler and keeps the port and handle read back from that configuration; resolveUrl
 * builds loopback URLs on that port. handle normalizes each target, looks it up in URLMapper, asks
 * the RequestHandler for content and converts it into a ResponseHolder, reporting failures through
 * the native error callback. shutdown uses the shared lock and handlerThread to interrupt the
 * thread serving a request.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.proxy;

import android.os.Build;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.FeaturesData;
import com.obmelia.drmagent.v2.internal.NativeErrorCode;
import com.obmelia.drmagent.v2.internal.nativeplayer.URLMapper;
import com.obmelia.drmagent.v2.internal.nativeplayer.URLMapper.MappedEntry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ProxyClass implements NativeResponseHandler
{
    /**
     * 0 until start succeeds; start passes it to the native side and then replaces it with the
     * port read back from the configuration.
     */
    private int port = 0;
    /**
     * Nonzero only while the native server runs; stop uses 0 to tell it has already been stopped.
     */
    private int handle;
    /**
     * TLS is used from API level 12 upward; the same flag picks the scheme in resolveUrl.
     */
    private boolean useSSL = Build.VERSION.SDK_INT >= 12;
    private boolean localhostOnly = true;
    private int bufferSize;
    private int decryptBufferSizeMultiplier;
    private URL serverUrl;
    private URL baseUrl;
    private FeaturesData features = new FeaturesData();
    private RequestHandler requestHandler;
    private final UUID uuid;

    /**
     * When set, every handled response reports a target bandwidth of 0 instead of the request
     * handler's value.
     */
    private boolean suppressBandwidth = false;

    // Needed for interruption
    public WeakReference<Thread> handlerThread;
    /**
     * Guards handlerThread and is separate from the object monitor: handle holds the monitor for
     * the whole request, while shutdown, which is not synchronized, takes only this lock, so it
     * can still reach and interrupt the serving thread.
     */
    public Lock lock = new ReentrantLock();

    /**
     * Set while HTTPD is shutting down
     */
    private boolean shuttingDown;

    public ProxyClass(URL url, UUID uuid, int bufferSize, int decryptBufferSizeMultiplier)
    {
        serverUrl = url;
        this.uuid = uuid;
        this.bufferSize = bufferSize;
        this.decryptBufferSizeMultiplier = decryptBufferSizeMultiplier;
    }

    /**
     * Acts once until the next successful start resets shuttingDown; later calls only log. Once
     * the flag is set, handle returns null for new requests and skips the error callback for DRM
     * exceptions.
     */
    public final void shutdown()
    {
        lock.lock();
        
        try
        {
            if (shuttingDown)
            {
                DRMUtilities.logWarning("ProxyClass", "Shutdown already initiated, will return");
                return;
            }
            
            // Indicate we are shutting down
            shuttingDown = true;
            
            // Interrupt any ongoing thread
            if (handlerThread != null)
            {
                Thread adapter = handlerThread.get();
                if (adapter != null)
                {
                    adapter.interrupt();
                }
            }
        }
        finally
        {
            lock.unlock();
        }
    }
    
    /**
     * A second call finds handle at 0 and only logs.
     */
    public final synchronized void stop()
    {
        if (handle != 0)
        {
            // Stop HTTPD
            nativeStopHTTPD(handle);
            
            // Reset handle
            handle = 0;
        }
        else
        {
            DRMUtilities.logWarning("ProxyClass", "Stop called but the handle is gone");
        }
    }
    
    public final void setPaused(boolean paused)
    {
        DRMUtilities.logDebug("ProxyClass", "Setting playback state to: " + (paused ? "paused" : "playing"));
        // The boolean returned by the native call is ignored.
        nativeSetPausedState(paused);
    }

    public final synchronized void start() throws Exception
    {
        // Prepare data to pass
        NativeProxyConfiguration c = new NativeProxyConfiguration();
        c._useSSL = useSSL;
        c._bufferSize = bufferSize;
        c._decryptBufferSizeMultiplier = decryptBufferSizeMultiplier;
        c._localhostOnly = localhostOnly;
        c._url = serverUrl.toString();
        c._uuid = uuid.toString();
        c._port = port;

        // Start HTTPD
        int result = DRMUtilities.secondaryEnabled ? 0 : nativeStartHTTPD(this, c, features);
        DRMUtilities.logDebug("ProxyClass", "HTTPD result: " + result);

        // With secondaryEnabled set, result is 0 without any native start; the code is mapped to a
        // DRMError and only SUCCESS keeps the server state.
        DRMError error = NativeErrorCode.toDrmError(result);

        // Check result
        if (error == DRMError.SUCCESS)
        {
            // Remember assigned port and handle
            port = c._port;
            // Port and handle are read back from the configuration object after the native call,
            // while the return value only carries the status.
            handle = c._handle;

            // Reset shutdown flag
            shuttingDown = false;
        }
        else
        {
            // Three errors keep their own DRMError; every other failure is reported as IO_ERROR
            // with a generic message.
            switch (error)
            {
                case PLAYER_VERIFICATION_FAILED:
                    throw new DRMAgentException("Player verification failed", error);

                case NOT_SUPPORTED:
                    throw new DRMAgentException("Feature not supported", error);

                case RAD_PARSE_ERROR:
                    throw new DRMAgentException("Error parsing RAD", error);

                default:
                    throw new DRMAgentException("Could not open content", DRMError.IO_ERROR);
            }
        }
    }

    private native int nativeStartHTTPD(NativeResponseHandler handler, NativeProxyConfiguration config, FeaturesData data);

    private native int nativeStopHTTPD(int handle);

    private native boolean nativeSetPausedState(boolean paused);

    public final URL resolveUrl(String path)
    {
        try
        {
            // Create URI for the proxy using first time call
            if (baseUrl == null)
            {
                StringBuilder b = new StringBuilder();
                b.append(useSSL ? "https" : "http");
                b.append("://");
                b.append("127.0.0.1:");
                b.append(port);
                b.append('/');

                baseUrl = new URL(b.toString());
            }

            // Fix path
            if (path.indexOf('/') == 0)
            {
                path = path.substring(1);
            }

            // Create path
            URL url = baseUrl.toURI().resolve(path).toURL();

            // Return URL for the proxy
            return url;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Serves one request from the native server. Returns null while shutting down, for an unmapped
     * target, when the request handler returns null, or after a caught exception; the unmapped and
     * exception cases also fire the native error callback.
     */
    @Override
    public synchronized ResponseHolder handle(String req) throws IOException
    {
        DRMUtilities.logDebug("ProxyClass", "Received request for %s", req);

        // Check whether we are shutting down
        if (shuttingDown)
        {
            DRMUtilities.logWarning("ProxyClass", "Shutting down, will bail");
            return null;
        }

        // Mark thread
        lock.lock();
        try
        {
            // Recorded so shutdown can interrupt this thread; the finally block clears it again on
            // every path past the shutdown check.
            handlerThread = new WeakReference<Thread>(Thread.currentThread());
        }
        finally
        {
            lock.unlock();
        }

        MappedEntry entry = null;
        try
        {
            DRMUtilities.logDebug("ProxyClass", "Received request for target: " + req);

            // Strip any leading '/' so that all targets resolve the same way
            while (req.startsWith("/"))
            {
                req = req.substring(1);
            }

            // Always add leading '/'
            req = "/" + req;

            // Leading slashes are collapsed to exactly one, so ///seg.ts and seg.ts both look up
            // /seg.ts.
            entry = URLMapper.getEntry(req);

            if (entry != null)
            {
                ResponseHolder responseHolder = new ResponseHolder();
                
                // Retrieve content as per request and related mapped entry
                long startTime = System.currentTimeMillis();
                RequestHandler.ContentResponse response = requestHandler.getContentResponse(entry);
                long endTime = System.currentTimeMillis();

                if (response == null)
                {
                    DRMUtilities.logError("ProxyClass", "Null response received from request handler, will null also here");
                    responseHolder = null;
                }
                else
                {
                    DRMUtilities.logDebug("ProxyClass", "Content response retrieved in %d millisecond(s)", (endTime - startTime));

                    // Handled responses carry bytes or a data reference rather than a stream; they
                    // go out unencrypted with status 200, and a byte array overrides both lengths
                    // with its own size.
                    if (response.handled)
                    {
                        // Assume HTTP ok for now
                        responseHolder.mStatus = 200;

                        // Assign length
                        responseHolder.mContentLength = response.contentLength;
                        responseHolder.mOriginalContentLength = response.contentLength; // Assume same as downloaded for now

                        // Assign index and actual bitrate
                        responseHolder.mIndex = entry.mediaSequenceNumber;
                        responseHolder.mBitrate = entry.actualBandwidth;

                        // Assign type
                        responseHolder.mContentType = response.contentType;
                        responseHolder.mDataReference = 0;
                        responseHolder.mEncrypted = false;

                        // Check for bandwidth suppression
                        int targetBandwidth = 0;
                        if (!this.suppressBandwidth)
                        {
                            // Use the bandwidth reported by the request handler
                            targetBandwidth = response.targetBandwidth;
                        }
                        responseHolder.mTargetBandwidth = targetBandwidth;

                        // Check data
                        if (response.data != null)
                        {
                            // Assign stream
                            byte[] data = response.data;
                            responseHolder.mInputStream = new ByteArrayInputStream(data);

                            // Assign new lengths
                            responseHolder.mOriginalContentLength = data.length;
                            responseHolder.mContentLength = data.length;
                        }
                        else
                        {
                            // Without a byte array the native side gets the handler's data
                            // reference and whether to release its buffer.
                            responseHolder.mDataReference = response.dataReference;
                            responseHolder.mReleaseBuffer = response.releaseBuffer;
                        }
                    }
                    else
                    {
                        // Handle response
                        if (response.dataStream != null)
                        {
                            // Assume HTTP ok for now
                            responseHolder.mStatus = 200;

                            // Assign stream
                            responseHolder.mInputStream = response.dataStream;

                            // Assign length
                            responseHolder.mContentLength = response.contentLength;
                            responseHolder.mOriginalContentLength = response.originalContentLength;

                            // Assign type
                            responseHolder.mContentType = response.contentType;
                            responseHolder.mEncrypted = response.encrypted;

                            // Assign index and actual bitrate
                            responseHolder.mIndex = entry.mediaSequenceNumber;
                            responseHolder.mBitrate = entry.actualBandwidth;
                        }
                    }

                    // Reached from both branches; an unhandled response without a stream leaves
                    // status at 0 and the content fields empty, and the holder is still returned.
                    if (DRMUtilities.isDetailLogging())
                    {
                        DRMUtilities.logDebug("ProxyClass", "Status: " + responseHolder.mStatus);
                        DRMUtilities.logDebug("ProxyClass", "Content Type: " + responseHolder.mContentType);
                        DRMUtilities.logDebug("ProxyClass", "Content Length: " + responseHolder.mContentLength);
                        DRMUtilities.logDebug("ProxyClass", "Original Content Length: " + responseHolder.mOriginalContentLength);
                    }
                }
                
                return responseHolder;
            }
            else
            {
                DRMUtilities.logError("ProxyClass", "No URL mapped for target " + req);
                DRMAgentNativeBridge.nativeErrorCallback(DRMError.UNEXPECTED_CONTENT_ERROR, null);
            }
        }
        catch (DRMAgentException de)
        {
            DRMUtilities.logErrorWithCause("ProxyClass", "DRM exception while handling request: " + de.getMessage(), de);

            // Callback home
            if (!shuttingDown)
            {
                // A DRM exception without its own error is reported as UNEXPECTED_CONTENT_ERROR;
                // during shutdown nothing is reported.
                DRMError error = de.getDRMError();

                if (error == null)
                {
                    error = DRMError.UNEXPECTED_CONTENT_ERROR;
                }

                DRMAgentNativeBridge.nativeErrorCallback(error, null);
            }
        }
        catch (Throwable t)
        {
            // Other failures are reported together with the mapped URL of the entry being served.
            DRMUtilities.logErrorWithCause("ProxyClass", "Error handling request: " + t.getMessage(), t);

            // Callback home with the requested URL
            DRMAgentNativeBridge.nativeErrorCallback(DRMError.UNEXPECTED_CONTENT_ERROR, new URL(entry.url));
        }
        finally
        {
            // Clean up thread
            lock.lock();
            
            try
            {
                handlerThread.clear();
                handlerThread = null;
            }
            finally
            {
                lock.unlock();
            }
        }

        // Reached after the error paths, which all hand null back to the native server.
        return null;
    }

    public final void setRequestHandler(RequestHandler requestHandler)
    {
        this.requestHandler = requestHandler;
    }

    /**
     * The first five values go into the feature data passed to the native server on the next
     * start; suppressBandwidth takes effect on the next handled request.
     */
    public final void setFeatureData(boolean qosEnabled, int period, int count, boolean elementary, boolean reuseConnections, boolean suppressBandwidth)
    {
        features.setData(qosEnabled, period, count, elementary, reuseConnections);
        this.suppressBandwidth = suppressBandwidth;
    }
}
