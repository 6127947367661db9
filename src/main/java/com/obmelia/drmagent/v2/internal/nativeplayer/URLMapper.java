/*
 * Gives each source URL a hashed local name and keeps a MappedEntry record for it in a concurrent
 * map keyed by that name. mapUrl passes the URL to encodeUrl, which hashes the current update
 * timestamp plus the URL bytes, then hands the name to putEntry to build and store the record;
 * getEntry later looks records up by name. clearMappings drops one session's records, or all of
 * them, and writes a new timestamp into the shared buffer, so every later URL is hashed with
 * different input. The static buffer and urlBuilder are reused across calls and guarded by lock,
 * and the static instance's constructor must seed them before any encoding.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer;

import com.obmelia.drmagent.v2.internal.DRMUtilities;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class URLMapper {
    @SuppressWarnings("WeakerAccess")
    public static String logTag = "URLMapper";

    /**
     * Keyed by the mapped URL (MappedEntry.target), not the source URL; reset swaps in a new map
     * with a different initial capacity.
     */
    private static Map<String, MappedEntry> mappedUrls = new ConcurrentHashMap<String, MappedEntry>(10_000);

    /**
     * Set by the constructor and clearMappings, and stored little-endian in the first 8 bytes of
     * buffer.
     */
    private static long lastUpdateTime;

    /**
     * encodeUrl truncates urlBuilder to this length, so the separator stays as the builder's
     * prefix between calls.
     */
    private static String pathSeparator = "/";

    /**
     * Held by encodeUrl and clearMappings only; getEntry, putEntry and reset rely on the map's own
     * thread safety instead.
     */
    private static Lock lock = new ReentrantLock();

    // The first 8 bytes hold the last update time, the source URL is copied in after them.
    private static byte[] buffer = new byte[500];

    // Holds the mapped URL: the separator, the hash of the buffer and the optional extension.
    private static StringBuilder urlBuilder = new StringBuilder(500);

    private static URLMapper instance;

    static {
        // This block must stay below the buffer and urlBuilder initializers, because static
        // initializers run in textual order and the constructor writes into both.
        instance = new URLMapper();
    } // static

    public enum MappedEntryType {ROOT_PLAYLIST, PLAYLIST, MEDIA_SEGMENT, ENCRYPTION_KEY, OTHER}

    // Selects the alternative hash when encoding URLs.
    public static boolean alternateEncoding = false;

    private URLMapper() {
        lastUpdateTime = System.currentTimeMillis();
        DRMUtilities.putLongLittleEndian(lastUpdateTime, buffer);

        // We start with the separator so it is easy to reset when concatenating (because we know the size of the separator).
        urlBuilder.append(pathSeparator);
    }

    /**
     * Returns null when the mapped URL was never stored or has since been cleared.
     */
    public static MappedEntry getEntry(String url) {
        return mappedUrls.get(url);
    }

    /**
     * The media-segment arguments are passed as -1: with byteRangeLen -1 the byte range fields
     * keep their default 0, while mediaSequenceNumber becomes -1 and startsAt -1.0f.
     */
    public static MappedEntry mapUrl(UUID uuid, String url, MappedEntryType type, String extension, boolean cacheable, byte[] content,
                                     String contentType, int bandwidth) {
        String mappedUrl = encodeUrl(url, extension);

        return putEntry(mappedUrl, uuid, url, type, extension, cacheable, content, contentType, -1, -1, bandwidth, -1, -1);
    }

    /**
     * Always stores a new entry under mappedUrl and replaces any earlier one, which only produces
     * a warning.
     */
    public static MappedEntry putEntry(String mappedUrl, UUID uuid, String url, MappedEntryType type, String extension,
                                       boolean cacheable, byte[] content, String contentType,
                                       int mediaSequenceNumber, float segmentDuration,
                                       int bandwidth, long byteRangeStart, long byteRangeLen) {
        MappedEntry entry = new MappedEntry(url, extension);

        entry.cacheable = cacheable;
        entry.target = mappedUrl;
        entry.url = url;
        entry.content = content;
        entry.uuid = uuid;
        entry.contentType = contentType;
        entry.type = type;

        // Save media segment only info in the mapped entry object.
        entry.mediaSequenceNumber = mediaSequenceNumber;
        entry.startsAt = segmentDuration;

        entry.bandwidth = bandwidth;

        // A length of 0 or less means no byte range, so both fields stay 0.
        if (byteRangeLen > 0) {
            entry.byteRangeStart = byteRangeStart;
            entry.byteRangeLen = byteRangeLen;
        } // if

        MappedEntry priorEntry;
        priorEntry = mappedUrls.put(mappedUrl, entry);

        if (priorEntry != null) {
            DRMUtilities.logWarning(logTag, "Newly mapped URL is already present in the map: %s => %s vs %s", mappedUrl, entry.url, priorEntry.url);
        } // if

        return entry;
    }

    /**
     * A null uuid clears every mapping; otherwise only entries whose uuid matches are removed.
     */
    public static void clearMappings(UUID uuid) {
        DRMUtilities.logDebug(logTag, "Clearing out map");

        lock.lock();

        try {
            if (uuid != null) {
                // Removing while iterating is allowed here, since ConcurrentHashMap iterators are
                // weakly consistent and do not throw ConcurrentModificationException.
                for (Map.Entry<String, MappedEntry> entry : mappedUrls.entrySet()) {
                    if (entry.getValue().uuid.equals(uuid)) {
                        mappedUrls.remove(entry.getKey());
                    } // if
                } // for
            } else {
                mappedUrls.clear();
            } // else

            // After this, the same URL encodes to a new name, because the hashed bytes begin with
            // the timestamp.
            lastUpdateTime = System.currentTimeMillis();

            DRMUtilities.putLongLittleEndian(lastUpdateTime, buffer);
        } finally {
            lock.unlock();
        } // finally
    }

    /**
     * Produces the separator, a hash of the timestamp plus the URL bytes, and ".extension" when
     * one is given, all under the lock because buffer and urlBuilder are shared.
     */
    public static String encodeUrl(final String url, final String extension) {
        // Uses the platform default charset, so the bytes and the hash can change between
        // platforms.
        byte[] src = url.getBytes();

        lock.lock();

        try {
            // Increase the buffer if it is too short.
            if (src.length + 8 > buffer.length) {
                DRMUtilities.logWarning(logTag, "Source length %d is greater than the current buffer length %d, will increase it to %d" +
                        " " +
                        "(reserving 8 bytes extra)", src.length, buffer.length, src.length + 8);

                buffer = new byte[src.length + 8];

                // The new array starts out all zeros, so the timestamp has to be written into it
                // again.
                DRMUtilities.putLongLittleEndian(lastUpdateTime, buffer);
            } // if

            // Bytes left over from a longer earlier URL stay past src.length + 8, but the hash
            // below only covers that prefix.
            System.arraycopy(src, 0, buffer, 8, src.length);

            // Remove whatever was written at the end.
            urlBuilder.setLength(pathSeparator.length());

            if (alternateEncoding) {
                DRMUtilities.appendHash64(urlBuilder, buffer, src.length + 8);
            } else {
                DRMUtilities.appendMd5Hash(urlBuilder, buffer, src.length + 8);
            } // else

            // Concatenate an extension to the URL if the original URL had one.
            if (extension != null) {
                urlBuilder.append(".");
                urlBuilder.append(extension);
            } // if


            // toString copies the text, so reusing the builder on the next call does not change
            // the returned value.
            return urlBuilder.toString();
        } finally {
            lock.unlock();
        } // finally
    }

    @Override
    public String toString() {
        return "URLMapper{" +
                "mMappedURLs=" + mappedUrls +
                '}';
    }

    /**
     * Runs without the lock and keeps lastUpdateTime, so names encoded afterwards match those
     * encoded before.
     */
    public static void reset(int expectedSize) {
        mappedUrls.clear();

        mappedUrls = new ConcurrentHashMap<String, MappedEntry>(expectedSize);
    }

    @SuppressWarnings("unused")
    public static void dumpMappings() {
        DRMUtilities.logDebug(logTag, "Dumping content of URL map");

        for (Map.Entry<String, MappedEntry> entry : mappedUrls.entrySet()) {
            DRMUtilities.logDebug(logTag, entry.getKey() + " -> " + entry.getValue());
        } // for
    } // dumpMappings

    /**
     * Mutable record with public fields; putEntry fills most of them, while lastModified,
     * cachedValidTargets, actualBandwidth, iv and encryptionKey are left at their defaults there.
     */
    public static final class MappedEntry {
        public MappedEntryType type; // Information about content of the entry (playlist, media segment, anything else).
        public long lastModified; // Time content was last modified.
        /**
         * The mapped URL this entry is stored under in mappedUrls.
         */
        public String target;
        public String url;
        public byte[] content; // Playlist/key content if not null.
        public List<String> cachedValidTargets;
        public boolean cacheable; // If true, then content of file can be reused, otherwise it can't.
        public int mediaSequenceNumber; // Only for media segments.
        public int bandwidth;
        public int actualBandwidth; // Actual segment download bandwidth.
        /**
         * Filled from putEntry's segmentDuration argument, and -1 when created through mapUrl.
         */
        public float startsAt;
        public UUID uuid; // Session the entry belongs to.
        public long byteRangeStart; // If segment uses byte ranges, this is the position at which it starts.
        public long byteRangeLen; // If segment uses byte ranges, this is the length.

        public byte[] iv;
        public String extension; // Of the original content, may be null.
        public byte[] encryptionKey;
        public String contentType;

        public MappedEntry(String url, final String extension) {
            this.url = url;
            this.extension = extension;
        }

        /**
         * Compares every field; arrays are compared by content, and Float.compare treats NaN as
         * equal to NaN but 0.0f and -0.0f as different.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MappedEntry)) return false;
            MappedEntry that = (MappedEntry) o;
            return actualBandwidth == that.actualBandwidth &&
                    bandwidth == that.bandwidth &&
                    byteRangeLen == that.byteRangeLen &&
                    byteRangeStart == that.byteRangeStart &&
                    cacheable == that.cacheable &&
                    lastModified == that.lastModified &&
                    mediaSequenceNumber == that.mediaSequenceNumber &&
                    Float.compare(that.startsAt, startsAt) == 0 &&
                    ((cachedValidTargets != null) ? cachedValidTargets.equals(that.cachedValidTargets) : that.cachedValidTargets == null) &&
                    Arrays.equals(content, that.content) &&
                    ((contentType != null) ? contentType.equals(that.contentType) : that.contentType == null) &&
                    Arrays.equals(encryptionKey, that.encryptionKey) &&
                    ((extension != null) ? extension.equals(that.extension) : that.extension == null) &&
                    Arrays.equals(iv, that.iv) &&
                    type == that.type &&
                    ((target != null) ? target.equals(that.target) : that.target == null) &&
                    ((url != null) ? url.equals(that.url) : that.url == null) &&
                    ((uuid != null) ? uuid.equals(that.uuid) : that.uuid == null);

        }

        @Override
        public int hashCode() {
            // Combines each field with the usual multiply-by-31 step, folding each long into an
            // int by XOR-ing its high and low halves.
            int result = (type != null) ? type.hashCode() : 0;
            result = 31 * result + (int) (lastModified ^ (lastModified >>> 32));
            result = 31 * result + ((target != null) ? target.hashCode() : 0);
            result = 31 * result + ((url != null) ? url.hashCode() : 0);
            result = 31 * result + ((extension != null) ? extension.hashCode() : 0);
            result = 31 * result + ((content != null) ? Arrays.hashCode(content) : 0);
            result = 31 * result + ((cacheable ? 1 : 0));
            result = 31 * result + mediaSequenceNumber;
            result = 31 * result + bandwidth;
            result = 31 * result + actualBandwidth;
            // -0.0f == +0.0f is true, so both zeros add 0 here; objects that equals calls
            // different may still share a hash, which keeps the contract.
            result = 31 * result + ((startsAt != +0.0f) ? Float.floatToIntBits(startsAt) : 0);
            result = 31 * result + ((uuid != null) ? uuid.hashCode() : 0);
            result = 31 * result + ((encryptionKey != null) ? Arrays.hashCode(encryptionKey) : 0);
            result = 31 * result + ((contentType != null) ? contentType.hashCode() : 0);
            result = 31 * result + ((iv != null) ? Arrays.hashCode(iv) : 0);
            result = 31 * result + ((cachedValidTargets != null) ? cachedValidTargets.hashCode() : 0);
            result = 31 * result + (int) (byteRangeStart ^ (byteRangeStart >>> 32));
            result = 31 * result + (int) (byteRangeLen ^ (byteRangeLen >>> 32));
            return result;
        }

        @Override
        public String toString() {
            // Prints whole content, key and IV arrays, and ends with Object's class-name-and-hash
            // text from super.toString().
            return "MappedEntry{" +
                    "cachedValidTargets=" + cachedValidTargets +
                    ", mMappedEntryType=" + type +
                    ", mLastModified=" + lastModified +
                    ", mTarget='" + target + '\'' +
                    ", mURL='" + url + '\'' +
                    ", mExtension='" + extension + '\'' +
                    ", mContent=" + Arrays.toString(content) +
                    ", mCacheable=" + cacheable +
                    ", mMediaSequenceNumber=" + mediaSequenceNumber +
                    ", mBandwidth=" + bandwidth +
                    ", mActualBandwidth=" + actualBandwidth +
                    ", mStartsAt=" + startsAt +
                    ", mUUID=" + uuid +
                    ", mEncryptionKey=" + Arrays.toString(encryptionKey) +
                    ", mContentType='" + contentType + '\'' +
                    ", mIV=" + Arrays.toString(iv) +
                    ", mByteRangeStart=" + byteRangeStart +
                    ", mByteRangeLen=" + byteRangeLen +
                    "} " + super.toString();
        }
    } // MappedEntry
}
