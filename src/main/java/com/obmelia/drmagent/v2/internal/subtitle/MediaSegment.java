/*
 * Describes one segment of an HLS playlist and fetches its bytes on demand. fetchData reads from
 * the cache or over HTTP under a key built from the topmost ancestor playlist's URL, the segment
 * URL and the segment number, and keeps the result in the instance. setParent has to be called
 * before fetchData, hasPlayReadyHeader or prefetch, because building the key starts from the
 * parent. The other members hold playlist metadata such as tag, timing, bit rate and byte range.
 */
package com.obmelia.drmagent.v2.internal.subtitle;

import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.HttpDataRetriever;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.download.ContentSource;
import com.obmelia.drmagent.v2.internal.HttpDataRetriever.HttpMethod;
import com.obmelia.drmagent.v2.internal.HttpDataRetriever.RetrievalRequest;
import com.obmelia.drmagent.v2.internal.playlist.HlsPlaylist2;

import java.net.URL;
import java.util.Arrays;

public final class MediaSegment extends UrlResource implements Comparable {

    private HlsPlaylist2 parent;
    private String location;
    private String tag;
    private int segmentNumber;

    //  Information
    private float totalDuration = -1f;
    /**
     * -1 marks a start time not yet set; totalDuration above uses the same default.
     */
    private float startsAt = -1f;
    private int bitRate;
    private String segmentUrl;
    private long byteRangeLength;
    private long byteRangeStart;

    //  Data
    private byte[] data;

    public MediaSegment(URL url) {
        super(url, false);
    }

    public final void setParent(HlsPlaylist2 parent) {
        this.parent = parent;
    }

    public final float getStartsAt() {
        return this.startsAt;
    }

    public final void setStartsAt(float startSites) {
        this.startsAt = startSites;
    }

    public final String getLocation() {
        return this.location;
    }

    public final void setLocation(String location) {
        this.location = location;
    }

    public final int getSegmentNumber() {
        return this.segmentNumber;
    }

    public final void setSegmentNumber(int segmentNumber) {
        this.segmentNumber = segmentNumber;
    }


    public final String getTag() {
        return this.tag;
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    public final URL getSourceUrl() {
        return this.url;
    }

    public final float getTotalDuration() {
        return totalDuration;
    }

    public final void setTotalDuration(float totalDuration) {
        this.totalDuration = totalDuration;
    }


    /**
     * Returns at most the first 20,000 bytes; the full array received stays in data, so later
     * calls skip the cache and network and truncate the held bytes again.
     */
    public final byte[] fetchData() throws Exception {
        int size = 20000;
        DRMUtilities.logDebug("MediaDescriptor","Retrieving media segment data: " + size);

        //  Already fetched? Return the held data
        if (data != null) {
            return truncate(data, size);
        }

        String key = resolveLocation(this);

        // A cached entry under the same key is preferred to a network request.
        if (CacheManager.contains(key)) {
            data = CacheManager.getMediaContent(key).getData();
        }
        else {
            RetrievalRequest request = new RetrievalRequest(key, HttpMethod.GET, url, size, true);
            // clearCache follows secure, which the constructor sets to false.
            request.clearCache = secure;
            data = HttpDataRetriever.retrieve(request, listener).data;
        }
        //  Return as indicated by size
        DRMUtilities.logDebug("MediaDescriptor","Retrieved media segment data");
        return truncate(data, size);
    }

    /**
     * Fetches first when nothing is held, then compares the first four bytes with a fixed
     * signature; data shorter than four bytes makes the index access throw.
     */
    public final boolean hasPlayReadyHeader() throws Exception {

        //  No cache? Fetch media first
        if (data == null) {
            fetchData();
        }

        //  Is play ready?
        return data[0] == 'P' && data[1] == 'R' && data[2] == 'E' && data[3] == 0x07;
    }

    /**
     * Walks parent links up to the root playlist, so the key depends on the root URL, not the
     * immediate parent; when the parent has no parent of its own, the parent itself is the root.
     */
    private static String resolveLocation(MediaSegment segment) {

        //  Walk up to the topmost parent playlist
        HlsPlaylist2 player = segment.parent;
        HlsPlaylist2 p = player.getParent();

        while (p != null) {
            player = p;
            p = player.getParent();
        }

        // Appends a fixed query suffix to the segment URL before the key is built with the root
        // URL and segment number.
        String resource = segment.url.toString() + "?smallsegment";
        return ContentSource.requestUrl(player.url, resource, segment.segmentNumber);
    }

    /**
     * Removes the cached entry under this segment's key and always returns true; data already held
     * in the instance is kept.
     */
    public final boolean prefetch() {
        String key = resolveLocation(this);
        CacheManager.delete(key);
        return true;
    }

    public final void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public final int getBitRate() {
        return bitRate;
    }

    public final String getSegmentUrl() {
        return segmentUrl;
    }

    public final void setSegmentUrl(String segmentUrl) {
        this.segmentUrl = segmentUrl;
    }

    @Override
    public final int compareTo(Object o) {
        // Orders by URL string; passing anything but a MediaSegment throws ClassCastException.
        MediaSegment other = (MediaSegment) o;
        return this.url.toString().compareTo(other.url.toString());
    }

    public final void setByteRangeLength(long byteRangeLength) {
        this.byteRangeLength = byteRangeLength;
    }

    public final long getByteRangeLength() {
        return byteRangeLength;
    }

    public final void setByteRangeStart(long byteRangeStart) {
        this.byteRangeStart = byteRangeStart;
    }

    public final long getByteRangeStart() {
        return byteRangeStart;
    }

    public final boolean hasByteRange() {
        // A zero length means the segment has no byte range, whatever byteRangeStart holds.
        return byteRangeLength != 0;
    }

    @Override
    public final String toString() {
        // Prints the whole data array, which can be long once fetched.
        return "MediaSegment{" +
                "_byteRangeLen=" + byteRangeLength +
                ", mMediaSegmentNumber=" + segmentNumber +
                ", mMediaSegmentTag='" + tag + '\'' +
                ", mMediaSegmentLocation='" + location + '\'' +
                ", mTotalDuration=" + totalDuration +
                ", mStartsAt=" + startsAt +
                ", mMediaSegmentData=" + Arrays.toString(data) +
                ", mBitRate=" + bitRate +
                ", _mediaSegmentURLStr='" + segmentUrl + '\'' +
                ", _byteRangeStart=" + byteRangeStart +
                "} " + super.toString();
    }
}
