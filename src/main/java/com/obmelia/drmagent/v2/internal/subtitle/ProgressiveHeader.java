/*
 * Loads the leading bytes of a progressively downloaded media file, from the cache or over HTTP,
 * and exposes them as the header. load is the only way to build one. It reads 50,000 bytes, or up
 * to headerSizeLimit for CFF and PIFF content, under a cache key made from the MD5 hex of the URL
 * plus the .mseg suffix.
 */
package com.obmelia.drmagent.v2.internal.subtitle;

import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.HttpDataRetriever;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.HttpDataRetriever.HttpMethod;
import com.obmelia.drmagent.v2.internal.HttpDataRetriever.RetrievalRequest;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayerProperties;

import java.net.URL;

public final class ProgressiveHeader extends UrlResource implements Comparable {

    /**
     * Default limit for CFF and PIFF headers; the constructor can only raise it, from the
     * progressiveInitialDownloadSize property.
     */
    private int headerSizeLimit = 1400000;

    private DRMScheme scheme;
    private byte[] header;

    //  Instances are created through load()
    private ProgressiveHeader(URL url, DRMScheme scheme, DRMContentFormat format) {
        super(url, false);
        DRMUtilities.checkNotNull("drmScheme", scheme);
        DRMUtilities.checkNotNull("drmContentFormat", format);
        this.scheme = scheme;

        Integer size = NativePlayerProperties.getProperty(NativePlayerProperties.ProgressiveProperties.progressiveInitialDownloadSize);

        // A smaller or missing property keeps the default, so a property of 1,000,000 is ignored
        // and one of 2,000,000 replaces 1,400,000.
        if (size != null && size > headerSizeLimit) {
            headerSizeLimit = size;
        }
    }

    public static ProgressiveHeader load(URL url, DRMScheme scheme, DRMContentFormat format) throws Exception {

        // Each call builds a new instance, so nothing carries over from an earlier load except
        // through the cache.
        ProgressiveHeader descriptor = new ProgressiveHeader(url, scheme, format);

        //  Not already loaded?
        if (descriptor.header  == null) {

            //  How much data needed?
            int size = 50000;
            if (format != null && (format == DRMContentFormat.CFF || format == DRMContentFormat.PIFF)) {
                size = descriptor.headerSizeLimit;
            }

            DRMUtilities.logDebug("ProgressiveDownloadHeader","Retrieving header data: " + size);

            if (descriptor.header == null) {
                String key = DRMUtilities.md5Hex(descriptor.url.toString().getBytes()) + ".mseg";
                if (CacheManager.contains(key)) {
                    descriptor.header = CacheManager.getMediaContent(key).getData();
                }
                else {
                    RetrievalRequest request = new RetrievalRequest(key, HttpMethod.GET, descriptor.url, size, true);
                    // clearCache follows secure, which the constructor sets to false.
                    request.clearCache = descriptor.secure;
                    descriptor.header = HttpDataRetriever.retrieve(request, descriptor.listener).data;
                }
            }
            truncate(descriptor.header, size);
        }
        return descriptor;
    }

    public final byte[] getHeader() {
        return header;
    }

    @Override
    public final int compareTo(Object o) {
        // Orders by URL string; any other type throws ClassCastException.
        ProgressiveHeader that = (ProgressiveHeader) o;
        return this.url.toString().compareTo(that.url.toString());
    }
}
