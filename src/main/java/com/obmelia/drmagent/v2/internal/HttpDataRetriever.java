package com.obmelia.drmagent.v2.internal;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.HTTPConnectionHelper;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaContent;
import com.obmelia.drmagent.v2.internal.streams.StreamBufferUtils;
import com.obmelia.drmagent.v2.internal.subtitle.HttpException;
import com.obmelia.drmagent.v2.internal.subtitle.InternalServerErrorException;
import com.obmelia.drmagent.v2.internal.subtitle.NotFoundException;
import com.obmelia.drmagent.v2.internal.subtitle.UnauthorizedException;
import com.obmelia.drmagent.v2.internal.subtitle.UnexpectedContentException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;

/**
 * Retrieves data from a HTTP URL
 */
public final class HttpDataRetriever {
    public static final class RetrievalRequest {
        /**
         * A list of content type fragments that will be accepted by the caller
         */
        public List<String> allowedTypes = Collections.emptyList();
        /**
         * URL to retrieve data from
         */
        public URL url;
        /**
         * HTTP Request Method to be used (i.e. GET, POST, etc)
         */
        public HttpMethod method;
        /**
         * Maximum number of bytes to be returned.
         */
        public long length;
        /**
         * Offset to start the read of data at.
         */
        public long rangeStart = 0L;
        /**
         * Whether to cache the response to the request
         */
        public boolean useCache = false;
        /**
         * Content id to be used when caching the request
         */
        public String contentId;
        /**
         * Instructs to clear the current cache for this request content id.
         * content will be re-downloaded
         */
        public boolean clearCache;
        
        /**
         * Minimal constructor
         */
        public RetrievalRequest(HttpMethod m, URL u, int size) {
            method = m;
            length = size;
            url = u;
        }
        
        /**
         * Full constructor
         */
        public RetrievalRequest(String contentId, HttpMethod m, URL u, int size, boolean useCache) {
            this(m, u, size);
            this.useCache = useCache;
            this.contentId = contentId;
        }
        
    }
    
    public static enum HttpMethod {
        GET, HEAD, POST
    }
    
    public static interface ContentLoader {
        byte[] load(String assetId, URL url);
    }
    
    /**
     * Contains information about the network response.
     */
    public static final class RetrievalResult {
        public List<URL> redirects;
        /**
         * Retrieved data, null if no body was read
         */
        public byte[] data;
        /**
         * Size read from the retrieved data
         */
        public int size;
        /**
         * Length of the data to be returned
         */
        public long contentLength;
        /**
         * Type of data returned by the download, can be null
         */
        public String contentType; // can be null
        
        public RetrievalResult() {
            redirects = new java.util.ArrayList<URL>();
        }
    }
    
    public static RetrievalResult retrieve(RetrievalRequest req, ContentLoader cl) throws Exception {
        RetrievalResult res = new RetrievalResult();
        
        URL url = req.url;
        // Perform translation of URL if a helper was passed in
        if (DRMUtilities.connectionHelper != null) {
            url = DRMUtilities.connectionHelper.rewriteURL(HTTPConnectionHelper.RequestType.MEDIA_DESCRIPTOR, req.url);
        }
        
        // Check if a custom download method was passed in
        if (cl != null) {
            res.data = cl.load(req.contentId, url);
        } else {
            boolean isCached = CacheManager.contains(req.contentId);
            if (req.clearCache || !isCached) {
                if (req.clearCache && isCached) {
                    CacheManager.delete(req.contentId);
                }
                req.url = url;
                download(req, res);
            } else {
                CachedMediaContent cachedContent = CacheManager.getMediaContent(req.contentId);
                res.data = cachedContent.getData();
            }
        }
        
        return res;
    }
    
    private static final class ThreadedHttpRequest {
        
        private final HttpClient client;
        private final HttpRequestBase request;
        
        private HttpResponse response;
        private IOException exception;
        
        public ThreadedHttpRequest(HttpClient client, HttpRequestBase request) {
            this.client = client;
            this.request = request;
            
            this.response = null;
            this.exception = null;
        }
        
        public final HttpResponse execute() throws IOException {
            
            // Prepare a thread to process the request
            Thread reqThread = new Thread(new Runnable() {
                @Override
                public final void run() {
                    
                    try {
                        response = client.execute(request);
                    } catch (IOException e) {
                        exception = e;
                    }
                }
            });
            // Start the thread execution
            reqThread.start();
            
            // Wait for the thread to die off
            try {
                reqThread.join();
            } catch (InterruptedException e) {
                throw new DRMAgentException("HTTP Threading exception: " + e.getMessage(), DRMError.IO_HTTP_ERROR, e);
            }
            
            // If an IO error occurred, re-throw it
            if (this.exception != null) {
                throw this.exception;
            }
            
            return this.response;
        }
        
    }
    
    /**
     * Downloads entire content to the device or a specific range to request
     * 
     * @param req
     *            request specific details
     * @param res
     *            results about the download
     * @throws Exception
     */
    public static void download(RetrievalRequest req, RetrievalResult res) throws Exception {
        
        if (DRMUtilities.offlineMode) {
            DRMUtilities.logWarning("HttpDataRetriever", "In offline mode, will not download required data");
            throw new DRMAgentException("In offline mode, can not download data", DRMError.IO_HTTP_OFFLINE_MODE_ERROR);
        }
        
        // Get an HTTP client and a URL connection, run through potential
        // helper make adjustments
        HttpClient client = DRMUtilities.getDefaultHttpClient();
        HttpRequestBase request;
        switch (req.method) {
            case GET:
                request = new HttpGet(req.url.toURI());
                break;
            case HEAD:
                request = new HttpHead(req.url.toURI());
                break;
            default:
                throw new DRMAgentException("Unhandled HTTP request method: " + req.method, DRMError.NOT_SUPPORTED);
        }
        
        if (DRMUtilities.connectionHelper != null) {
            DRMUtilities.connectionHelper.setupClient(client, req.url);
        }
        if (DRMUtilities.connectionHelper != null) {
            DRMUtilities.connectionHelper.setupRequest(request, req.url);
        }
        
        boolean doByteServing = req.length > 0 && req.rangeStart >= 0;
        if (doByteServing) {
            request.addHeader(new BasicHeader("Range", "bytes=" + req.rangeStart + "-" + (req.rangeStart + req.length - 1)));
        }
        
        HttpResponse response = null;
        InputStream connStream = null;
        
        try {
            long startTime = System.currentTimeMillis();
            ThreadedHttpRequest threadedReq = new ThreadedHttpRequest(client, request);
            response = threadedReq.execute();
            long duration = System.currentTimeMillis() - startTime;
            DRMUtilities.logDebug("HttpDataRetriever", "Request completed in " + duration + " millisecond(s)");
            
            if (DRMUtilities.connectionHelper != null) {
                DRMUtilities.connectionHelper.processResponse(response, req.url);
            }
            
            int responseCode = response.getStatusLine().getStatusCode();
            if (response.getEntity() != null) {
                connStream = response.getEntity().getContent();
            }
            
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_PARTIAL:
                    
                    Header headerType = response.getFirstHeader("Content-Type");
                    String type = headerType == null ? null : headerType.getValue();
                    
                    // A chunked body has no Content-Length; -1 marks its length as unknown.
                    Header headerLength = response.getFirstHeader("Content-Length");
                    long length = headerLength == null ? -1 : Long.parseLong(headerLength.getValue());
                    
                    // Only take the first content type if there is more than
                    // one
                    if (type != null) {
                        type = type.split(";")[0].trim().toLowerCase();
                    }
                    res.contentType = type;
                    
                    // HEAD requests do not return a body, handle the response
                    // correctly
                    if (req.method != HttpMethod.HEAD) {
                        int bufferSize = bodyBufferSize(req, length);
                        
                        // Handle the type associated with the response
                        if (!req.allowedTypes.isEmpty() && (type == null || !req.allowedTypes.contains(type))) {
                            readBody(req, res, bufferSize, connStream);
                            if (req.useCache) {
                                CacheManager.delete(req.contentId);
                            }
                            throw new UnexpectedContentException(req.url, type, res.data);
                        }
                        
                        // Read the body into the result data field
                        readBody(req, res, bufferSize, connStream);
                    }
                    break;
                
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                case 307:
                    
                    // Handle redirects, grab the location header and use it
                    Header[] headers = response.getHeaders("Location");
                    
                    if (headers == null || headers.length == 0) {
                        throw new DRMAgentException("No location header found on 30x redirect", DRMError.IO_HTTP_ERROR);
                    }
                    // Use the last location header
                    String location = headers[headers.length - 1].getValue();
                    
                    DRMUtilities.logDebug("HttpDataRetriever", "Handling 30x for URL: " + location);
                    
                    URL next = new URL(req.url, location);
                    for (URL seen : res.redirects) {
                        if (seen.toString().equals(next.toString())) {
                            throw new DRMAgentException("Redirect loop detected for URL: " + location, DRMError.IO_HTTP_ERROR);
                        }
                    }
                    req.url = next;
                    res.redirects.add(req.url);
                    download(req, res);
                    break;
                
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    throw new UnauthorizedException(req.url);
                
                case HttpURLConnection.HTTP_NOT_FOUND:
                    throw new NotFoundException(req.url);
                
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
                case HttpURLConnection.HTTP_BAD_GATEWAY:
                case HttpURLConnection.HTTP_UNAVAILABLE:
                case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                case HttpURLConnection.HTTP_VERSION:
                    throw new InternalServerErrorException(req.url, responseCode);
                
                default:
                    throw new HttpException(req.url, responseCode, "Unhandled response code: " + responseCode, DRMError.IO_HTTP_ERROR);
            }
        } catch (IOException io) {
            DRMUtilities.logErrorWithCause("HttpDataRetriever", "HTTP IO error occurred: " + io.getMessage(), io);
            throw new DRMAgentException("HTTP IO error occurred: " + io.getMessage(), DRMError.IO_HTTP_ERROR, io);
        } finally {
            DRMUtilities.releaseRequest(request, response, connStream);
        }
    }
    
    // Computes the size of the buffer receiving the body from the announced
    // content length, limited to the number of bytes requested; -1 when no
    // length was announced.
    private static int bodyBufferSize(RetrievalRequest req, long contentLength) {
        if (contentLength == -1) {
            return -1;
        }
        long size = contentLength;
        if (req.length > 0 && size > req.length) {
            size = req.length;
        }
        if (size < 0 || size > Integer.MAX_VALUE) {
            throw new DRMAgentException("Invalid Content-Length: " + contentLength, DRMError.IO_HTTP_ERROR);
        }
        return (int) size;
    }
    
    // Reads the body of the HTTP requests, filling the data, size and content
    // length fields.
    private static void readBody(RetrievalRequest req, RetrievalResult res, int contentLength, InputStream connStream) throws IOException {
        
        DRMUtilities.logDebug("HttpDataRetriever", "Retrieving data from stream: " + (req.length == 0 ? "all" : req.length) + " byte(s) requested "
                + (req.useCache ? "(caching)" : "(no caching)"));
        
        ByteArrayOutputStream output = null;
        
        try {
            // Internal buffer where data from the stream will be read; it grows when the length is unknown
            output = contentLength == -1 ? new ByteArrayOutputStream() : new DRMUtilities.FixedSizeByteArrayOutputStream(contentLength);
            
            int size = (int) StreamBufferUtils.copyStream(connStream, output, (int) req.length, 0x3F40);
            DRMUtilities.logDebug("HttpDataRetriever", "Data retrieved from stream: " + size + " byte(s)");
            
            // Internal storage
            byte[] byteArray = output.toByteArray();
            
            // Fill internal attributes now
            res.size = byteArray.length;
            res.contentLength = byteArray.length;
            res.data = byteArray;
            
            // Cache any incoming data
            if (req.useCache) {
                CachedMediaContent mediaContent = CacheManager.createMediaContent(req.contentId, "", res.data.length, res.data);
                CacheManager.store(mediaContent);
            }
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }
}
