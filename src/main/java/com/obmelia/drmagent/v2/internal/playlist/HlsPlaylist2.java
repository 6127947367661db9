/*
 * Turns HLS playlist text into a tree of HlsPlaylist2 objects. The text is either given to the
 * constructor or fetched over HTTP on the first parse. A master playlist holds variant children
 * from EXT-X-STREAM-INF tags and rendition children from EXT-X-MEDIA tags, while a media playlist
 * holds MediaSegment entries built from EXTINF tags. parse walks the text line by line, reports
 * each tag to an optional PlaylistParserCallback, and parses children right away only when eager
 * is false. Offsets, durations, counters and the done flag are instance fields, so a second parse
 * does nothing until reset clears them. findPlayableSegment and isPlayable descend through the
 * first variant of each level, and cache entries are keyed by the parent's URL plus the playlist's
 * own.
 */
package com.obmelia.drmagent.v2.internal.playlist;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContent.AudioTrack;
import com.obmelia.drmagent.v2.DRMContent.SubtitleTrack;
import com.obmelia.drmagent.v2.DRMContent.VideoCodec;
import com.obmelia.drmagent.v2.DRMContent.VideoQualityLevel;
import com.obmelia.drmagent.v2.DRMContentType;
import com.obmelia.drmagent.v2.internal.HttpDataRetriever.RetrievalRequest;
import com.obmelia.drmagent.v2.internal.HttpDataRetriever.RetrievalResult;
import com.obmelia.drmagent.v2.internal.DRMAgentImpl;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.DrmBackend;
import com.obmelia.drmagent.v2.internal.VideoQualityLevelHelper2;
import com.obmelia.drmagent.v2.internal.VideoQualityLevelHelper2.CodecInfo;
import com.obmelia.drmagent.v2.internal.VideoQualityLevelHelper2.Resolution;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayerProperties;
import com.obmelia.drmagent.v2.internal.subtitle.MediaDescriptorParseException;
import com.obmelia.drmagent.v2.internal.subtitle.MediaSegment;
import com.obmelia.drmagent.v2.internal.subtitle.UrlResource;
import com.obmelia.drmagent.v2.utils.VideoQualityLevelHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.obmelia.drmagent.v2.internal.HttpDataRetriever.HttpMethod.GET;
import static com.obmelia.drmagent.v2.internal.HttpDataRetriever.retrieve;
import static com.obmelia.drmagent.v2.internal.DRMUtilities.checkNotNull;
import static com.obmelia.drmagent.v2.internal.DRMUtilities.isDetailLogging;
import static com.obmelia.drmagent.v2.internal.DRMUtilities.logDebug;
import static com.obmelia.drmagent.v2.internal.DRMUtilities.logError;
import static com.obmelia.drmagent.v2.internal.DRMUtilities.logErrorWithCause;

/**
 * Parses an HLS playlist into objects that can be easily accessed.
 */
public final class HlsPlaylist2 extends UrlResource {
  /**
   * Matches a whole EXTINF line, and group 1 is the signed decimal duration; anything after the
   * optional comma, such as a title, is ignored. For example "#EXTINF:9.009,Intro" yields 9.009
   * and "#EXTINF:10" yields 10.
   */
  public static final Pattern EXTINF_PATTERN = Pattern.compile("\\#EXTINF:([-+]?[0-9]*\\.?[0-9]+)[,]?.*");
  /**
   * Content-type strings of the four DRMContentType values that identify HLS playlists.
   */
  public static final List<String> HLS_MIME_TYPES = Arrays.asList(
      DRMContentType.DRM_MIMETYPE_M3U.getContentType(),
      DRMContentType.DRM_MIMETYPE_M3U8_APPLE.getContentType(),
      DRMContentType.DRM_MIMETYPE_M3U_AUDIO_ONLY.getContentType(),
      DRMContentType.DRM_MIMETYPE_M3U_ALT.getContentType()
  );
  /**
   * Stays true until an EXT-X-ENDLIST tag is seen, either in the main parse loop or in
   * countSkippedSegments; isLive reports it only for media playlists.
   */
  private boolean live = true;
  /**
   * When true, child playlists found in a master playlist are created but not parsed during this
   * parse; the value is copied to every child.
   */
  public boolean eager = true;
  /**
   * Set for children created from STREAM-INF or MEDIA tags, and also set by parse once an EXTINF
   * entry passes the skip count, so a playlist with segments is treated as a media playlist; it
   * changes the cache key, the eviction rules, skipping and isLive.
   */
  public boolean isVariant = false;
  /**
   * When false, one reusableSegment is overwritten for each EXTINF instead of storing segments, so
   * segments stays null and callbacks receive the same MediaSegment object every time.
   */
  private boolean collectSegments = true;
  /**
   * Set only on children created from EXT-X-MEDIA tags; mediaType selects which of audioTrack and
   * subtitleTrack is filled.
   */
  private boolean isRendition;
  private MediaType mediaType;

  private AudioTrack audioTrack;
  private SubtitleTrack subtitleTrack;
  private VideoQualityLevel qualityLevel;

  /**
   * Set from EXT-X-PLAYLIST-TYPE: TYPE_FIRST when the tag carries EVENT, TYPE_SECOND otherwise.
   */
  public int type = PlaylistType.TYPE_FIRST;
  /**
   * End of the last byte range seen, and the start used by the next EXT-X-BYTERANGE that has no
   * explicit offset.
   */
  private long byteOffset = 0;
  /**
   * Number of the first segment this playlist reports: the EXT-X-MEDIA-SEQUENCE value plus the
   * segments still left to skip when that tag is read.
   */
  private int mediaSequence = 0;
  private int version = 3;
  private int targetDuration = 0;
  /**
   * One entry reused for every EXT-X-KEY tag; parseKey clears and refills it, so the callback
   * receives the same object for each key.
   */
  private MediaEntry keyInfo = new MediaEntry();
  private int bandwidth = 0;
  private float totalDuration = 0f;
  /**
   * Sentinels that let the first segment duration replace both extremes; they keep these values
   * when no segment is parsed.
   */
  private float shortestSegment = Float.MAX_VALUE;
  private float longestSegment = Float.MIN_VALUE;
  private String sampleUri;

  private List<HlsPlaylist2> variants;
  private List<HlsPlaylist2> renditions;
  private HlsPlaylist2 parent;
  /**
   * Quality levels requested by the caller; when set and the callback is a ManifestListener, parse
   * keeps only variants whose actual bitrate matches one of them.
   */
  private List<DRMContent.VideoQualityLevel> qualityLevels = null;

  private List<MediaSegment> segments;

  /**
   * Counts kept segments whose URI resolves to an absolute URI, including those not stored when
   * collectSegments is false.
   */
  private int segmentCount;

  /**
   * Index into the segment list, taken from the SEQ attribute of EXT-X-AUTH-ENCRYPTED-SAMPLE; -1
   * means none was given.
   */
  private int selectedIndex = -1;

  public Map<String, Attribute> attributes;

  public String tagLine; // Tag line that declared this playlist
  private String uriText; // URI as written in the parent playlist

  public String query;
  public String playlistText;

  private boolean discontinuity;
  /**
   * One segment object recycled for each EXTINF when collectSegments is false.
   */
  private MediaSegment reusableSegment;
  /**
   * Last URL of the redirect chain from the fetch. When set, it replaces url as the base for
   * resolving relative entries, and a master playlist is evicted from the cache after parsing.
   */
  private URL redirectUrl = null;
  /**
   * Bitrate from EXT-X-INSIDE-ACTUAL-BITRATE, or the BANDWIDTH value when that tag is absent;
   * quality-level filtering compares against this value.
   */
  private int actualBitrate;
  /**
   * Extra bitrate added to each requested quality level before matching; -1 disables the
   * adjustment.
   */
  private int bitrateHeadroom = -1;

  /**
   * Tracks from EXT-X-MEDIA AUDIO and SUBTITLES tags, collected even when a tag has no URI and so
   * gives no rendition.
   */
  private List<AudioTrack> audioTracks = new ArrayList<AudioTrack>();
  private List<SubtitleTrack> subtitleTracks = new ArrayList<SubtitleTrack>();

  /**
   * Creates a playlist from already loaded playlist text.
   */
  public HlsPlaylist2(URL url, String playList) {
    // Delegates to the other constructor with initialScan false; because playlistText is set here,
    // parse uses this text and never fetches.
    this(url, false);
    checkNotNull("playList", playList);
    initBaseUrl(url);
    playlistText = playList;
  }

  public HlsPlaylist2(URL url, boolean initialScan) {
    super(url, initialScan);
    initBaseUrl(url);

  }

  /**
   * When the URL has no path, a slash is appended to the inherited url so relative entries resolve
   * beneath the host root; a MalformedURLException only prints a stack trace and leaves url
   * unchanged. The query of the given URL is kept separately.
   */
  private void initBaseUrl(URL url) {
    String path = url.getPath();
    if (path == null || path.trim().equals("")) {
      try {
        this.url = new URL(this.url.toString() + '/');
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }
    }

    query = url.getQuery();
  }


  /**
   * Works out how many of the oldest segments of a live media playlist to drop, so the remaining
   * duration is close to the targetLiveDuration property. The running sum is truncated to an int
   * at each addition, so 6.5 plus 6.5 counts as 6 and then 12. For example, ten 6-second segments
   * with a target of 30 give an average of 6 and (60 - 30) / 6 = 5 skipped. A playlist with
   * EXT-X-ENDLIST is marked as not live and nothing is skipped.
   */
  private int countSkippedSegments() throws Exception {
    int toSkip = 0;
    int targetDuration = NativePlayerProperties.getProperty(NativePlayerProperties.HlsProperties.targetLiveDuration);

    BufferedReader reader = new BufferedReader(new StringReader(playlistText));
    String current = reader.readLine();
    int segments = 0;
    int totalDuration = 0;
    while (current != null) {
      current = current.trim();
      if (current.startsWith("#EXTINF")) {
        segments++;
        totalDuration += parseSegmentDuration(current);
      } else if (current.startsWith("#EXT-X-ENDLIST")) {
        this.live = false;
        return 0;
      }
      current = reader.readLine();
    }

    // Skipping applies only when the summed duration exceeds the target, and the quotient is
    // truncated, so an excess smaller than one average segment skips nothing.
    if (totalDuration > targetDuration) {
      double avgDuration = (double) totalDuration / segments;
      toSkip = (int) ((totalDuration - targetDuration) / avgDuration);
    }

    return toSkip;
  }

  /**
   * Reset known data.
   * After this method is called, the instance is ready to parse the specified playlist again.
   * This allows the (re)use of the same java object for various streams.
   */
  public final void reset() {
    // Clearing done lets parse run again. playlistText, redirectUrl, keyInfo, selectedIndex,
    // sampleUri, qualityLevels, bitrateHeadroom and parent are left as they are, so a new parse
    // reuses the loaded text unless playlistText is replaced.
    done = false;

    live = true;
    isVariant = false;
    collectSegments = true;
    type = PlaylistType.TYPE_FIRST;
    segmentCount = 0;
    mediaSequence = 0;
    byteOffset = 0;
    targetDuration = 0;
    eager = true;
    tagLine = null;
    uriText = null;
    version = 3;
    discontinuity = false;
    bandwidth = 0;
    reusableSegment = null;

    totalDuration = 0f;
    shortestSegment = Float.MAX_VALUE;
    longestSegment = Float.MIN_VALUE;

    if (variants != null) {
      variants.clear();
    }
    if (attributes != null) {
      attributes.clear();
    }
    if (segments != null) {
      segments.clear();
    }

    if (audioTracks != null) {
      audioTracks.clear();
    }
    if (subtitleTracks != null) {
      subtitleTracks.clear();
    }

    isRendition = false;
    mediaType = null;
    audioTrack = null;
    subtitleTrack = null;

    if (renditions != null) {
      renditions.clear();
    }
  }

  /**
   * This finds a variant with the same {@link com.obmelia.drmagent.v2.DRMContent.VideoQualityLevel} considering
   * the bitrate and/or video profile and video profile levels.
   *
   * @param qualityLevel The {@link com.obmelia.drmagent.v2.DRMContent.VideoQualityLevel} to find.
   * @return An {@link HlsPlaylist2} that is a variant which {@link com.obmelia.drmagent.v2.DRMContent.VideoQualityLevel}
   * is equivalent to the one specified.
   */
  public final HlsPlaylist2 findVariant(VideoQualityLevel qualityLevel) {
    // Returns the first variant whose quality level VideoQualityLevelHelper judges equal; variants
    // must be non-null, so call this only on a master playlist that has been parsed.
    for (HlsPlaylist2 playlist : variants) {
      if (VideoQualityLevelHelper.isSameVideoQualityLevel(playlist.qualityLevel, qualityLevel)) {
        return playlist;
      }
    }

    return null;
  }

  public final VideoQualityLevel getQualityLevel() {
    return qualityLevel;
  }

  /**
   * Gets an {@link HlsPlaylist2} for a subtitle track.
   *
   * @param subtitleTrack The subtitle track for which to find an equivalent {@link HlsPlaylist2}.
   * @return The {@link HlsPlaylist2} which contains the subtitles for the specified subtitle track.
   */
  public final HlsPlaylist2 findSubtitleRendition(SubtitleTrack subtitleTrack) {
    // Playlists flagged as variants answer null without searching.
    if (isVariant) {
      return null;
    }

    if (hasRenditions()) {
      for (HlsPlaylist2 rendition : renditions) {
        if (rendition.mediaType == MediaType.SUBTITLES) {
          // Matches by track name only and returns the first SUBTITLES rendition with that name.
          if (rendition.subtitleTrack.mName.equals(subtitleTrack.mName)) {
            return rendition;
          }
        }
      }
    }

    return null;
  }

  /**
   * Gets an {@link HlsPlaylist2} for an audio track.
   *
   * @param qualityLevel The quality level whose variant's audio group is used when the default
   *                     audio track is requested.
   * @param audioTrack   The audio track for which to find an equivalent {@link HlsPlaylist2}.
   * @return The {@link HlsPlaylist2} which contains the audio for the specified audio track.
   */
  public final HlsPlaylist2 findAudioRendition(VideoQualityLevel qualityLevel, AudioTrack audioTrack) {
    if (isVariant) {
      return null;
    }

    // The default track is resolved through the variant for the quality level: its AUDIO attribute
    // names a group, and the rendition in that group with DEFAULT=YES wins. For example, a variant
    // with AUDIO="aac" picks the rendition with GROUP-ID="aac" and DEFAULT=YES.
    if (audioTrack == DRMContent.DEFAULT_AUDIO_TRACK) {
      HlsPlaylist2 variant = findVariant(qualityLevel);
      if (variant != null) {
        Map<String, Attribute> attributes = variant.getAttributes();
        if (attributes.containsKey("AUDIO")) {
          String group = attributes.get("AUDIO").value;

          if (hasRenditions()) {
            for (HlsPlaylist2 rendition : renditions) {
              if (rendition.mediaType == MediaType.AUDIO) {
                attributes = rendition.getAttributes();

                if (attributes.containsKey("GROUP-ID") && attributes.get("GROUP-ID").value.equals(group)) {
                  if (attributes.containsKey("DEFAULT") && "YES".equals(attributes.get("DEFAULT").value)) {
                    // Found the default of the group advertised by the variant.
                    return rendition;
                  }
                }
              }
            }
          }
        }
      }
    }

    // Fallback for any track, including the default one when no default rendition was found: the
    // first AUDIO rendition whose track name equals the requested one.
    if (hasRenditions()) {
      for (HlsPlaylist2 rendition : renditions) {
        if (rendition.mediaType == MediaType.AUDIO) {
          if (rendition.audioTrack.mName.equals(audioTrack.mName)) {
            return rendition;
          }
        }
      }
    }

    return null;
  }

  public final void setParent(HlsPlaylist2 parent) {
    this.parent = parent;
  }

  public final HlsPlaylist2 getParent() {
    return parent;
  }

  public final int getBandwidth() {
    return bandwidth;
  }

  public final float getTotalDuration() {
    return totalDuration;
  }

  public final boolean hasVariants() {
    return variants != null && !variants.isEmpty();
  }

  public final boolean hasRenditions() {
    return renditions != null && !renditions.isEmpty();
  }

  public final boolean hasSegments() {
    return segments != null && !segments.isEmpty();
  }

  public final List<AudioTrack> getAudioTracks() {
    return audioTracks;
  }

  public final List<SubtitleTrack> getSubtitleTracks() {
    return subtitleTracks;
  }

  public final MediaType getMediaType() {
    return mediaType;
  }

  public final AudioTrack getAudioTrack() {
    return audioTrack;
  }


  /**
   * Applies codec and resolution info
   *
   * @param qualityLevel The {@link VideoQualityLevel} to apply the data to.
   */
  public final void applyCodecInfo(final VideoQualityLevel qualityLevel) {
    CodecInfo codecs;
    Resolution resolution;

    // Reads CODECS and RESOLUTION from this playlist's own STREAM-INF attributes; a missing
    // attribute falls back to a default CodecInfo or Resolution object.
    Map<String, HlsPlaylist2.Attribute> attributes = getAttributes();

    HlsPlaylist2.Attribute attr = attributes.get("CODECS");
    if (attr == null) {
      codecs = new CodecInfo();
    } else {
      codecs = VideoQualityLevelHelper2.parseCodecs(attr.value);
    }

    attr = attributes.get("RESOLUTION");
    if (attr == null) {
      resolution = new Resolution();
    } else {
      resolution = VideoQualityLevelHelper2.parseResolution(attr.value);
    }

    // Codec, profile and level are copied only when a video codec was recognised, otherwise the
    // level keeps its previous values.
    if (codecs.videoCodec != VideoCodec.NONE) {
      qualityLevel.mVideoCodec = codecs.videoCodec;
      qualityLevel.mVideoProfile = codecs.profile;
      qualityLevel.mVideoProfileLevel = codecs.level;
    }

    // Width and height are always overwritten, so a missing RESOLUTION replaces them with the
    // values of a new Resolution.
    qualityLevel.mWidth = resolution.width;
    qualityLevel.mHeight = resolution.height;
  }

  /**
   * Fills keyInfo from an EXT-X-KEY line by attribute count. One attribute must be METHOD=NONE;
   * two or three must be METHOD=AES-128 with a URI, and a third attribute is read as IV and stored
   * as the entry name. Any other shape, or any exception such as a missing METHOD, goes to
   * onUnhandledEntry instead of onMediaEntry.
   */
  private void parseKey(String currentLine, PlaylistParserCallback callback, URI baseUri) {
    Map<String, HlsPlaylist2.Attribute> attributes = HlsPlaylist2.parseAttributes(currentLine);
    boolean processed = true;
    // Clears values left from the previous key tag, because keyInfo is shared.
    keyInfo.setLabel(null);
    keyInfo.setUri(null);
    keyInfo.setName(null);
    try {
      switch (attributes.size()) {
        case 1:
          if (attributes.get("METHOD").value.compareTo("NONE") == 0) {
            keyInfo.setLabel(attributes.get("METHOD").value);
          } else {
            processed = false;
          }
          break;
        case 2:
        case 3:
          if (attributes.get("METHOD").value.compareTo("AES-128") == 0) {
            keyInfo.setLabel(attributes.get("METHOD").value);
            keyInfo.setUri(new URI(attributes.get("URI").value));

            if (attributes.size() == 3) {
              keyInfo.setName(attributes.get("IV").value);
              processed = keyInfo.getName() != null;
            }
          } else {
            processed = false;
          }
          break;
        default:
          processed = false;
          break;
      }

      // Relative key URIs are resolved against baseUri, which is the redirect target when one
      // occurred.
      if (callback != null && processed) {
        if (keyInfo.getUri() != null && !DRMUtilities.isHttpUri(keyInfo.getUri())) {
          // Relative resolution for URI
          keyInfo.setUri(baseUri.resolve(keyInfo.getUri()));
        }
        callback.onMediaEntry(keyInfo);
      } else if (callback != null) {
        callback.onUnhandledEntry(currentLine);
      }
    } catch (Exception ex) {
      logErrorWithCause("PlayList", "Error occurred during parsing: " + ex.getMessage(), ex);
      if (callback != null) {
        callback.onUnhandledEntry(currentLine);
      }
    }
  }

  /**
   * Parses the playlist once: it fetches the text if needed, checks the EXTM3U header, then
   * handles each line by tag prefix, building children and segments and notifying the callback.
   * Afterwards it filters variants by quality level, reports stream info, evicts cache entries and
   * sets done, so later calls return at once. Any exception evicts this playlist's cache entry and
   * is rethrown with done still false, so parse can be called again.
   */
  public final void parse(final PlaylistParserCallback callback) throws Exception {
    long start;

    try {
      if (done) {
        return;
      }

      start = System.currentTimeMillis();

      // Fetched only when no text was supplied; the response bytes are decoded with the platform
      // default charset and then passed through filterDescriptorString.
      if (playlistText == null) {
        long ms = System.currentTimeMillis();

        RetrievalResult result = retrieve(new RetrievalRequest(
            cacheKey(this),
            GET,
            url,
            0,
            true
        ), listener);

        playlistText = new String(result.data);

        // Relative entries must resolve against the final redirect target, so the last URL of the
        // chain is kept.
        if (!result.redirects.isEmpty()) {
          redirectUrl = result.redirects.get(result.redirects.size() - 1);
          logDebug("PlayList", "Playlist load ended in redirect, will set the base url to that of the redirection end: " + redirectUrl);
        }

        logDebug("PlayList", "Playlist retrieved in " + (System.currentTimeMillis() - ms) + " millisecond(s)");

        playlistText = DRMAgentImpl.filterDescriptorString(playlistText, url);
      }

      BufferedReader reader = new BufferedReader(new StringReader(playlistText));
      URI baseUri;

      // We check here if we've been redirected or not and set up the baseUri accordingly.
      if (redirectUrl != null) {
        logDebug("PlayList", "Playlist has redirected content, will use last known URL: " + redirectUrl);
        baseUri = redirectUrl.toURI();
      } else {
        baseUri = url.toURI();
      }

      // Skipping applies only to playlists flagged as media playlists before parsing, and only
      // when supportsNativeSkip allows it; countSkippedSegments may also mark the playlist as not
      // live.
      int toSkip = 0;
      if (isVariant && supportsNativeSkip()) {
        toSkip = countSkippedSegments();
      }

      String currentLine = reader.readLine();
      // The first line must begin with #EXTM3U, and an empty text fails here too.
      if (currentLine == null || !currentLine.startsWith("#EXTM3U")) {
        throw new MediaDescriptorParseException("#EXTM3U not found", url);
      }

      if (callback != null) {
        callback.onStart(url, playlistText.length());
      }

      currentLine = reader.readLine();
      // originalMediaSeqNumber plus i numbers every EXTINF entry, skipped ones included, so
      // segment numbers follow the playlist's own sequence.
      int originalMediaSeqNumber = 0;
      int i = 0;
      int remainingToSkip = toSkip;
      while (currentLine != null) {
        currentLine = currentLine.trim();

        // A STREAM-INF tag describes the variant whose URI is on the next line that is neither
        // empty nor an actual-bitrate tag.
        if (currentLine.startsWith("#EXT-X-STREAM-INF")) {
          String currentLocation = reader.readLine();
          int actualBitrate = -1;

          while ((currentLocation != null) && (currentLocation.startsWith("#EXT-X-INSIDE-ACTUAL-BITRATE:") ||
              currentLocation.isEmpty())) {
            if (currentLocation.startsWith("#EXT-X-INSIDE-ACTUAL-BITRATE:")) {
              // The tag's value is parsed as an attribute list, and its first attribute name is
              // read as the integer bitrate.
              actualBitrate = Integer.parseInt(parseAttributes(currentLocation).keySet().iterator().next());
              logDebug("PlayList", "Extracted actual bitrate: " + actualBitrate);
            }

            currentLocation = reader.readLine();
          }

          if (currentLocation != null) {
            // A leading ./ is dropped before resolving; a URI that does not resolve to an absolute
            // URI is ignored without any callback.
            if (currentLocation.startsWith("./")) {
              currentLocation = currentLocation.substring(2);
            }

            String location = currentLocation.trim();

            URI resolvedVariantUri = baseUri.resolve(new URI(location));
            if (resolvedVariantUri.isAbsolute()) {
              HlsPlaylist2 childPlaylist = new HlsPlaylist2(resolvedVariantUri.toURL(), false);

              if (listener != null) {
                childPlaylist.setListener(listener);
              }

              // The child keeps its declaring tag and the attributes parsed from it, which
              // applyCodecInfo and findAudioRendition read later.
              childPlaylist.tagLine = currentLine;
              childPlaylist.uriText = location;
              childPlaylist.isVariant = true;
              childPlaylist.collectSegments = collectSegments;
              childPlaylist.eager = eager;
              childPlaylist.attributes = parseAttributes(currentLine);

              try {
                // A missing BANDWIDTH falls back to the actual bitrate, which is -1 when none was
                // given; a malformed BANDWIDTH leaves bandwidth at 0.
                Attribute attribute = childPlaylist.getAttributes().get("BANDWIDTH");
                if (attribute != null) {
                  childPlaylist.bandwidth = Integer.parseInt(attribute.value);
                } else {
                  logError("PlayList", "No bandwidth attribute present in playlist");
                  childPlaylist.bandwidth = actualBitrate;
                }
              } catch (NumberFormatException ignored) {
                logError("PlayList", "Variant playlist " + location + " does not define a BANDWIDTH attribute");
              }

              // The explicit tag wins. For example, BANDWIDTH=1200000 with an actual bitrate of
              // 1000000 gives 1000000, and without the tag it gives 1200000.
              childPlaylist.actualBitrate = (actualBitrate != -1) ? actualBitrate : childPlaylist.bandwidth;
              // Width and height start at 0 and are filled in by applyCodecInfo once the child is
              // accepted.
              childPlaylist.qualityLevel = new VideoQualityLevel(DRMContent.VideoProfile.UNKNOWN,
                  DRMContent.VideoProfileLevel.UNKNOWN,
                  childPlaylist.bandwidth,
                  0,
                  0
              );

              // Child playlists are only loaded right away when not in eager mode.
              boolean skipLoad = eager;
              if (callback != null) {
                if (!skipLoad) {
                  childPlaylist.parse(callback);
                }

                // While quality levels are requested, the ManifestListener is told not to include
                // variant playlists itself; the filter after the loop writes the kept ones and
                // turns inclusion back on.
                if (qualityLevels != null && callback instanceof ManifestListener) {
                  ((ManifestListener) callback).setIncludeVariantPlaylists(false);
                }

                // The callback may substitute the child or return null to drop it; only a non-null
                // result gets codec info and is added as a variant.
                childPlaylist = callback.onVariantPlaylist(childPlaylist);

                if (childPlaylist != null) {
                  childPlaylist.applyCodecInfo(childPlaylist.qualityLevel);
                  addVariant(childPlaylist);
                }
              } else {
                if (!skipLoad) {
                  childPlaylist.parse(callback);
                }

                childPlaylist.applyCodecInfo(childPlaylist.qualityLevel);
                addVariant(childPlaylist);
              }
            }
          }
        } else if (currentLine.startsWith("#EXTINF")) {
          // The line after EXTINF may be further tags, handled by the loop below, before the
          // segment URI.
          String segmentLine = reader.readLine().trim();

          // Each EXTINF takes the next number in the sequence, even when it is skipped.
          int currentSequence = originalMediaSeqNumber + (i++);
          long byteRangeStart = -1;
          long byteRangeLength = -1;

          // Consume the tags that precede the segment URI.
          while (true) {
            // A byte range given without an @offset continues from the end of the previous range
            // in this playlist, so byteOffset advances past every range. For example, "1000"
            // followed by "500" gives ranges starting at 0 and at 1000.
            if (segmentLine.startsWith("#EXT-X-BYTERANGE")) {
              Map<String, Attribute> attributes = parseAttributes(segmentLine);
              if (!attributes.isEmpty()) {
                String[] bFoo = attributes.keySet().iterator().next().trim().split("@");
                byteRangeLength = Long.parseLong(bFoo[0]);

                // With an explicit offset such as "500@2000", the range starts at 2000 and the
                // next implicit range starts at 2500.
                if (bFoo.length == 2) {
                  byteRangeStart = Long.parseLong(bFoo[1]);
                  byteOffset = byteRangeStart + byteRangeLength;
                } else {
                  byteRangeStart = byteOffset;

                  byteOffset += byteRangeLength;
                }
              }
            } else if (segmentLine.startsWith("#EXT-X-KEY")) {
              // A key tag between EXTINF and its URI is handled as at top level; other tags are
              // reported as unhandled and blank lines are skipped.
              parseKey(segmentLine, callback, baseUri);
            } else if (segmentLine.startsWith("#")) {
              if (callback != null) {
                callback.onUnhandledEntry(segmentLine);
              }
            } else if (segmentLine.trim().length() > 0) {
              break;
            }

            segmentLine = reader.readLine().trim();
          }

          // The oldest segments are dropped here, after their tags have been read so the reader
          // stays aligned; each skip calls onClose on the callback.
          if (remainingToSkip > 0) {
            remainingToSkip--;
            if (callback != null) {
              callback.onClose();
            }

            currentLine = reader.readLine();

            continue;
          }

          // Reaching a kept segment marks this playlist as a media playlist, which later affects
          // onSegmentInfo, cache eviction and isLive.
          isVariant = true;

          if (segmentLine != null) {
            if (segmentLine.startsWith("./")) {
              segmentLine = segmentLine.substring(2);
            }

            String location = segmentLine.trim();
            URI resolvedSegmentUri = baseUri.resolve(new URI(location));
            // Segments whose URI does not resolve to an absolute URI are dropped without a
            // callback and are not counted.
            if (!resolvedSegmentUri.isAbsolute()) {
              currentLine = reader.readLine();
              continue;
            }

            MediaSegment mediaSegment;
            // With collectSegments off, the same object is reused and its URL replaced; its byte
            // range values are overwritten only when this entry has a range.
            if (collectSegments) {
              mediaSegment = new MediaSegment(resolvedSegmentUri.toURL());
            } else {
              if (reusableSegment == null) {
                reusableSegment = new MediaSegment(resolvedSegmentUri.toURL());
              }
              mediaSegment = reusableSegment;
              mediaSegment.setUrl(resolvedSegmentUri.toURL());
            }

            if (byteRangeStart != -1 && byteRangeLength != -1) {
              mediaSegment.setByteRangeStart(byteRangeStart);
              mediaSegment.setByteRangeLength(byteRangeLength);
            }

            mediaSegment.setLocation(location);
            mediaSegment.setSegmentNumber(currentSequence);
            mediaSegment.setTag(currentLine);

            // The duration comes from the EXTINF line, not the URI line, and a line the pattern
            // rejects stops the whole parse.
            float f = parseSegmentDuration(currentLine);

            if (f == -1) {
              logError("PlayList", "No duration could be extracted from media segment tag: " + currentLine);
              throw new MediaDescriptorParseException(
                  "No duration could be extracted from media segment tag: " + currentLine,
                  url
              );
            }

            // Start times add up in playlist order: segments of 6, 6 and 4 seconds start at 0, 6
            // and 12 and total 16. Skipped segments add nothing, so times count from the first
            // kept segment.
            mediaSegment.setStartsAt(totalDuration);
            totalDuration += f;
            mediaSegment.setTotalDuration(f);

            // Segments take this playlist's bandwidth, which stays 0 unless set by the master's
            // STREAM-INF or by setBandwidth.
            mediaSegment.setBitRate(bandwidth);

            if (f < shortestSegment) {
              shortestSegment = f;
            }

            if (f > longestSegment) {
              longestSegment = f;
            }

            if (collectSegments) {
              if (segments == null) {
                segments = new ArrayList<MediaSegment>();
              }

              mediaSegment.setParent(this);
              segments.add(mediaSegment);
            }
            segmentCount++;

            if (callback != null) {
              callback.onMediaSegment(mediaSegment);
            }
          }
        } else if (currentLine.startsWith("#EXT-X-KEY")) {
          parseKey(currentLine, callback, baseUri);
        } else if (currentLine.startsWith("#EXT-X-AUTH-ENCRYPTED-SAMPLE")) {
          // SEQ wins over URI when both are given; SEQ becomes a list index used by
          // findPlayableSegment, and a tag with neither stops the parse.
          Map<String, Attribute> attributes = parseAttributes(currentLine);
          if (attributes.containsKey("SEQ")) {
            String seq = attributes.get("SEQ").value;

            try {
              selectedIndex = Integer.parseInt(seq);
            } catch (NumberFormatException ignore) {
              logError(
                  "PlayList",
                  "Could not extract sequence number from encrypted sample tag, bad format: " + seq
              );
              throw new MediaDescriptorParseException(
                  "Could not extract sequence number from encrypted sample tag, bad format: " + seq,
                  url
              );
            }
          } else if (attributes.containsKey("URI")) {
            sampleUri = attributes.get("URI").value;
          } else {
            logError("PlayList", "Found encrypted sample tag but both URI and SEQ attributes are missing");
            throw new MediaDescriptorParseException(
                "Found encrypted sample tag but both URI and SEQ attributes are missing",
                url
            );
          }
        } else if (currentLine.startsWith("#EXT-X-PLAYLIST-TYPE")) {
          Map<String, Attribute> attributes = parseAttributes(currentLine);
          this.type = attributes.containsKey("EVENT") ? PlaylistType.TYPE_FIRST : PlaylistType.TYPE_SECOND;
          if (callback != null) {
            callback.onUnknownTag(this.type, currentLine);
          }
        } else if (currentLine.startsWith("#EXT-X-ENDLIST")) {
          // isVariant is passed as it stands at this point of the parse.
          this.live = false;
          if (callback != null) {
            callback.onEndOfList(isVariant, currentLine);
          }
        } else if (currentLine.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
          // mediaSequence counts from the first segment that will be kept: a sequence of 100 with
          // 5 segments to skip reports 105. The offset uses the skip count still left when this
          // tag is read, so the tag is expected before the first EXTINF.
          Map<String, Attribute> attributes = parseAttributes(currentLine);
          if (!attributes.isEmpty()) {
            originalMediaSeqNumber = Integer.parseInt(attributes.keySet().iterator().next());
            this.mediaSequence = originalMediaSeqNumber + remainingToSkip;
          }

          if (callback != null) {
            callback.setMediaSequence(this.mediaSequence);
          }
        } else if (currentLine.startsWith("#EXT-X-VERSION")) {
          Map<String, Attribute> attributes = parseAttributes(currentLine);
          if (!attributes.isEmpty()) {
            this.version = Integer.parseInt(attributes.keySet().iterator().next());
          }

          if (callback != null) {
            callback.setVersion(this.version);
          }
        } else if (currentLine.startsWith("#EXT-X-TARGETDURATION")) {
          Map<String, Attribute> attributes = parseAttributes(currentLine);
          if (!attributes.isEmpty()) {
            this.targetDuration = Integer.parseInt(attributes.keySet().iterator().next());
          }

          if (callback != null) {
            callback.setTargetDuration(this.targetDuration);
          }
        } else if (currentLine.startsWith("#EXT-X-MEDIA")) {
          // This branch is reached only after EXT-X-MEDIA-SEQUENCE was tested above, since that
          // tag also starts with #EXT-X-MEDIA. TYPE is required, and AUDIO and SUBTITLES also need
          // LANGUAGE and NAME; a missing one throws and fails the parse.
          Map<String, Attribute> attributes = parseAttributes(currentLine);

          SubtitleTrack subtitleTrack = null;
          AudioTrack audioTrack = null;

          Attribute attribute = attributes.get("TYPE");
          MediaType mediaType = MediaType.fromString(attribute.value);

          switch (mediaType) {
            case AUDIO:
              audioTrack = new AudioTrack(
                  attributes.get("LANGUAGE").value,
                  attributes.get("NAME").value,
                  Arrays.asList(DRMContent.DEFAULT_AUDIO_QUALITY_LEVEL)
              );

              audioTracks.add(audioTrack);
              break;
            case SUBTITLES:
              subtitleTrack = new SubtitleTrack(
                  attributes.get("LANGUAGE").value,
                  attributes.get("NAME").value
              );

              subtitleTracks.add(subtitleTrack);
              break;
            default:
              logError("PlayList", "Unhandled EXT-X-MEDIA type: " + attribute.value);
              break;
          }

          // A track without URI stays in the track list but gets no rendition playlist.
          if (!attributes.containsKey("URI")) {
            if (callback != null) {
              callback.onUnhandledEntry(currentLine);
            }

            currentLine = reader.readLine();
            continue;
          }

          String uri = attributes.get("URI").value;
          URI resolvedRenditionUri = baseUri.resolve(new URI(uri));
          if (resolvedRenditionUri.isAbsolute()) {
            // Renditions are set up like variants, flagged as media playlists and sharing the
            // listener and load settings, but they skip the callback's accept step and are always
            // added after onMediaPlaylist.
            HlsPlaylist2 media = new HlsPlaylist2(resolvedRenditionUri.toURL(), false);
            media.isRendition = true;
            media.mediaType = mediaType;

            switch (mediaType) {
              case AUDIO:
                media.audioTrack = audioTrack;
                break;
              case SUBTITLES:
                media.subtitleTrack = subtitleTrack;
                break;
            }

            if (listener != null) {
              media.setListener(listener);
            }

            media.tagLine = currentLine;
            media.uriText = uri;
            media.isVariant = true;
            media.collectSegments = collectSegments;
            media.eager = eager;
            media.attributes = attributes;

            boolean skipLoad = eager;

            if (!skipLoad) {
              media.parse(callback);
            }

            if (callback != null) {
              callback.onMediaPlaylist(media);
            }

            if (renditions == null) {
              renditions = new ArrayList<HlsPlaylist2>();
            }

            media.parent = this;
            renditions.add(media);
          }
        } else if (currentLine.startsWith("#EXT-X-DISCONTINUITY")) {
          discontinuity = true;
          if (callback != null) {
            callback.onComplete();
          }
        } else {
          // Any other non-blank line, including comments and unknown tags, goes to
          // onUnhandledEntry.
          if (callback != null && currentLine != null && !currentLine.trim().isEmpty()) {
            callback.onUnhandledEntry(currentLine);
          }
        }
        currentLine = reader.readLine();
      }

      // For each requested quality level in order, keeps the first variant whose actualBitrate
      // equals that level's bitrate exactly. Variants that match no level are dropped, and a
      // variant that matches two levels is kept twice.
      if (qualityLevels != null && callback instanceof ManifestListener) {
        if (variants != null) {
          // Filter to keep only eligible qualities
          List<HlsPlaylist2> newVariants = new ArrayList<HlsPlaylist2>();
          if (variants.size() > 1) {
            for (int ii = 0, len = qualityLevels.size(); ii < len; ii++) {
              for (int jj = 0, len2 = variants.size(); jj < len2; jj++) {
                // For example, a level of 1,000,000 with headroom 200,000 must match an actual
                // bitrate of 1,320,000 after the int cast.
                int bitrate = qualityLevels.get(ii).mBitRate;
                if (bitrateHeadroom != -1) {
                  // Add the headroom plus a 10% margin
                  bitrate = (int) ((bitrate + bitrateHeadroom) * 1.1);
                }

                HlsPlaylist2 variant = variants.get(jj);

                // Match against the actual bitrate of the variant
                if (bitrate == variant.actualBitrate) {
                  newVariants.add(variant);
                  ((ManifestListener) callback).writeVariantPlaylist(variant);
                  break;
                }
              }
            }
          } else {
            // A single variant is kept and selected regardless of the requested quality levels.
            newVariants.add(variants.get(0));
            ((ManifestListener) callback).writeVariantPlaylist(variants.get(0));
          }

          // Replaces the variant list, which is empty if nothing matched.
          variants = newVariants;
        }

        ((ManifestListener) callback).setIncludeVariantPlaylists(true);
      }

      // The duration is reported rounded to whole seconds, so 17.6 becomes 18.
      if (isVariant && callback != null) {
        callback.onSegmentInfo(bandwidth, live, segmentCount, Math.round(totalDuration));
      }

      if (callback != null) {
        callback.onStreamInfo(this);
      }

      // Evict media playlists, and redirected ones, from the cache so a later parse fetches them again.
      if (isVariant) {
        // With a callback, eviction depends only on the callback not being closed; without one,
        // only live media playlists are evicted, and a master playlist is evicted only when it was
        // redirected.
        if (callback != null) {
          if (!callback.isClosed()) {
            CacheManager.delete(cacheKey(this));
          }
        } else if (isVariant && live) {
          CacheManager.delete(cacheKey(this));
        }
      } else if (redirectUrl != null) {
        CacheManager.delete(cacheKey(this));
      }

      logDebug("PlayList", "Playlist parsed in " + (System.currentTimeMillis() - start) + " millisecond(s)");

      if (isVariant && isDetailLogging()) {
        logDebug("PlayList", "Playlist  Information");
        logDebug("PlayList", "    Playlist Type:                          %s", isVariant ? "VARIANT" : "ROOT_LOCK");

        if (isVariant) {
          logDebug("PlayList", "    Bandwidth                               %d", bandwidth);
          logDebug("PlayList", "    Live:                                   %s", isVariant && live ? "Yes" : "No");
          logDebug("PlayList", "    Number of Segments:                     %d", segmentCount);
          // Skip details are logged only for live playlists that dropped segments; the range ends
          // at the last number assigned, which is the original sequence plus entries seen minus
          // one.
          if (isLive() && toSkip > 0) {
            logDebug("PlayList", "    Original Media Sequence Number:         %d", originalMediaSeqNumber);
            logDebug(
                "PlayList",
                "    Original Media Sequence Number Range:   %d-%d",
                originalMediaSeqNumber,
                originalMediaSeqNumber + i - 1
            );
            logDebug("PlayList", "    Number of Segments Skipped:             %d", toSkip);
          }
          logDebug("PlayList", "    Media Sequence Number:                  %d", mediaSequence);
          logDebug("PlayList", "    Media Sequence Number Range:            %d-%d", mediaSequence, originalMediaSeqNumber + i - 1);
          logDebug("PlayList", "    Target Duration                         %d", targetDuration);
          logDebug("PlayList", "    Longest segment:                        %f", longestSegment);
          logDebug("PlayList", "    Shortest segment:                       %f", shortestSegment);
          logDebug("PlayList", "    Total duration:                         %f", totalDuration);
        }
      }

      done = true;
    } catch (DRMAgentException ex) {
      logErrorWithCause("PlayList", "Error occurred during parsing: " + ex.getMessage(), ex);
      CacheManager.delete(cacheKey(this));

      throw ex;
    } catch (Exception ex) {
      logErrorWithCause("PlayList", "Error occurred during parsing: " + ex.getMessage(), ex);
      CacheManager.delete(cacheKey(this));

      throw ex;
    }
  }

  /**
   * Decides whether parse may drop the oldest segments of a live media playlist through
   * countSkippedSegments.
   */
  public static boolean supportsNativeSkip() {
    // By default, assume that NXP_LIFEVIBES does not support this and other players do.
    boolean support = DRMUtilities.getMediaPlayerType() != DrmBackend.NXP_LIFEVIBES;

    // Let the property's value override the default if it was set.
    if (NativePlayerProperties.hasProperty(NativePlayerProperties.HlsProperties.skipSegmentsInLive)) {
      support = NativePlayerProperties.getProperty(NativePlayerProperties.HlsProperties.skipSegmentsInLive);
    }

    return support;
  }


  /**
   * Returns -1 for a line the pattern does not fully match, such as "#EXTINF:abc", and parse
   * treats -1 as an error.
   */
  private static float parseSegmentDuration(String tagLine) {
    Matcher matcher = EXTINF_PATTERN.matcher(tagLine);
    if (matcher.matches()) {
      return Float.parseFloat(matcher.group(1));
    }

    return -1;
  }

  /**
   * Creates the list on first use and sets the child's parent to this playlist, which the child's
   * cache key depends on.
   */
  private void addVariant(HlsPlaylist2 playlist) {
    if (variants == null) {
      variants = new ArrayList<HlsPlaylist2>();
    }

    playlist.parent = this;
    variants.add(playlist);
  }

  public final Map<String, Attribute> getAttributes() {
    // Returns an empty map rather than null for playlists created without a declaring tag, such as
    // the root.
    return attributes == null ? Collections.<String, Attribute>emptyMap() : attributes;
  }

  public static Map<String, Attribute> parseAttributes(String line) {
    return new AttributeListParser().parse(line);
  }

  /**
   * Parses without a callback; children are still created, and they are parsed only when eager is
   * false.
   */
  public final void parse() throws Exception {
    parse(null);
  }

  public final List<MediaSegment> getSegments() {
    return segments == null ? Collections.<MediaSegment>emptyList() : segments;
  }

  public final List<HlsPlaylist2> getVariants() {
    return variants == null ? Collections.<HlsPlaylist2>emptyList() : variants;
  }

  public final List<HlsPlaylist2> getRenditions() {
    return renditions == null ? Collections.<HlsPlaylist2>emptyList() : renditions;
  }

  /**
   * Descends through the first variant of each level until it finds a playlist with segments,
   * without parsing anything. The pick is the SEQ index, else a segment built from the sample URI
   * resolved against that playlist's URL, else a segment chosen by liveness. It is returned only
   * if it carries a PlayReady header.
   */
  public final MediaSegment findPlayableSegment() throws Exception {
    HlsPlaylist2 playable = this;

    while (!playable.hasSegments()) {
      if (playable.hasVariants()) {
        playable = playable.getVariants().get(0);
      } else {
        return null;
      }
    }

    MediaSegment segment = null;
    if (playable.selectedIndex != -1) {
      // The SEQ value indexes the stored segment list, so it counts from the first kept segment,
      // not from the media sequence.
      if (playable.selectedIndex < 0 || playable.selectedIndex >= playable.getSegments().size()) {
        logError("PlayList", "Encrypted sample sequence number out of range: " + playable.selectedIndex);
        return null;
      }
      segment = playable.getSegments().get(playable.selectedIndex);
    } else if (playable.sampleUri != null) {
      URI sampleUri = new URI(playable.sampleUri);
      if (!sampleUri.isAbsolute()) {
        sampleUri = playable.url.toURI().resolve(sampleUri);
      }

      segment = new MediaSegment(sampleUri.toURL());
      segment.setParent(playable);
    } else if (playable.isLive()) {
      // Live playlists use their first segment, others their last one.
      segment = playable.getSegments().get(0);
    } else {
      segment = playable.getSegments().get(playable.getSegments().size() - 1);
    }

    return segment.hasPlayReadyHeader() ? segment : null;
  }

  /**
   * Checks whether a segment carrying a PlayReady header can be found.
   *
   * @return The answer to the question "Is this stream already playable?"
   * @throws Exception Thrown if an unrecoverable error happens.
   */
  public final boolean isPlayable() throws Exception {
    HlsPlaylist2 playlist = this;

    // A root master playlist is not parsed here, so it must have been parsed earlier for variants
    // to exist; parse returns at once for playlists already done.
    do {
      // Media playlists only know their segments once parsed.
      if (playlist.isVariant) {
        playlist.parse(null);
      }

      if (playlist.hasSegments()) {
        return playlist.findPlayableSegment() != null;
      }

      // Continue the lookup with the first variant, if any.
      if (playlist.hasVariants()) {
        playlist = playlist.getVariants().get(0);
      } else {
        break;
      }
    } while (true);

    return false;
  }

  /**
   * Refreshes the content of this and sub-playlists: prefetches the first segment found
   * and evicts the playlists from the cache.
   *
   * @return True if a variant or a segment was found.
   */
  public final boolean refresh() {
    boolean ret = false;
    if (hasVariants()) {
      for (HlsPlaylist2 variant : variants) {
        // With the short-circuit, once one variant returns true the later variants are not
        // refreshed at all.
        ret = ret || variant.refresh();
      }
    }

    // Only the first segment is prefetched, and only when no variant has already reported success;
    // ret then stays true.
    if (hasSegments()) {
      for (MediaSegment segment : segments) {
        if (!ret) {
          segment.prefetch();
        }
        ret = true;
      }
    }

    // Each refreshed playlist's cache entry is evicted whatever the result.
    CacheManager.delete(cacheKey(this));

    return ret;
  }

  /**
   * A root playlist is keyed by its own URL and no range. A child is keyed by its parent's URL,
   * with its own URL as the range when it is flagged as a variant, so all children of one master
   * share a location and differ by range.
   */
  private static String cacheKey(HlsPlaylist2 playlist) {
    URL location;

    if (playlist.parent == null) {
      location = playlist.url;
    } else {
      location = playlist.parent.url;
    }

    String range = null;
    if (playlist.isVariant) {
      range = playlist.url.toString();
    }

    return CacheManager.makeKeyWithRange(location.toString(), range, null);
  }

  public final MediaSegment getFirstSegment() {
    // Throws when segments were never collected, which is the case before parsing and when
    // collectSegments is off.
    if (segments == null) {
      throw new IllegalStateException("No media segments available");
    }

    return segments.get(0);
  }

  public final boolean isLive() {
    // Only media playlists count as live, and live stays true unless ENDLIST was seen.
    return isVariant && live;
  }

  public final void setBandwidth(int bandwidth) {
    this.bandwidth = bandwidth;
  }

  public final String getUriText() {
    return uriText;
  }

  public final URL getRedirectUrl() {
    return redirectUrl;
  }

  public final void setActualBitrate(int actualBitrate) {
    this.actualBitrate = actualBitrate;
  }

  public final int getActualBitrate() {
    return actualBitrate;
  }

  public final void setBitrateHeadroom(int bitrateHeadroom) {
    this.bitrateHeadroom = bitrateHeadroom;
  }

  public final void setQualityLevels(List<VideoQualityLevel> qualityLevels) {
    this.qualityLevels = qualityLevels;
  }

  /**
   * One parsed attribute from a tag line; the lookups in this class read only its value field.
   */
  public static final class Attribute {
    public String name;
    public String rawValue;
    public String value;

    public Attribute(String name, String value, String rawValue) {
      this.name = name;
      this.rawValue = rawValue;
      this.value = value;
    }
  }
}
