/*
 * Serves as the base for sources that give the download helper a manifest and a per-part
 * downloader. getCachedContent looks the manifest up in CacheManager under a key from
 * getContentKey. fetchContent and createFragmentCaller supply what the cache lacks. The base
 * versions of those three methods throw UnsupportedOperationException, so a subclass has to
 * override them.
 */
package com.obmelia.drmagent.v2.internal.download;

import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo;

import java.io.IOException;
import java.net.URL;

public abstract class ContentSource {

    /**
     * Returns the cached manifest
     * @return the cached manifest, otherwise null
     */
    public final CachedMediaInfo getCachedContent(TrackSelection trackSelection) {
        // Throws UnsupportedOperationException unless a subclass overrides getContentKey.
        String key = getContentKey(trackSelection);

        CachedMediaInfo contentInfo = null;

        // Returns null, not an exception, when the key is not cached; the helper then calls
        // fetchContent.
        if (CacheManager.contains(key)) {
            contentInfo = CacheManager.getContentInfo(key);
        }

        return contentInfo;
    }

    protected String getContentKey(TrackSelection trackSelection) {
        throw new UnsupportedOperationException("Not supported");
    }

    public CachedMediaInfo fetchContent(TrackSelection trackSelection) throws IOException {
        throw new UnsupportedOperationException("Not supported");
    }

    public DownloadAndPlayHelper.FragmentCaller createFragmentCaller(TrackSelection trackSelection) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Builds a cache key from the URL and a request description "GET: " plus the byte range. When
     * the range is null, the key size is used instead: for example, a null range with keySize 16
     * gives "GET: 16".
     */
    public static String requestUrl(URL url, String byteRange, int keySize) {
        StringBuilder byteR = new StringBuilder();
        byteR.append("GET").append(": ").append(byteRange == null ? String.valueOf(keySize) : byteRange);
        return CacheManager.makeKeyWithRange(url.toString(), byteR.toString(), null);
    }
}
