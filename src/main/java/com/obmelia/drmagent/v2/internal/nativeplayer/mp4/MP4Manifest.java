package com.obmelia.drmagent.v2.internal.nativeplayer.mp4;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMHeaderInfo;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.HttpDataRetriever;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.download.ContentSource;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingManifest2;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Object containing information on the contents of an MP4 (CFF or PIFF) presentation.
 */
public class MP4Manifest {

    /**
     * Placeholders are filled in order: the key id, then the license URL.
     */
    public static final String FAKE_HEADER_TEMPLATE = "<WRMHEADER " +
            "xmlns=\"http://schemas.microsoft.com/DRM/2007/03/PlayReadyHeader\" version=\"4.0.0.0\"><DATA>" +
            "<PROTECTINFO><KEYLEN>16</KEYLEN><ALGID>AESCTR</ALGID></PROTECTINFO>" +
            "<KID>%s</KID>" +
            "<LA_URL>%s</LA_URL>" +
            "</DATA></WRMHEADER>";

    private SmoothStreamingManifest2 _clientManifest;
    private URI _uri;

    private URL _licenseAcquisitionBaseURL;
    private final boolean _useInMemoryCacheOnly;
    /**
     * mp4 split context pointer
     */
    private int _mp4SplitContextPtr;

    private AtomicInteger _reservationCounter = new AtomicInteger();

    private DRMContentFormat _drmContentFormat;
    private static final String TAG = "MP4Manifest";
    private AtomicBoolean _mp4SplitContextStillUsable = new AtomicBoolean(true);

    private String _fileName;

    public MP4Manifest(URI sourceUri, DRMContentFormat drmContentFormat, boolean useInMemoryCacheOnly) {
        // Redirects are resolved before the file name is taken, so the name comes from the final
        // URL.
        _uri = resolveURI(sourceUri);

        _drmContentFormat = drmContentFormat;

        _useInMemoryCacheOnly = useInMemoryCacheOnly;

        // Only CFF and PIFF are accepted; a null format throws NullPointerException in isCFF
        // rather than this error.
        if(!isCFF() && !isPIFF()){
            throw new DRMAgentException("Invalid DRM content format: " + drmContentFormat, DRMError.INVALID_PARAMETER );

        }


        try {
            String file = _uri.toURL().getPath();
            int slashIdx = file.lastIndexOf('/');
            if (slashIdx >= 0) {
                file = file.substring(slashIdx + 1);
            }
            int dotIdx = file.lastIndexOf('.');
            // Throws when the last path part has no dot (index -1); the catch turns that into a
            // DRMAgentException.
            _fileName = file.substring(0, dotIdx);
        } catch (Exception e) {
            DRMUtilities.logErrorWithCause(TAG, "Unable to extract filename: " + e.getMessage(), e);
            throw new DRMAgentException("Unable to extract filename from URI: " + e.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR, e);
        }
    }

    private URI resolveURI(URI fileURI) {
         // The HEAD request runs only when in-memory caching is enabled and the URI is http; other
         // URIs are returned as given.
         if(MP4NativeBridge.sInMemoryCachingEnabled && DRMUtilities.isHttpUri(fileURI)){
             try {
                 final HttpDataRetriever.RetrievalRequest request = new HttpDataRetriever.RetrievalRequest(
                     HttpDataRetriever.HttpMethod.HEAD, fileURI.toURL(), 0);
                 final HttpDataRetriever.RetrievalResult result = new HttpDataRetriever.RetrievalResult();
                 HttpDataRetriever.download(request, result);
                 if (!result.redirects.isEmpty()) {
                     // The last redirect is taken as the final location.
                     fileURI = result.redirects.get(result.redirects.size() - 1).toURI();
                 }
             }catch(DRMAgentException e){
                 throw e;
             }catch(Exception e){
                 DRMUtilities.logErrorWithCause(TAG, "Error while resolving URI: " + e.getMessage(), e);
                 throw new DRMAgentException("Error while resolving URI: " + e.getMessage(), DRMError.IO_HTTP_ERROR, e);
            }
        }
        return fileURI;
    }


    /**
     * Tells whether the underlying segment data should be cached in memory only
     * or in a file too.
     * @return
     */
    public boolean useInMemoryCacheOnly() {
        return _useInMemoryCacheOnly;

    }



    public String getFileName() {
        return _fileName;
    }

    public boolean isCFF(){
        return _drmContentFormat.equals(DRMContentFormat.CFF);
    }

    public boolean isPIFF(){
        return _drmContentFormat.equals(DRMContentFormat.PIFF);
    }


    /**
     * Read-only accessor for the MP4 split context pointer.
     * @return The MP4 split context native pointer.
     */
    public int getMP4SplitContextPtr() {
        return _mp4SplitContextPtr;
    }

    /**
     * Change the MP4 split context pointer value.
     * @param newContextPtr The new MP4 split context native pointer.
     */
    public void setMP4SplitContextPtr(final int newContextPtr) {
        _mp4SplitContextPtr = newContextPtr;
    }

    /** Parse the SmoothStreaming manifest.
     * @param data the downloaded Smooth Streaming data
     * @throws Exception
     */
    public void parse(final byte[] data) throws Exception {
        _clientManifest = SmoothStreamingManifest2.parse(_uri.toURL(), data);

    }

    public List<SmoothStreamingManifest2.QualityLevel> getVideoQualityLevels() {
        return _clientManifest.getVideoQualityLevels();
    }

    public List<DRMContent.AudioTrack> getAudioTracks() {
        return _clientManifest.getAudioTracks();
    }

    public List<DRMContent.SubtitleTrack> getSubtitles() {
        return _clientManifest.getSubtitleTracks();
    }

    /**
     * Whether the file is protected.
     * @return True if file is protected (with or without PIFF headers),
     *         False otherwise.
     */
    public boolean isProtected() {
        return _clientManifest.hasProtection() || isHeaderless();
    }

    /** Whether the content is encrypted, but there are no PIFF headers at the beginning
     * indicating that.
     * @return
     */
    public boolean isHeaderless() {
        // Headerless means the manifest reports no protection but a license URL is still found,
        // which getDRMHeaderInfos handles by building a header.
        return !_clientManifest.hasProtection() && hasKeyIdentifiers();
    }

    /** Whether the manifest has encryption key identifiers.
     * @return
     */
    private boolean hasKeyIdentifiers() {
        // May call into the native bridge on first use; the result is stored only when not null.
        return getLicenseAcquisitionLocationBaseURL() != null;
    }

    /**
     * Retrieve the track key IDs from the content
     * @return The list of track key IDs from the associated MP4 data.
     */
    public List<MP4NativeBridge.MP4TrackInfo> getKeyIdentifiers() {
        DRMUtilities.logDebug(TAG, "Retrieving list of available key identifiers");
        List<MP4NativeBridge.MP4TrackInfo> tracks = MP4NativeBridge.retrieveTrackInfos(this);
        DRMUtilities.logDebug(TAG, "List of available key identifiers retrieved: %s", tracks);
        return tracks;
    }

    /**
     * Retrieve the base URL of the license server.
     *
     * @return The URL of the license server
     */
    public URL getLicenseAcquisitionLocationBaseURL() {
        // A null result is not stored, so each call retries the native lookup until a URL is
        // found.
        if (_licenseAcquisitionBaseURL == null) {
            _licenseAcquisitionBaseURL = MP4NativeBridge.retrieveLicenseUrl(this);

        }
        return _licenseAcquisitionBaseURL;
    }

    /**
     * Construct the protection header for a given key identifier.
     *
     * @param trackKeyId  The track key identifier as a hex string
     * @return The protection header for the content
     */
    public byte[] getProtectionHeaderForKeyIdentifier(final String trackKeyId) {

        try {
            final URL licenseUrl = getLicenseAcquisitionLocationBaseURL();
            if (licenseUrl == null) {
                DRMUtilities.logError(TAG, "No license acquisition URL found");
                throw new DRMAgentException("No license acquisition URL found: ", DRMError.UNEXPECTED_CONTENT_ERROR);
            }

            // The key id and URL are inserted without XML escaping.
            final String headerXml = String.format(FAKE_HEADER_TEMPLATE,trackKeyId,licenseUrl.toString());

            // The header is encoded as UTF-16LE bytes.
            return headerXml.getBytes("UTF-16LE");

        }catch(DRMAgentException e){
            throw e;
        }catch(Exception e){
            DRMUtilities.logErrorWithCause(TAG, "Error while fabricating header: " + e.getMessage(), e);
            throw new DRMAgentException("Error while fabricating header: " + e.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR);
        }
    }

    /**
     * @return The list of DRMHeaderInfo objects parsed from the source manifest.
     */
    public List<DRMHeaderInfo> getDRMHeaderInfos() {
        final List<DRMHeaderInfo> drmHeaderInfos = new ArrayList<DRMHeaderInfo>();
        // Key ids are read through the native bridge on every call, whatever the branch.
        final List<MP4NativeBridge.MP4TrackInfo> trackKeyIds = getKeyIdentifiers();

        if (!isHeaderless()) {
            DRMUtilities.logDebug(TAG, "Initializing headered content");

            for (MP4NativeBridge.MP4TrackInfo t : trackKeyIds) {
                // Headered content gives every track the same manifest protection data.
                setupDRMHeaderInfo(drmHeaderInfos, t, _clientManifest.getProtectionData());
            }
        } else {
            DRMUtilities.logDebug(TAG, "Initializing headerless content - number of key identifies: %d", trackKeyIds.size());

            for (MP4NativeBridge.MP4TrackInfo t : trackKeyIds) {
                final byte[] header = getProtectionHeaderForKeyIdentifier(t.keyID);
                setupDRMHeaderInfo(drmHeaderInfos, t, header);
            }
        }


        return drmHeaderInfos;
    }

    /**
     * Add header data for the specified track key ID.
     *
     * @param drmHeaderInfos List of header data that gets the new info.
     * @param track      Information about the track key identifier that's being added
     * @param headerData A byte array of the header info for the track key id.
     */
    private void setupDRMHeaderInfo(final List<DRMHeaderInfo> drmHeaderInfos,
                                    final MP4NativeBridge.MP4TrackInfo track,
                                    final byte[] headerData) {
        if (DRMUtilities.isDebugLogging()) {
            // The hex string is computed but its result is not used.
            DRMUtilities.toHex(headerData);
        }
        drmHeaderInfos.add(new DRMHeaderInfo(track.keyID, track.trackID, track.ivSize, headerData));
    }




    /**
     * @return the generic manifest data.
     */
    public SmoothStreamingManifest2 getClientManifest() {
        return _clientManifest;
    }

    /**
     * @return the File URI of the source manifest.
     */
    public URI getURI() {
        return this._uri;
    }


    /**
     * Clears data for this asset from the content cache.
     */
    public void clearCachedData() {
        if (DRMUtilities.isHttpUri(_uri)) {
            try {
                // Removes the cache entry keyed by the request for this URI from offset 0.
                CacheManager.delete(ContentSource.requestUrl(_uri.toURL(), null, 0));

            } catch (MalformedURLException gotcha) {
                // not a valid http url, no data is cached
                return;
            }
        }
    }

    /**
     * Returns whether the context (native pointer) belonging to this object is
     * still usable.
     * @return
     */
    public boolean contextStillUsable() {
        return _mp4SplitContextStillUsable.get();
    }

    /**
     * Allow the context (native pointer) belonging to this object to be shutdown.
     */
    public void prepareContextShutdown() {
        // Marks the context unusable but does not free it; callers check contextStillUsable and
        // getContextReservations before shutdown.
        _mp4SplitContextStillUsable.set(false);
    }

    /**
     * Reserve a context usage.
     * @return
     */
    public int reserveContext() {
        // Returns the count after incrementing; each call should be paired with unreserveContext.
        return _reservationCounter.incrementAndGet();
    }

    /**
     * Unreserve a context usage.
     * @return
     */
    public int unreserveContext() {
        return _reservationCounter.decrementAndGet();
    }

    public int getContextReservations() {
        return _reservationCounter.get();
    }

}
