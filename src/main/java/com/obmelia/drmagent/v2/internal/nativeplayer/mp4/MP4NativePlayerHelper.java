/*
 * Serves an MP4 manifest to a native HLS player through a local proxy: the native layer generates
 * the HLS variant playlists and TS segments from the MP4 data on request. createInstance builds
 * the proxy and helper, and initialize runs onInitialize, which creates the MP4 context and
 * selects the first audio track. onStart loads a starting variant playlist, and buildPlaylistUrl
 * serves later playlist requests. Segment requests reach MediaSegmentRequestHandler, which
 * optionally attaches subtitles and fetches the TS data through MP4NativeBridge. onRelease frees
 * the context, after waiting for in-flight bridge calls to finish.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.mp4;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMHeaderInfo;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.nativeplayer.AbstractNativePlayer;
import com.obmelia.drmagent.v2.internal.nativeplayer.TSSegmentInfo;
import com.obmelia.drmagent.v2.internal.nativeplayer.URLMapper;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.AbstractRequestHandler;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.ProxyClass;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.RequestHandler;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingHelper;
import com.obmelia.drmagent.v2.internal.playlist.HlsPlaylist2;
import com.obmelia.drmagent.v2.internal.playlist.PlaylistParserAdapter;
import com.obmelia.drmagent.v2.internal.playlist.PlaylistParserCallback;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The MP4 profile incarnation of the {@linkplain AbstractNativePlayer native player helper}.
 */
public final class MP4NativePlayerHelper extends AbstractNativePlayer {

  /**
   * Shared with MP4NativeBridge; it carries the native context pointer and the reservation count
   * that every bridge call depends on.
   */
  private final MP4Manifest _mp4Manifest;

  public static String TAG = "MP4NativePlayerHelper";

  /**
   * Constructor.
   * <p>
   * Instances are created via {@linkplain #createInstance(DRMContentImpl, java.util.List, URL, UUID, int, MP4Manifest)}.
   *
   * @param initialHeaders the initial list of {@linkplain DRMHeaderInfo DRM header information}.
   * @param sourceHlsUrl   the source {@linkplain URL HLS URL}.
   * @param manifestId the manifestId
   * @param proxyClass the {@linkplain ProxyClass HTTP proxy} for playlist interception.
   * @param mp4Manifest the MP4Manifest
   *
   * @throws Exception on failure
   */
  private MP4NativePlayerHelper(List<DRMHeaderInfo> initialHeaders, URL sourceHlsUrl, UUID manifestId, ProxyClass proxyClass, MP4Manifest mp4Manifest) throws Exception {
    super(sourceHlsUrl, initialHeaders, manifestId, proxyClass, false);
    _mp4Manifest = mp4Manifest;
  }


  /**
   * createContext does nothing if the manifest already has a context. The audio track list and the
   * first track's quality levels must be non-empty, or get(0) throws.
   */
  @Override
  protected final void onInitialize() throws Exception {

    // Enable mapping control
    enableActiveMapping();

    DRMUtilities.logDebug(TAG, "Initializing with URL: " + url);

    // Create the MP4 context
    MP4NativeBridge.createContext(_mp4Manifest, CacheManager.inMemoryMode, MP4NativeBridge.sDefaultFlags);

    // Force audio selection
    selectAudio(_mp4Manifest.getAudioTracks().get(0), _mp4Manifest.getAudioTracks().get(0).getAudioQualityLevels().get(0));
  }

  @Override
  protected final void onStart() throws Exception {
    if (isProxyEnabled()) {

      // Retrieve the lowest quality video stream
      final DRMContent.VideoQualityLevel qualityLevel = SmoothStreamingHelper.findLowestQualityLevel(_mp4Manifest.getClientManifest());

      final DRMContent.AudioTrack audioTrack = _mp4Manifest.getAudioTracks().get(0);
      final String fileName = _mp4Manifest.getFileName() + "-" + audioTrack.mName + "%3D" + getAudioTrack().getAudioQualityLevels().get(0).mBitRate + "-"  +
                              _mp4Manifest.getClientManifest().getFirstVideoStream().getName() + "%3D" + qualityLevel.mBitRate + ".m3u8";

      // Enable HTTP caching (if applicable)
      if (isStreamEnded()) {
        DRMAgentNativeBridge.enableHTTPCachingForThread();
      }

      String playlist;
      try {
        playlist = MP4NativeBridge.retrieveVariantPlaylist(_mp4Manifest, fileName);
      }
      finally {
        // Disable HTTP caching
        DRMAgentNativeBridge.disableHTTPCachingForThread();
      }
      final HlsPlaylist2 hlsPlaylist = new HlsPlaylist2(url, playlist);
      loadPlaylist(hlsPlaylist);
    }
  }

  @Override
  protected final List<DRMContent.VideoQualityLevel> loadVideoQualityLevels() throws Exception {
    // Reports one fixed video level; the variant playlists served by buildPlaylistUrl come
    // straight from the native layer.
    return Arrays.asList(new DRMContent.VideoQualityLevel[] { DRMContent.SINGLE_VIDEO_QUALITY_LEVEL });
  }

  @Override
  protected final List<DRMContent.SubtitleTrack> loadSubtitleTracks() throws Exception {
    return _mp4Manifest.getSubtitles();
  }

  @Override
  protected final List<DRMContent.AudioTrack> loadAudioTracks() throws Exception {
    return _mp4Manifest.getAudioTracks();
  }

  /**
   * Nothing is done here; the selected track is read per segment through getAudioTrack(), and
   * retrieveTSSegment rewrites the segment path from it.
   */
  @Override
  protected final void onAudioSelected(final DRMContent.AudioTrack audioTrack, final DRMContent.AudioQualityLevel audioQualityLevel) {
  }


  /**
   * Only logs; the native context stays alive until onRelease.
   */
  @Override
  protected final void onStop() {
    DRMUtilities.logDebug(TAG, "Stopping operations : " + _mp4Manifest.getMP4SplitContextPtr());
  }

  @Override
  protected final void onRelease() {
    // May block until every reservation taken by a running segment or playlist request has been
    // returned.
    MP4NativeBridge.releaseContext(_mp4Manifest);
  }

  /**
   * Asks the native layer for the playlist named by the last path segment of the mapped URL. A URL
   * ending in "/movie-eng%3D128000-video%3D400000.m3u8" yields that file name. The parsed content
   * reaches the caller through parserCallback, and the returned string stays null.
   */
  @Override
  public final String buildPlaylistUrl(final URLMapper.MappedEntry mappedEntry, final PlaylistParserCallback parserCallback) throws Exception {
    String retValue = null;

    // Enable HTTP caching (if applicable)
    if (isStreamEnded()) {
      DRMAgentNativeBridge.enableHTTPCachingForThread();
    }

    try {
      final URL url = new URL(mappedEntry.url);
      final String fileName = url.getPath().substring(url.getPath().lastIndexOf("/") + 1);

      final String playlist = MP4NativeBridge.retrieveVariantPlaylist(_mp4Manifest, fileName);

      // A null result from the native layer becomes a DRMAgentException rather than being handed
      // to the parser.
      if (playlist == null) {
        throw new DRMAgentException("Error while retrieving variant playlist data");
      }

      DRMUtilities.logDebug(TAG, "Playlist generated: " + playlist);
      final HlsPlaylist2 hlsPlaylist = new HlsPlaylist2(url, playlist);

      hlsPlaylist.parse(parserCallback);
    }
    finally {
      // Disable HTTP caching
      DRMAgentNativeBridge.disableHTTPCachingForThread();
    }
    return retValue;
  }

  @Override
  public final boolean isKeyRotationEnabled() {
    return true;
  }

  /**
   * Creates and initializes an instance of a {@linkplain AbstractNativePlayer native player helper}.
   *
   * @param contentImpl          the {@linkplain DRMContentImpl content implementation} to allow the native player to communicate
   *                             with.
   * @param initialHeadersInfo   the initial list of {@linkplain DRMHeaderInfo DRM header information} blocks extracted from the
   *                             source content.
   * @param sourceHlsUrl         the source {@linkplain URL HLS URL}.
   * @param manifestId the manifestId
   * @param receivedHttpProxyPort the HTTP proxy port information if received during the initialization
   * @param mp4Manifest the MP4Manifest
   *
   * @return the {@linkplain AbstractNativePlayer native player helper} instance.
   * @throws Exception on failure
   */
  public static AbstractNativePlayer createInstance(final DRMContentImpl contentImpl, final List<DRMHeaderInfo> initialHeadersInfo, final URL sourceHlsUrl, final UUID manifestId, final int receivedHttpProxyPort, final MP4Manifest mp4Manifest) throws Exception {
    // contentImpl is assigned before initialize() so the instance is complete before
    // initialization starts. The segment handler later passes it to addSubtitles.
    DRMUtilities.logDebug(TAG, "Initializing");
    final ProxyClass proxy = new ProxyClass(sourceHlsUrl, manifestId, receivedHttpProxyPort, 1);
    MP4NativePlayerHelper nativePlayerHelper = new MP4NativePlayerHelper(initialHeadersInfo, sourceHlsUrl, manifestId, proxy, mp4Manifest);
    nativePlayerHelper.contentImpl = contentImpl;
    nativePlayerHelper.initialize();
    DRMUtilities.logDebug(TAG, "Initialized");
    return nativePlayerHelper;
  }

  @Override
  public final String toString() {
    final StringBuilder sb = new StringBuilder("PIFFNativePlayerHelper{");
    sb.append("_mp4Manifest=").append(_mp4Manifest);
    sb.append("} ").append(super.toString());
    return sb.toString();
  }

  /**
   * Filters variant playlists by their CODECS attribute. A playlist is kept only when CODECS
   * contains "avc". Missing or non-video CODECS return null, which drops the playlist. A video
   * playlist without "mp4a" is still kept but logged.
   */
  @Override
  protected final PlaylistParserCallback createPlaylistParser() {
    return new PlaylistParserAdapter() {
      @Override
      public final HlsPlaylist2 onVariantPlaylist(HlsPlaylist2 variantPlaylist) {
        HlsPlaylist2 retValue = null;

        final Map<String, HlsPlaylist2.Attribute> attributes = variantPlaylist.getAttributes();
        // Make sure we only retain playlists of video streams: CODECS="avc1.640020"
        if (attributes.containsKey("CODECS")) {
          final HlsPlaylist2.Attribute attribute = attributes.get("CODECS");
          if (attribute.value.contains("avc")) {
            if (!attribute.value.contains("mp4a")) {
              DRMUtilities.logError(MP4NativePlayerHelper.TAG,
                                    "Playlist does not contain any audio stream based on its attributes- will proceed but there will be no audio: %s",
                                    attributes);
            }

            retValue = super.onVariantPlaylist(variantPlaylist);
          }
          else {
            DRMUtilities.logDebug(MP4NativePlayerHelper.TAG, "Dropping non-video stream playlist based on its attributes: %s", attributes);
          }
        }
        return retValue;
      }
    };
  }

  @Override
  protected final void prepareProxy() {
    proxy.setRequestHandler(new MediaSegmentRequestHandler(this));
  }

  /**
   * Answers proxy requests for media segments with TS data produced by the native layer. Any
   * failure leaves as a DRMAgentException.
   */
  final class MediaSegmentRequestHandler extends AbstractRequestHandler {
    private String TAG = "PIFFProxyRequestHandler";

    public MediaSegmentRequestHandler(final AbstractNativePlayer nativePlayerHelper) {
      super(nativePlayerHelper);
    }

    @Override
    protected final void handleMediaSegment(final URLMapper.MappedEntry mappedEntry, final RequestHandler.ContentResponse response) {
      try {
        final String path = new URL(mappedEntry.url).getPath();
        final String fileName = path.substring(path.lastIndexOf("/") + 1);

        DRMUtilities.logDebug(TAG, "Retrieving segment reference for: %s (@ %d - %f)", fileName, mappedEntry.mediaSequenceNumber, mappedEntry.startsAt);

        // When the stream has ended, a segment still being written to the cache is waited for. The
        // key is built from the source URL and "GET: " plus the segment URL.
        if (MP4NativePlayerHelper.this.isStreamEnded()) {
          DRMUtilities.logDebug(TAG, "In download and play mode, will check if we need to wait for an ongoing download");
          final String requestKey = "GET: " + mappedEntry.url.toString();
          final String cacheKey = CacheManager.makeKeyWithRange(MP4NativePlayerHelper.this.url.toString(), requestKey, null);
          if (CacheManager.isDownloading(cacheKey)) {
            // The loop sleeps first and then re-checks, and counter-- runs only while a download
            // is still in progress. From 50 this allows at most 51 sleeps of 100 ms, about 5.1
            // seconds. After that it goes on without the entry.
            int counter = 50;
            final long started = System.currentTimeMillis();
            do {
              try {
                Thread.sleep(100);
              }
              catch (final InterruptedException e) {
                DRMUtilities.logErrorWithCause(TAG, "Interrupted while waiting for cached entry" + e.getMessage(), e);
                // The rethrown InterruptedException is wrapped by the generic catch at the bottom
                // into UNEXPECTED_CONTENT_ERROR.
                throw e;
              }
            } while (CacheManager.isDownloading(cacheKey) && counter-- > 0);
            final long elapsed = System.currentTimeMillis() - started;
            DRMUtilities.logDebug(TAG, "Waited %d milliseconds", elapsed);
          }
        }

        // Enable HTTP caching (if applicable)
        if (MP4NativePlayerHelper.this.isStreamEnded()) {
          DRMAgentNativeBridge.enableHTTPCachingForThread();
        }

        // The inner try keeps a subtitle failure from blocking the segment: it is logged and the
        // video segment is still served.
        try {
          try {
            final DRMContent.SubtitleTrack subtitleTrack = MP4NativePlayerHelper.this.getSubtitleTrack();
            if (MP4NativePlayerHelper.this._mp4Manifest.getClientManifest().hasSubtitleStreams() && subtitleTrack != null) {
              MP4NativeBridge.addSubtitles(MP4NativePlayerHelper.this._mp4Manifest, MP4NativePlayerHelper.this.contentImpl, subtitleTrack, mappedEntry.mediaSequenceNumber);
            }
          }
          catch (final Exception e) {
            DRMUtilities.logErrorWithCause(TAG, "Error while preparing subtitles: " + e.getMessage(), e);
          }

          // Header blocks are passed to the native layer only when at least one is known.
          // forceWait is always true from this handler.
          final boolean passHeaders = MP4NativePlayerHelper.this.headerInfos.size() > 0;
          final TSSegmentInfo tsSegmentInfo = MP4NativeBridge.retrieveTSSegment(MP4NativePlayerHelper.this._mp4Manifest, MP4NativePlayerHelper.this.getAudioTrack(),
                                                                                MP4NativePlayerHelper.this.headerInfos, fileName, passHeaders, true);

          // The native data reference moves to the response, which is told not to release a buffer
          // of its own. Clearing the fields afterward leaves the response as the only holder of
          // the reference.
          response.releaseBuffer = false;
          response.dataReference = tsSegmentInfo._dataReference;
          response.contentLength = tsSegmentInfo._segmentSize;
          response.handled = true;
          tsSegmentInfo._dataReference = 0;
          tsSegmentInfo._segmentSize = 0;
        }
        finally {
          // Disable HTTP caching (if applicable)
          if (MP4NativePlayerHelper.this.isStreamEnded()) {
            DRMAgentNativeBridge.disableHTTPCachingForThread();
          }
        }
      }
      catch (final DRMAgentException drmAgentException) {
        // DRMAgentException is rethrown unchanged so its specific DRMError, such as NO_RIGHTS, is
        // not replaced by the generic wrapping below.
        throw drmAgentException;
      }
      catch (final Exception e) {
        throw new DRMAgentException("Error occurred while retrieving segment: " + e.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR, e);
      }
    }
  }
}
