/*
 * Wraps the native MP4 layer: it creates a native context for a manifest, pulls the client
 * manifest, variant playlists, fragments, TS segments, key track details and the license location
 * out of it, and releases it. The context is identified by an int pointer stored on the
 * MP4Manifest, where zero means no context. Callers that read through the pointer first take a
 * reservation under the manifest's monitor and give it back in a finally block. releaseContext
 * waits on that monitor until the reservation count drops to zero, and only then frees the native
 * side. HTTP fetches made by the native layer are cached per thread, switched on around each
 * native call and always switched off again.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.mp4;

import android.util.Pair;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMHeaderInfo;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.NativeErrorCode;
import com.obmelia.drmagent.v2.internal.subtitle.SubtitleConverter;
import com.obmelia.drmagent.v2.internal.subtitle.SubtitleManager;
import com.obmelia.drmagent.v2.internal.subtitle.TtmlExtractor;
import com.obmelia.drmagent.v2.internal.pool.ObjectPool;
import com.obmelia.drmagent.v2.internal.nativeplayer.TSSegmentInfo;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingHelper;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingManifest2;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * A class providing communication features with the native MP4 layer.
 */
public class MP4NativeBridge {

  private static String LOG_TAG = "MP4NativeBridge";

  /**
   * Flag word handed to nativeCreateMP4Context when MP4NativePlayerHelper creates its context.
   */
  public static int    sDefaultFlags          = 0;

  public static boolean sInMemoryCachingEnabled = false;

  /**
   * Builds a manifest, creates its native context and parses the client manifest the native layer
   * returns. If that data is null, the manifest comes back unparsed. Synchronized on the class, so
   * it never overlaps createContext, retrieveVariantPlaylist, retrieveTrackInfos or
   * retrieveLicenseUrl.
   */
  public static synchronized MP4Manifest createManifest(final URI uri, final DRMContentFormat contentFormat, final boolean useInMemoryCache, final int flags) throws Exception {
    final MP4Manifest mp4Manifest = new MP4Manifest(uri, contentFormat, useInMemoryCache);

    DRMUtilities.logDebug(LOG_TAG, "Creating MP4 context");

    // Enable HTTP caching (if applicable)
    final boolean notLocalFile = DRMUtilities.isHttpUri(mp4Manifest.getURI());
    // Caching only applies to HTTP URIs; the same two flags are passed to disableCaching so that
    // the matching mode is the one switched off.
    enableCaching(notLocalFile, useInMemoryCache);

    byte[] clientManifestData = null;
    try {
      // The manifest object is handed to the native call, and its context pointer is read right
      // after, so the new context is reached through the manifest.
      nativeCreateMP4Context(uri.toString(), mp4Manifest.isPIFF(), flags, mp4Manifest);
      DRMUtilities.logDebug(LOG_TAG, "MP4 context creation completed: 0x%x)", mp4Manifest.getMP4SplitContextPtr());

      // Read the client manifest
      clientManifestData = nativeRetrieveClientManifest(mp4Manifest.getMP4SplitContextPtr());
    }
    finally {
      // Disable HTTP caching (if applicable)
      disableCaching(notLocalFile, useInMemoryCache);
    }

    if (clientManifestData != null) {
      mp4Manifest.parse(clientManifestData);
    }
    return mp4Manifest;
  }

  /**
   * Mirrors enableCaching branch for branch. Calling it with different arguments than the enable
   * call would leave one per-thread caching mode switched on for this thread.
   */
  private static void disableCaching(final boolean notLocalFile, final boolean useInMemoryCache) {
     // Disable HTTP caching (if applicable)
     if (notLocalFile) {
       if (useInMemoryCache) {
         DRMAgentNativeBridge.disableInMemoryHTTPCachingForThread();
       }
       else {
         DRMAgentNativeBridge.disableHTTPCachingForThread();
       }
     }
  }

  private static void enableCaching(final boolean notLocalFile, final boolean useInMemoryCache) {

    // Enable HTTP caching (if applicable)
    if (notLocalFile) {
      if (useInMemoryCache) {
        DRMAgentNativeBridge.enableInMemoryHTTPCachingForThread();
      }
      else {
        DRMAgentNativeBridge.enableHTTPCachingForThread();
      }
    }
  }

  /**
   * Creates a native context only when the manifest has none (pointer 0). A manifest already set
   * up by createManifest is left as is, so calling this twice costs nothing.
   */
  public static synchronized void createContext(final MP4Manifest mp4Manifest, final boolean useInMemoryCache, final int flags) throws Exception {
    final int mp4SplitContextPtr = mp4Manifest.getMP4SplitContextPtr();
    if (mp4SplitContextPtr == 0) {
      DRMUtilities.logDebug(LOG_TAG, "Creating MP4Split context");

      // Enable HTTP caching (if applicable)
      final boolean notLocalFile = DRMUtilities.isHttpUri(mp4Manifest.getURI());
      enableCaching(notLocalFile, useInMemoryCache);

      try {
        nativeCreateMP4Context(mp4Manifest.getURI().toString(), mp4Manifest.isPIFF(), flags, mp4Manifest);
        DRMUtilities.logDebug(LOG_TAG, "MP4Split context created @ 0x%x", mp4Manifest.getMP4SplitContextPtr());
      }
      finally {
        // Disable HTTP caching (if applicable)
        disableCaching(notLocalFile, useInMemoryCache);
      }
    }
    else {
      DRMUtilities.logDebug(LOG_TAG, "MP4Split context already available @ 0x%x", mp4SplitContextPtr);
    }
  }

  /**
   * reserveContext sits before the try, so when it throws because the context is shutting down, no
   * unreserve runs for a reservation that was never taken. The caching toggle is nested inside the
   * reservation.
   */
  public static synchronized String retrieveVariantPlaylist(final MP4Manifest mp4Manifest, final String reference) {
    String retValue = null;
    reserveContext(mp4Manifest);
    try {
      // Enable HTTP caching (if applicable)
      final boolean notLocalFile = DRMUtilities.isHttpUri(mp4Manifest.getURI());
      enableCaching(notLocalFile, mp4Manifest.useInMemoryCacheOnly());
      try {
        retValue = nativeRetrieveVariantPlaylist(mp4Manifest.getMP4SplitContextPtr(), reference);
      }
      finally {
        // Disable HTTP caching (if applicable)
        disableCaching(notLocalFile, mp4Manifest.useInMemoryCacheOnly());
      }
    }
    finally {
      unreserveContext(mp4Manifest);
    }
    return retValue;
  }

  /**
   * Not synchronized on the class; only the reservation guards the pointer, so fragment fetches
   * can run alongside the class-synchronized calls. The buffer in the returned pair belongs to the
   * caller, and the Integer gives the number of valid bytes.
   */
  public static Pair<ByteBuffer, Integer> retrieveFragment(final MP4Manifest mp4Manifest, final String fileName, final boolean keepTfraBoxes) throws IOException {
    Pair<ByteBuffer, Integer> bufferInfo = null;

    reserveContext(mp4Manifest);
    try {
      bufferInfo = nativeRetrieveFragment(mp4Manifest.getMP4SplitContextPtr(), fileName, keepTfraBoxes);
    }
    catch (final Exception e) {

      // Check if the thread was interrupted
      if (Thread.currentThread().isInterrupted()) {
        DRMUtilities.logError(LOG_TAG, "Interrupted during fragment retrieval");
      }
      // Every native failure becomes an IOException. An interrupt is only logged, and the thread's
      // interrupt flag is left set.
      throw new IOException("Error during fragment retrieval: " + e.getMessage(), e);
    }
    finally {
      unreserveContext(mp4Manifest);
    }

    return bufferInfo;
  }

  /**
   * Marks the context as shutting down, then blocks until all reservations are returned before
   * freeing it. It holds the manifest monitor throughout, except while inside wait().
   */
  public static void releaseContext(final MP4Manifest mp4Manifest) {
    synchronized(mp4Manifest) {
      mp4Manifest.prepareContextShutdown();

      // Wait until all pending reservations are released
      int reservations = mp4Manifest.getContextReservations();
      while (reservations != 0) {
        try {
          // wait() releases the monitor so unreserveContext can enter, decrement the count and
          // notify. An interrupt is logged and the loop keeps waiting.
          mp4Manifest.wait();
        }
        catch (InterruptedException e) {
          DRMUtilities.logError(LOG_TAG, "Error while waiting for context to be released");
        }
        reservations = mp4Manifest.getContextReservations();
      }

      final int mp4SplitContextPtr = mp4Manifest.getMP4SplitContextPtr();
      if (mp4SplitContextPtr != 0) {
        DRMUtilities.logDebug(LOG_TAG, "Releasing MP4 context @ %d", mp4SplitContextPtr);
        // The pointer is cleared before the native cleanup, so later readers see no context. A
        // second releaseContext call finds 0 and skips the cleanup.
        mp4Manifest.setMP4SplitContextPtr(0);
        nativeCleanup(mp4SplitContextPtr);
      }
    }
  }

  /**
   * The usability check and the increment happen under the same monitor that releaseContext holds.
   * A reservation therefore can't slip in between its shutdown mark and its count check.
   */
  private static void reserveContext(final MP4Manifest mp4Manifest) {
    synchronized(mp4Manifest) {
      if (!mp4Manifest.contextStillUsable()) {
        throw new DRMAgentException("No context available to reserve", DRMError.INVALID_STATE);
      }
      mp4Manifest.reserveContext();
    }
  }

  private static void unreserveContext(final MP4Manifest mp4Manifest) {
    synchronized(mp4Manifest) {
      mp4Manifest.unreserveContext();
      // Wakes a thread waiting in releaseContext so it can re-read the reservation count.
      mp4Manifest.notify();
    }
  }

  /**
   * Converts one HLS segment request into TS data from the native layer, applying the selected
   * audio track. On success the segment's data reference and size are carried in the returned
   * TSSegmentInfo.
   */
  public static TSSegmentInfo retrieveTSSegment(final MP4Manifest manifest,
                                                final DRMContent.AudioTrack audioTrack,
                                                final List<DRMHeaderInfo> headerInfos,
                                                String filePath,
                                                final boolean passHeaders,
                                                final boolean forceWait) {
    reserveContext(manifest);
    try {
      final TSSegmentInfo tsSegmentInfo = new TSSegmentInfo();

      // Requesting an alternate audio track: rewrite the segment path accordingly
      final DRMContent.AudioTrack defaultTrack = manifest.getAudioTracks().get(0);
      if (defaultTrack != audioTrack) {
        filePath = filePath.replace(manifest.getFileName() + "-" + defaultTrack.mName, manifest.getFileName() + "-" + audioTrack.mName);
      }

      final int result = nativeRetrieveTSSegment(manifest.getMP4SplitContextPtr(), headerInfos.toArray(new DRMHeaderInfo[headerInfos.size()]), filePath,
                                                 passHeaders, forceWait, manifest.isPIFF(), tsSegmentInfo);
      final DRMError drmError = NativeErrorCode.toDrmError(result);

      // These four errors are rethrown with their own DRMError. Any other code, including ones
      // missing from this switch, falls through to the generic UNEXPECTED_CONTENT_ERROR below.
      switch(drmError) { // No default on purpose: unlisted errors are handled below
        case SUCCESS:
          return tsSegmentInfo;
        case NO_RIGHTS:
          throw new DRMAgentException("No rights", drmError);
        case IO_HTTP_ERROR:
          throw new DRMAgentException("HTTP error", drmError);
        case IO_NETWORK_ERROR:
          throw new DRMAgentException("Network error", drmError);
        case POLICY_CHECK_FAILURE:
          throw new DRMAgentException("Policy check failed", drmError);
      }

      DRMUtilities.logError(LOG_TAG, "Error while retrieving media segment: " + result + " drmError: " + drmError);
      throw new DRMAgentException("Error while retrieving media segment: " + result + " drmError: " + drmError, DRMError.UNEXPECTED_CONTENT_ERROR);
    }
    finally {
      unreserveContext(manifest);
    }
  }

  /**
   * Holds the key ID, track ID and IV size that the native layer reports for each track. Equality
   * and hashing cover all three fields, and a null keyID matches only another null keyID.
   */
  public static class MP4TrackInfo {
    public String keyID;
    public int trackID;
    public int ivSize;

    public MP4TrackInfo(final String keyID, final int trackID, final int ivSize) {
      this.keyID = keyID;
      this.trackID = trackID;
      this.ivSize = ivSize;
    }

    @Override
    public String toString() {
      return "MP4TrackInfo{" +
          "ivSize=" + ivSize +
          ", trackID=" + trackID +
          ", keyID='" + keyID + '\'' +
          "} " + super.toString();
    }

    @Override
    public boolean equals(final Object o) {
      boolean retVal = true;
      if (this != o) {
        if (!(o instanceof MP4TrackInfo)) {
          retVal = false;
        }
        else {
          final MP4TrackInfo that = (MP4TrackInfo)o;
          if (ivSize != that.ivSize) {
            retVal = false;
          }
          else if (trackID != that.trackID) {
            retVal = false;
          }
          else if (keyID != null ? !keyID.equals(that.keyID) : that.keyID != null) {
            retVal = false;
          }
        }
      }

      return retVal;
    }

    @Override
    public int hashCode() {
      int result = ivSize;
      result = 31 * result + trackID;
      result = 31 * result + (keyID != null ? keyID.hashCode() : 0);
      return result;
    }
  }

  public static synchronized List<MP4TrackInfo> retrieveTrackInfos(final MP4Manifest mp4Manifest) {
    final List<MP4TrackInfo> retValue = nativeRetrieveAvailableKeyIdentifiers(mp4Manifest.getMP4SplitContextPtr());
    return retValue;
  }

  /**
   * Builds the license URL by putting the native base location after the "playready-license." host
   * prefix and the APID in the path. It returns null when either value is null.
   */
  public static synchronized URL retrieveLicenseUrl(final MP4Manifest mp4Manifest) {
    reserveContext(mp4Manifest);
    try {
      final String baseLocation = nativeRetrieveBaseLocation(mp4Manifest.getMP4SplitContextPtr());
      final String apid = nativeRetrieveAPID(mp4Manifest.getMP4SplitContextPtr());

      if (apid != null && baseLocation != null) {
        return new URL(String.format("http://playready-license.%s/%s", baseLocation, apid));
      }

    }
    catch (final Exception e) {
      // Any failure while reading or formatting becomes the fixed default URL for CFF content and
      // a DRMAgentException for everything else. The return inside the catch still runs the
      // finally block, so the reservation is released.
      if (mp4Manifest.isCFF()) { // CFF content falls back to the default location
        try {
          return new URL(String.format("http://playready-license/"));
        }
        catch (final Exception ue) {
          // Reported by the exception below
        }
      }
      throw new DRMAgentException("Error while retrieving license acquisition location URL", DRMError.UNEXPECTED_CONTENT_ERROR);
    }
    finally {
      unreserveContext(mp4Manifest);
    }

    return null;
  }

  /**
   * Finds the subtitle chunk whose time matches the video chunk at sequenceNumber and fetches and
   * converts it at most once per stream and start time, as tracked by SubtitleManager. The
   * resulting subtitles are added to the content.
   */
  public static void addSubtitles(final MP4Manifest mp4Manifest, final DRMContentImpl contentImpl, final DRMContent.SubtitleTrack trackInfo,
                                  final int sequenceNumber) {
    final SmoothStreamingManifest2 clientManifest = mp4Manifest.getClientManifest();
    final SmoothStreamingManifest2.Chunk2 videoChunk = clientManifest.getFirstVideoStream().getChunks().get(sequenceNumber);

    final SmoothStreamingManifest2.StreamIndex subTitleStream = clientManifest.findTextStream(trackInfo.mName);

    final SmoothStreamingManifest2.Chunk2 subTitleChunk = SmoothStreamingHelper.findChunkAtTime(subTitleStream.getChunks(), videoChunk.getStartTime());

    final SubtitleManager subtitleManager = contentImpl.getSubtitleManager();
    if (!subtitleManager.isSeen(subTitleStream.getName(), subTitleChunk.getStartTime())) {
      String fileMpegFragmentPath =
          SmoothStreamingHelper.expandUrlTemplate(subTitleStream.getUrl(), subTitleStream.getQualityLevels().get(0), subTitleChunk.getStartTime(), subTitleChunk.getIndex().intValue());

      // keepTfraBoxes is true here, while the bytes are then handed to TtmlExtractor.
      final Pair<ByteBuffer, Integer> bufferInfo = nativeRetrieveFragment(mp4Manifest.getMP4SplitContextPtr(), fileMpegFragmentPath, true);

      final byte[] subtitlesData = new byte[bufferInfo.second];
      // The bytes have to be copied out before the buffer goes back to the pool, because the pool
      // may hand it to another user. The rewind makes the copy start at byte 0, and the copy takes
      // exactly bufferInfo.second bytes.
      bufferInfo.first.rewind();
      bufferInfo.first.get(subtitlesData);
      ObjectPool.getByteBufferPool().release(bufferInfo.first);

      final List<TtmlExtractor.Chunk2> rawChunks = TtmlExtractor.extract(subtitlesData);
      // The chunk start time is divided by 10000 before conversion, so a start time of 20000000 is
      // passed as 2000.
      final List<Subtitle> subtitles = SubtitleConverter.convert(trackInfo.mName, rawChunks, subTitleChunk.getStartTime() / 10000);
      subtitleManager.markSeen(subTitleStream.getName(), subTitleChunk.getStartTime());
      contentImpl.addSubtitles(subtitles);
    }
  }

  private static native int nativeCleanup(int mp4SplitContextPtr);

  private native static void nativeCreateMP4Context(String fileName, boolean isPIFF, int flags, MP4Manifest manifest);

  private native static List<MP4TrackInfo> nativeRetrieveAvailableKeyIdentifiers(int mp4SplitContextPtr);

  private native static String nativeRetrieveAPID(int mp4SplitContextPtr);

  private native static String nativeRetrieveBaseLocation(int mp4SplitContextPtr);

  private native static byte[] nativeRetrieveClientManifest(int mp4SplitContextPtr);

  private native static Pair<ByteBuffer, Integer> nativeRetrieveFragment(int mp4SplitContextPtr, String fileName, boolean keepTfraBoxes);

  private native static String nativeRetrieveVariantPlaylist(int mp4SplitContextPtr, String fileName);

  /**
   * Returns a native error code that is read through NativeErrorCode.toDrmError, and fills the
   * TSSegmentInfo passed in.
   */
  private native static int nativeRetrieveTSSegment(int mp4SplitContextPtr, DRMHeaderInfo[] headerInfos, String segmentFileName, boolean passHeaders,
                                                    boolean forceWait, boolean isPIFF, TSSegmentInfo tsSegmentInfo);
}
