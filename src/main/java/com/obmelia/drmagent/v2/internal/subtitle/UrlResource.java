/*
 * Base for resources fetched by URL, holding the URL, a secure flag, a load listener that
 * subclasses pass to their retrievals, and a helper that caps byte arrays.
 */
package com.obmelia.drmagent.v2.internal.subtitle;

import com.obmelia.drmagent.v2.internal.HttpDataRetriever.ContentLoader;

import java.net.URL;
import java.util.Arrays;

public abstract class UrlResource {

    protected URL url;
    protected boolean done = false;
    protected ContentLoader listener;
    protected boolean secure;

    protected UrlResource(URL url, boolean isSecure) {
        this.secure = isSecure;
        this.url  = url;
    }

    public final void setListener(ContentLoader listener) {
        this.listener = listener;
    }

    public final void setUrl(URL url) {
        this.url = url;
    }

    public final URL getUrl() {
        return this.url;
    }

    /**
     * Returns src itself when its length equals length; otherwise it returns a copy of the first
     * min(src.length, length) bytes, so 30,000 bytes capped at 20,000 give a 20,000-byte copy and
     * 500 bytes give a 500-byte copy.
     */
    protected static byte[] truncate(byte[] src, int length) {
        if (src.length != length) {
            src = Arrays.copyOfRange(src, 0, Math.min(src.length, length));
        }
        return src;
    }
}
