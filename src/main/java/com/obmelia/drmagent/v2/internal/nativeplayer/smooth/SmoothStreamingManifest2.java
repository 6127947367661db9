/*
 * Turns a Smooth Streaming manifest, as raw bytes or fetched over HTTP through the cache, into a
 * tree of ManifestElement objects and answers playback queries about it. parseElements walks the
 * XML with a pull parser and a stack: each recognised start tag pushes a new element that reads
 * its own attributes, and each end tag pops it and hands it to its parent. The root
 * SmoothStreamingMedia sorts stream indexes into video, audio and text lists, while audio and text
 * indexes also become DRMContent track descriptions. A live manifest can be re-fetched or re-read
 * later; the new chunks are then renumbered so their indexes continue the old sequence. media,
 * audioTracks, subtitleTracks and lastParseTime are replaced together after each successful parse,
 * and every query method reads media.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.smooth;

import android.util.Pair;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentImpl;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.HttpDataRetriever;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.streams.StreamBufferUtils;
import com.obmelia.drmagent.v2.utils.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Represents a parsed Smooth Streaming manifest.
 */
public final class SmoothStreamingManifest2 {

    /**
     * Shared placeholder level whose bitrate is 0 and whose other fields are null.
     */
    public static final QualityLevel DEFAULT_QUALITY_LEVEL = new QualityLevel(0);

    /**
     * Root of the last successful parse; it is null until parseXml succeeds, so every query below
     * depends on parse or fetch having completed.
     */
    private SmoothStreamingMedia media;
    /**
     * Manifest location used to build the cache key for re-fetching and clearing; after a
     * redirected fetch it holds the final redirect target.
     */
    private URL url;

    private List<DRMContent.AudioTrack> audioTracks;
    private List<DRMContent.SubtitleTrack> subtitleTracks;
    /**
     * Wall-clock milliseconds at the end of the last parse; reparseIfStale compares against it to
     * throttle re-fetching.
     */
    private long lastParseTime;

    private SmoothStreamingManifest2(URL url) {
        this.url = url;
    }

    public List<StreamIndex> getAudioStreams() {
        return media.getAudioStreams();
    }

    public List<QualityLevel> getVideoQualityLevels() {
        // Only the first video stream is consulted; with no video stream the result is an
        // immutable empty list.
        return media.getVideoStreams().isEmpty() ? Collections.<QualityLevel>emptyList() : media.getVideoStreams().get(0).getQualityLevels();
    }

    public static String getManifestCacheKey(URL url) {
        // The same key is built in fetch, reparseIfStale and clearCache, so all three address one
        // cache entry for a given URL.
        return CacheManager.makeKeyWithRange(url.toString(), "MEDIA-DESCRIPTOR", null);
    }

    /**
     * Parses the supplied bytes as an SmoothStreaming manifest.
     *
     * @param descriptorBytes the bytes that make up the manifest.
     * @param manifestUrl     the URL of the manifest.
     * @return the parsed SmoothStreamingManifest2.
     * @throws Exception if the manifest cannot be parsed.
     */
    public static SmoothStreamingManifest2 parse(URL manifestUrl, byte[] descriptorBytes) throws Exception {
        // The bytes first pass through DRMAgentImpl.filterDescriptorBytes, then the XML encoding
        // is sniffed from the filtered bytes, and only then is the XML parsed; lastParseTime is
        // stamped after parsing so the staleness window starts when the manifest is usable.
        long start = System.currentTimeMillis();

        byte[] bytes = DRMAgentImpl.filterDescriptorBytes(descriptorBytes, manifestUrl);

        String encoding = DRMUtilities.detectXmlEncoding(bytes);

        SmoothStreamingManifest2 manifest = new SmoothStreamingManifest2(manifestUrl);
        manifest.parseXml(bytes, encoding);

        DRMUtilities.logDebug("SmoothStreamingManifest",
                "SmoothStreaming manifest retrieved and parsed in %d millisecond(s)", (System.currentTimeMillis() - start));

        manifest.lastParseTime = System.currentTimeMillis();
        return manifest;
    }

    /**
     * Retrieves the manifest from the supplied URL and then parses it.
     */
    public static SmoothStreamingManifest2 fetch(URL manifestUrl) throws Exception {
        // Retrieves through HttpDataRetriever under the manifest cache key without forcing a cache
        // clear, parses the result, and then decides whether the cached copy may stay.
        long start = System.currentTimeMillis();

        String manifestCacheKey = getManifestCacheKey(manifestUrl);

        HttpDataRetriever.RetrievalRequest request = new HttpDataRetriever.RetrievalRequest(
                manifestCacheKey, HttpDataRetriever.HttpMethod.GET, manifestUrl, 0, true);
        request.clearCache = false;

        HttpDataRetriever.RetrievalResult result = HttpDataRetriever.retrieve(request, null);
        byte[] bytes = result.data;

        // Only the last entry of the redirect chain matters; it becomes the URL stored in the
        // manifest.
        URL redirectUrl = result.redirects.isEmpty() ?
                null :
                result.redirects.get(result.redirects.size() - 1);

        // When redirected, the manifest keeps the final URL, so later reparseIfStale and
        // clearCache calls work on that URL rather than the one requested.
        URL urlForManifest = (redirectUrl != null ? redirectUrl : manifestUrl);
        SmoothStreamingManifest2 manifest = parse(urlForManifest, bytes);

        // live or redirected streams are not kept in the cache
        if (manifest.isLive() || redirectUrl != null) {
            DRMUtilities.logDebug("SmoothStreamingManifest", "Live or redirected stream found, will clear the cache");
            CacheManager.delete(manifestCacheKey);
        }

        return manifest;
    }

    /**
     * If the timing indicates it, re-retrieves the manifest from the stored URL and
     * re-parses it.
     */
    public final void reparseIfStale() throws Exception {
        // The throttle uses the first video stream's largest chunk duration, so a manifest without
        // video makes get(0) throw here.
        StreamIndex firstVideoStream = media.getVideoStreams().get(0);
        int maxChunkDurationMilliseconds = (int) (firstVideoStream.getMaxChunkDurationSeconds() * 1000);
        // A re-fetch happens only once twice the longest chunk has elapsed: with a 2-second
        // maximum chunk, calls within 4000 ms of the last parse return without any network access.
        if (((System.currentTimeMillis() - lastParseTime) < (maxChunkDurationMilliseconds * 2))) {
            DRMUtilities.logDebug("SmoothStreamingManifest",
                    "Very agressive re-parse, will simply re-use existing manifest without reparsing");
            return;
        }

        DRMUtilities.logDebug("SmoothStreamingManifest", "Reparsing the Live stream for URL [%s]", url);

        String manifestCacheKey = getManifestCacheKey(url);

        HttpDataRetriever.RetrievalRequest request = new HttpDataRetriever.RetrievalRequest(
                manifestCacheKey, HttpDataRetriever.HttpMethod.GET, url, 0, false);
        request.clearCache = true;
        HttpDataRetriever.RetrievalResult xmlManifest = HttpDataRetriever.retrieve(request, null);

        // The downloaded bytes are filtered the same way as in parse before reparseBytes merges
        // them with the current media.
        byte[] bytes = DRMAgentImpl.filterDescriptorBytes(xmlManifest.data, url);
        reparseBytes(bytes);
        lastParseTime = System.currentTimeMillis();
    }

    /**
     * Reads a manifest from the supplied input stream and parses it.
     *
     * @param manifestStream Input stream to read the manifest from.
     * @throws Exception if the manifest cannot be parsed.
     */
    public final void reparse(InputStream manifestStream) throws Exception {
        // Reads the whole stream into memory and merges it like reparseIfStale, but without the
        // staleness check and without passing the bytes through
        // DRMAgentImpl.filterDescriptorBytes.
        DRMUtilities.logDebug("SmoothStreamingManifest", "Reparsing the Live stream for URL [%s]", url);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StreamBufferUtils.copyStream(manifestStream, baos, 0, 16555);
        reparseBytes(baos.toByteArray());

        lastParseTime = System.currentTimeMillis();
    }

    /**
     * Keeps the previous media so that the freshly parsed live manifest can be checked against it
     * and its chunk indexes aligned with the old ones.
     */
    private void reparseBytes(byte[] bytes) throws Exception {
        SmoothStreamingMedia oldMedia = media;
        String encoding = DRMUtilities.detectXmlEncoding(bytes);
        // parseXml replaces media, audioTracks and subtitleTracks before the checks below, so when
        // one of them throws, the new parse is already in place.
        parseXml(bytes, encoding);

        // Merging happens only when the previous manifest was live; for a non-live predecessor the
        // new parse simply replaces the old one.
        if (oldMedia.isLive()) {
            if (!media.isLive()) {
                String msg = "Error after reparsing a Live stream: the new stream is not \"Live\" anymore.";
                DRMUtilities.logWarning("SmoothStreamingManifest", msg);
                throw new DRMAgentException(msg);
            }

            // CHECK THAT THE ENCODER IS STILL THERE, AND WE ARE GETTING UPDATED CHUNKS.
            long oldChunkStartTime = oldMedia.getVideoStreams().get(0).getChunks().get(0).startTime;
            long newChunkStartTime = media.getVideoStreams().get(0).getChunks().get(0).startTime;
            if (oldChunkStartTime == newChunkStartTime) {
                DRMUtilities.logWarning("SmoothStreamingManifest",
                        "Manifest seems to not have updated, maybe the encoder is gone: %d == %d",
                        oldChunkStartTime, newChunkStartTime);
            }

            // Video, audio and text indexes are merged separately, each matching old and new
            // stream indexes by name.
            mergeLiveStreams(oldMedia.getVideoStreams(), media.getVideoStreams());
            mergeLiveStreams(oldMedia.getAudioStreams(), media.getAudioStreams());
            mergeLiveStreams(oldMedia.getTextStreams(), media.getTextStreams());
        }
    }

    /**
     * For each new stream index, finds the old index with the same name and rewrites the new
     * chunks' index fields so they continue the old numbering. The new stream index needs at least
     * one chunk because its first chunk anchors the alignment. Old stream indexes missing from the
     * new manifest are ignored, but a new one without an old counterpart throws.
     */
    private void mergeLiveStreams(List<StreamIndex> oldIndexes, List<StreamIndex> newIndexes) {
        for (StreamIndex newStreamIndex : newIndexes) {
            String streamIndexName = newStreamIndex.getName();

            StreamIndex oldStreamIndex = null;
            for (StreamIndex streamIndex : oldIndexes) {
                // getName can be null when the Name attribute is absent, in which case this equals
                // call throws a NullPointerException.
                if (streamIndex.getName().equals(streamIndexName)) {
                    DRMUtilities.logDebug("SmoothStreamingManifest", "Reparsing a Live stream: " +
                            "identified the old stream index [%s]", streamIndexName);
                    oldStreamIndex = streamIndex;
                    break;
                }
            }

            if (oldStreamIndex == null) {
                String msg = "Error after reparsing a Live stream: the new stream doesn't contain " +
                        "the stream index [ " + streamIndexName + " ] anymore.";
                throw new DRMAgentException(msg);
            }

            // GET THE INDEX OF THE FIRST NEW CHUNK INSIDE OF THE OLD CHUNK ARRAY.
            Integer newFirstChunkIndex = null;
            Chunk2 firstNewChunk = newStreamIndex.getChunks().get(0);
            // Overlap case: if the new first chunk starts at the same tick as some old chunk, it
            // inherits that chunk's index. Example: old chunks 0..9 are 20,000,000 ticks apart and
            // the new list starts at 60,000,000, so the new first chunk gets index 3.
            for (Chunk2 oldChunk : oldStreamIndex.getChunks()) {
                if (firstNewChunk.startTime.equals(oldChunk.startTime)) {
                    newFirstChunkIndex = oldChunk.index;
                    DRMUtilities.logDebug("SmoothStreamingManifest", "Reparsing a Live stream: identified the " +
                            "first new chunk index [%d] (position [%d] in the old array.",
                            newFirstChunkIndex, oldStreamIndex.getChunks().indexOf(oldChunk));
                    break;
                }
            }

            // IF WE CAN'T IDENTIFY THE FIRST NEW CHUNK BY ITS START TIME, PERHAPS WE AREN'T
            // IN THE POINT OF ALMOST OVERLAPPING SEGMENTS, BUT IN THE NEXT ONE, AND THEREFORE
            // THE FIRST ELEMENT OF THE NEW CHUNK ARRAY WILL HAVE THE FIRST CHUNK INDEX
            // JUST AFTER THE LAST CHUNK OF THE OLD ARRAY.
            if (newFirstChunkIndex == null) {
                Chunk2 oldLastChunk = oldStreamIndex.getChunks().get(oldStreamIndex.getChunks().size() - 1);
                Long oldLastChunkStart = oldLastChunk.startTime;

                // A new first chunk that starts before the old last chunk but matched no old start
                // time cannot be placed in the old sequence, so the merge fails.
                if (firstNewChunk.startTime < oldLastChunkStart) {
                    // The segments have changed completely, impossible in live mode.
                    throw new DRMAgentException("Error after reparsing a Live stream: first new chunk index "
                            + "cannot be identified for stream index name [" + streamIndexName + "].");
                }

                // Back-to-back case: old last chunk index 9 starts at 180,000,000 with duration
                // 20,000,000, and the new list starts at 200,000,000, so the new first chunk gets
                // index 10.
                if (firstNewChunk.startTime.equals(oldLastChunkStart + oldLastChunk.duration)) {
                    // EXPECTING BACK-TO-BACK SEGMENTS.
                    newFirstChunkIndex = oldLastChunk.index + 1;
                    DRMUtilities.logDebug("SmoothStreamingManifest", "Reparsing a Live stream: the first new chunk index " +
                            "[%d] is the very next after the old last chunk.", newFirstChunkIndex);
                } else {
                    // Gap case: the indexes are left as parsed and only a warning is logged. The
                    // logged value adds the old last chunk's duration to the start gap and
                    // converts ticks to milliseconds with the manifest time scale, e.g.
                    // (20,000,000 + 30,000,000) × 1000 / 10,000,000 = 5000 ms.
                    final long diffTime = (firstNewChunk.startTime - oldLastChunkStart);
                    final long timeDiffInMillis = Long.valueOf(oldLastChunk.duration + diffTime) *
                            1000 / media.getTimeScale();
                    DRMUtilities.logWarning("SmoothStreamingManifest", "Error after reparsing a Live stream: The old " +
                                    "and new stream indexes name [%s] do not overlap, the difference is: [%d] ms.",
                            streamIndexName, timeDiffInMillis);
                }
            }

            // IF THE NEW FIRST CHUNK INDEX HAS BEEN IDENTIFIED,
            // STAMP THE NEW CHUNKS WITH THE NEXT AVAILABLE CHUNK INDEX
            if (newFirstChunkIndex != null) {
                // Consecutive numbering from the anchor, so chunks parsed as 0, 1, 2 become 3, 4,
                // 5 when the anchor is 3.
                for (Chunk2 newChunk : newStreamIndex.getChunks()) {
                    newChunk.index = newFirstChunkIndex;
                    newFirstChunkIndex++;
                }
            }
        }
    }

    /**
     * Parses the manifest from the supplied byte array.
     *
     * @param xmlBytes byte array that contains the smooth streaming manifest XML
     * @param encoding the XML encoding
     */
    private void parseXml(byte[] xmlBytes, String encoding) {
        // Everything is built into local variables and copied to the fields only when
        // parseElements returns normally, so a failed parse keeps the previous media and track
        // lists.
        InputStream xmlStream = new ByteArrayInputStream(xmlBytes);
        List<DRMContent.AudioTrack> audioTracks = new ArrayList<DRMContent.AudioTrack>();
        List<DRMContent.SubtitleTrack> subtitleTracks = new ArrayList<DRMContent.SubtitleTrack>();
        Stack<ManifestElement> manifestElementStack = new Stack<ManifestElement>();
        SmoothStreamingMedia smoothStreamingMedia = new SmoothStreamingMedia();

        try {
            parseElements(encoding, xmlStream, audioTracks, subtitleTracks, manifestElementStack, smoothStreamingMedia);

            this.media = smoothStreamingMedia;
            this.audioTracks = audioTracks;
            this.subtitleTracks = subtitleTracks;

            // The dump only walks the parsed structure and runs only when debug logging is
            // enabled.
            if (DRMUtilities.isDebugLogging()) {
                // dump the manifest info.
                dumpManifest(this);
            }

        } catch (DRMAgentException oce) {
            DRMUtilities.logErrorWithCause("SmoothStreamingManifest", "Error while parsing XML: " + oce.getMessage(), oce);
            // DRMAgentException is rethrown unchanged so that its own error code is kept.
            throw oce;

        } catch (Exception ex) {
            DRMUtilities.logErrorWithCause("SmoothStreamingManifest", "Error while parsing XML: " + ex.getMessage(), ex);
            // Every other failure, including XML errors and the IllegalStateException thrown by
            // ManifestElement defaults, is wrapped with MEDIA_DESCRIPTOR_PARSE_ERROR.
            throw new DRMAgentException("Error while parsing XML: " + ex.getMessage(), DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR, ex);
        }
    }

    /**
     * Reads the first video stream and every audio and text stream, computing name, language,
     * duration and chunk time range for each; any exception, such as get(0) on a manifest without
     * video, is caught and logged as a warning.
     */
    private static void dumpManifest(SmoothStreamingManifest2 manifest2) {
        try {

            List<StreamIndex> videoStreams = manifest2.media.getVideoStreams();
            List<StreamIndex> audioStreams = manifest2.media.getAudioStreams();
            List<StreamIndex> textStreams = manifest2.media.getTextStreams();

            // The stream details are only gathered; a failure while doing so gets logged.
            Pair<Long, Long> timeRange = getChunkTimeRange(videoStreams.get(0));
            Object[] details = {videoStreams.get(0).getName(), videoStreams.get(0).getLanguage(),
                    videoStreams.get(0).getTotalDuration(), timeRange.first, timeRange.second};

            for (StreamIndex audio : audioStreams) {
                timeRange = getChunkTimeRange(audio);
                details = new Object[]{audio.getName(), audio.getLanguage(),
                        audio.getTotalDuration(), timeRange.first, timeRange.second};
            }

            for (StreamIndex text : textStreams) {
                timeRange = getChunkTimeRange(text);
                details = new Object[]{text.getName(), text.getLanguage(),
                        text.getTotalDuration(), timeRange.first, timeRange.second};
            }
        } catch (Exception e) {
            DRMUtilities.logWarning("SmoothStreamingManifest", "Got exception while dumping out manifest info: " + e.getMessage(), new Object[]{e});
        }
    }

    /**
     * Returns the first chunk's start tick and the end tick of the last chunk, computed as its
     * start plus its duration. Example: chunks at 0 and 20,000,000, each lasting 20,000,000 ticks,
     * give (0, 40,000,000). The list must be non-empty, and the last duration non-null.
     */
    private static Pair<Long, Long> getChunkTimeRange(StreamIndex stream) {
        List<Chunk2> chunks = stream.getChunks();
        long startTime = chunks.get(0).startTime;
        long endTime = chunks.get(chunks.size() - 1).startTime + chunks.get(chunks.size() - 1).duration;
        return new Pair<Long, Long>(startTime, endTime);
    }

    /**
     * Handles the actual byte parsing - turning the XML into the class hierarchy.
     */
    private static void parseElements(String encoding,
                                      InputStream xmlStream,
                                      List<DRMContent.AudioTrack> audioTracks,
                                      List<DRMContent.SubtitleTrack> subtitleTracks,
                                      Stack<ManifestElement> manifestElementStack,
                                      SmoothStreamingMedia smoothStreamingMedia)
            throws XmlPullParserException, IOException {
        // Single pass over pull-parser events that uses the stack as the path of open elements:
        // the top of the stack is the innermost recognised element, so attributes, text and
        // finished children all go to the right owner.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        BufferedInputStream bis = new BufferedInputStream(xmlStream);
        parser.setInput(bis, encoding);

        int eventType = parser.getEventType();
        String elementName = null;
        // Nesting depth inside an unrecognised element. Example: for <Foo><Bar/></Foo>, Foo sets
        // it to 1, Bar raises it to 2, the end of Bar lowers it to 1, and the end of Foo returns
        // it to 0, without touching the stack.
        int ignore = 0;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    elementName = parser.getName();
                    if (ignore > 0) {
                        DRMUtilities.logWarning("SmoothStreamingManifest",
                                "Currently in an unrecognized element, will ignore child content: " + elementName);
                        ignore++;
                        break;
                    }

                    // The parent is looked up but not used here; parent links are made at the end
                    // tag instead.
                    ManifestElement parent = manifestElementStack.isEmpty() ? null : manifestElementStack.peek();
                    ManifestElement newElement;
                    // The root is the caller's SmoothStreamingMedia instance, so the caller sees
                    // the results without a return value; the assert only checks that it is the
                    // outermost element.
                    if ("SmoothStreamingMedia".equals(elementName)) {
                        assert manifestElementStack.isEmpty();
                        newElement = smoothStreamingMedia;
                    } else if ("StreamIndex".equals(elementName)) {
                        newElement = new StreamIndex();
                    } else if ("c".equals(elementName)) {
                        newElement = new Chunk2();
                    } else if ("f".equals(elementName)) {
                        newElement = new ChunkFragment();
                    } else if ("QualityLevel".equals(elementName)) {
                        newElement = new QualityLevel();
                    } else if ("Protection".equals(elementName)) {
                        newElement = new Protection();
                    } else if ("CustomAttributes".equals(elementName)) {
                        newElement = new CustomAttributes();
                    } else if ("Attribute".equals(elementName)) {
                        newElement = new Attribute();
                    } else if ("ProtectionHeader".equals(elementName)) {
                        newElement = new ProtectionHeader();
                    } else {
                        DRMUtilities.logWarning("SmoothStreamingManifest", "Unrecognized element, will ignore content: " + elementName);
                        // An unknown element's descendants are skipped, including recognised ones,
                        // because the ignore checks at the top of START_TAG and END_TAG run before
                        // any stack operation.
                        ignore = 1;
                        break;
                    }

                    assert newElement != null;

                    manifestElementStack.push(newElement);
                    ManifestElement element = manifestElementStack.peek();
                    // Attributes are read at the start tag, so each element is configured before
                    // any of its children are attached.
                    element.parseAttributes(parser);
                    break;
                }
                case XmlPullParser.END_TAG: {

                    if (ignore > 0) {
                        DRMUtilities.logWarning("SmoothStreamingManifest", "Leaving unrecognized element: " + elementName + "(" + ignore + ")");
                        ignore--;
                        break;
                    }

                    // The element being closed; by now all of its children have already been
                    // attached to it.
                    ManifestElement newElement = manifestElementStack.pop();

                    // Track descriptions are built at the end tag, after the stream's QualityLevel
                    // children are attached, so the codec and bitrate information is complete.
                    if (newElement instanceof StreamIndex) {
                        StreamIndex stream = (StreamIndex) newElement;
                        if ("audio".equals(stream.getType())) {
                            addAudioTrack(stream, audioTracks);
                        } else if ("text".equals(stream.getType())) {
                            DRMContent.SubtitleTrack track = new DRMContent.SubtitleTrack(stream.getLanguage(), stream.getName());
                            DRMContent.FourCC fourCC = DRMContent.FourCC.UNKNOWN;
                            // A text stream index needs at least one QualityLevel, otherwise
                            // get(0) throws and the parse fails.
                            QualityLevel qualityLevel = stream.getQualityLevels().get(0);
                            if ("TTML".equalsIgnoreCase(qualityLevel.getFourCC())) {
                                fourCC = DRMContent.FourCC.TTML;
                            }
                            track.mFourCC = fourCC;
                            subtitleTracks.add(track);
                        }
                    }

                    // A child is attached only if the parent accepts its type; otherwise the
                    // default acceptsChild logs a warning and the element is dropped. The root has
                    // nothing beneath it on the stack and is never attached.
                    if (!manifestElementStack.isEmpty()) {
                        ManifestElement current = manifestElementStack.peek();
                        if (current.acceptsChild(newElement)) {
                            current.addChild(newElement);
                        }
                    }
                    // onEnd runs after attachment; StreamIndex uses it to finish its duration
                    // statistics and chunk count, which the parent reads through the same object.
                    newElement.onEnd();

                    break;
                }
                case XmlPullParser.TEXT: {
                    String text = parser.getText();
                    // Whitespace-only text between tags is skipped; any other text goes to the top
                    // element, and every element type except ProtectionHeader throws on text,
                    // failing the parse.
                    if (ignore == 0 && text != null && text.trim().length() > 0) {
                        ManifestElement element = manifestElementStack.peek();
                        element.addText(text);
                    }

                    break;
                }
            }

            eventType = parser.next();
        }

        // Clearing the input releases the byte stream from the parser.
        parser.setInput(null);
    }

    /**
     * Builds one AudioTrack per audio stream index, mapping each level's FourCC
     * case-insensitively: AAC and AACL map to AAC_LC, AACH and AACP to HE_AAC, WMAP to WMA, and
     * anything else to UNKNOWN.
     */
    private static void addAudioTrack(StreamIndex stream, List<DRMContent.AudioTrack> audioTracks) {
        List<QualityLevel> qualityLevels = stream.getQualityLevels();
        List<DRMContent.AudioQualityLevel> audioQualityLevels = new ArrayList<DRMContent.AudioQualityLevel>();
        Set<DRMContent.AudioCodec> codecs = new HashSet<DRMContent.AudioCodec>();
        for (QualityLevel qualityLevel : qualityLevels) {
            DRMContent.AudioQualityLevel level = new DRMContent.AudioQualityLevel(qualityLevel.getBitrate());
            String fourCC = qualityLevel.getFourCC();
            DRMContent.AudioCodec audioCodec = DRMContent.AudioCodec.UNKNOWN;
            if ("AAC".equalsIgnoreCase(fourCC) || "AACL".equalsIgnoreCase(fourCC)) {
                audioCodec = DRMContent.AudioCodec.AAC_LC;
            } else if ("AACH".equalsIgnoreCase(fourCC) || "AACP".equalsIgnoreCase(fourCC)) {
                audioCodec = DRMContent.AudioCodec.HE_AAC;
            } else if ("WMAP".equalsIgnoreCase(fourCC)) {
                audioCodec = DRMContent.AudioCodec.WMA;
            }
            level.mAudioCodec = audioCodec;
            audioQualityLevels.add(level);
            codecs.add(audioCodec);
        }
        DRMContent.AudioTrack audioTrack = new DRMContent.AudioTrack(stream.getLanguage(), stream.getName(), audioQualityLevels);
        // The track codec summarises the distinct level codecs: one distinct codec is used as is,
        // several give MIXED, and no levels at all give UNKNOWN.
        if (codecs.size() == 1) {
            audioTrack.mAudioCodec = codecs.iterator().next();
        } else if (codecs.size() > 1) {
            audioTrack.mAudioCodec = DRMContent.AudioCodec.MIXED;
        } else {
            audioTrack.mAudioCodec = DRMContent.AudioCodec.UNKNOWN;
        }
        audioTracks.add(audioTrack);
    }

    /**
     * Linear scan without an early exit, so if several chunks share the index, the last one wins.
     * A miss logs the list's first and last indexes, which makes an empty list throw.
     */
    static Chunk2 findChunk(List<Chunk2> chunks, int index) {
        Chunk2 found = null;
        for (Chunk2 chunk2 : chunks) {
            if (chunk2.index == index) {
                found = chunk2;
            }
        }
        if (found == null) {
            final Object[] params = {index, chunks.get(0).index, chunks.get(chunks.size() - 1).index};
            DRMUtilities.logWarning("SmoothStreamingManifest",
                    "Didn't find chunk with index [%d] among the chunks [%d - %d]", params);
        }
        return found;

    }

    public boolean isLive() {
        return media.isLive();
    }

    public boolean hasNoVideoStreams() {
        // getVideoStreams never returns null, so only the emptiness test decides the result.
        return media.getVideoStreams() == null || media.getVideoStreams().isEmpty();
    }

    public StreamIndex getFirstVideoStream() {
        return media.getVideoStreams().get(0);
    }

    public StreamIndex getFirstAudioStream() {
        return media.getAudioStreams().get(0);
    }

    public URL getUrl() {
        return url;
    }

    public List<DRMContent.AudioTrack> getAudioTracks() {
        return audioTracks;
    }

    public boolean hasSubtitleStreams() {
        return !media.getTextStreams().isEmpty();
    }

    public List<DRMContent.SubtitleTrack> getSubtitleTracks() {
        return subtitleTracks;
    }


    /**
     * Every quality level of the first video stream must have a FourCC equal, case-sensitively, to
     * one of the given codecs. Because QualityLevel fills in AACL for a missing FourCC, a level
     * without one is compared as AACL.
     */
    public void checkVideoCodecs(String... codecs) {
        if (media.getVideoStreams().size() == 0) {
            return;     // Background Audio only.
        }

        // Check the quality levels of the first video stream
        StreamIndex videoStream = getFirstVideoStream();
        List<QualityLevel> videoQualityLevels = videoStream.getQualityLevels();
        for (QualityLevel videoQualityLevel : videoQualityLevels) {
            boolean found = false;
            for (String codec : codecs) {
                if (codec.equals(videoQualityLevel.getFourCC())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new DRMAgentException("Invalid video codec: " + videoQualityLevel.getFourCC(),
                        DRMError.MEDIA_UNSUPPORTED_CODEC);
            }
        }
    }

    public void checkAudioCodecs(String... codecs) {
        // With no audio streams there is nothing to check; otherwise the rule covers every level
        // of every audio stream, not just the first.
        if (media.getAudioStreams().size() == 0) {
            return;     // Video only.
        }

        // Get all audio streams
        List<StreamIndex> allAudioStreams = media.getAudioStreams();

        for (StreamIndex streamIndex : allAudioStreams) {
            List<QualityLevel> audioQualityLevels = streamIndex.getQualityLevels();
            for (QualityLevel qualityLevel : audioQualityLevels) {
                boolean found = false;
                for (String codec : codecs) {
                    if (codec.equals(qualityLevel.getFourCC())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    throw new DRMAgentException("Invalid audio codec: " + qualityLevel.getFourCC(),
                            DRMError.MEDIA_UNSUPPORTED_CODEC);
                }
            }
        }
    }

    /**
     * The checks run in order, so an empty manifest reports MEDIA_NO_STREAMS_AVAILABLE, while a
     * video-only manifest still fails with MEDIA_NO_AUDIO_STREAM_AVAILABLE.
     */
    public void checkStreamsAvailable() {
        List<StreamIndex> videoStreams = media.getVideoStreams();
        List<StreamIndex> audioStreams = media.getAudioStreams();
        if (videoStreams.isEmpty() && audioStreams.isEmpty()) {
            throw new DRMAgentException("No streams available", DRMError.MEDIA_NO_STREAMS_AVAILABLE);
        }

        if (audioStreams.isEmpty()) {
            throw new DRMAgentException("No audio stream available", DRMError.MEDIA_NO_AUDIO_STREAM_AVAILABLE);
        }
    }

    public void clearCache() {
        // Deletes the entry under the key for the stored URL, which after a redirected fetch is
        // the redirect target.
        CacheManager.delete(getManifestCacheKey(url));
    }

    public int getTimeScale() {
        return media.getTimeScale();
    }

    public Protection getProtection() {
        return media.getProtection();
    }

    public List<StreamIndex> getTextStreams() {
        return media.getTextStreams();
    }

    public Long getDvrWindowLength() {
        return media.getDvrWindowLength();
    }

    public Integer getLookAheadFragmentCount() {
        return media.getLookAheadFragmentCount();
    }

    public long getDuration() {
        return media.getDuration();
    }

    public boolean hasProtection() {
        return media.getProtection() != null;
    }

    /**
     * Base64-decodes the ProtectionHeader text. It returns null when the manifest has no
     * Protection element or when decoding throws an IOException, which is logged.
     */
    public byte[] getProtectionData() {
        byte[] code = null;
        if (hasProtection()) {
            try {
                code = Base64.decode(media.getProtection().getHeader().content);
            } catch (IOException e) {
                DRMUtilities.logErrorWithCause("SmoothStreamingManifest", "Error while decoding", e);
            }
        }
        return code;
    }

    /**
     * Root element: holds the manifest-wide attributes and the stream indexes sorted by their Type
     * attribute.
     */
    public static final class SmoothStreamingMedia extends ManifestElement {
        private Integer majorVersion;
        private Integer minorVersion;
        private Long duration;
        private boolean live;
        private Integer timeScale;
        private Long dvrWindowLength;
        private Integer lookAheadFragmentCount;

        /**
         * The three lists are created lazily on the first child of each kind; the getters below
         * substitute immutable empty lists while they are null.
         */
        private List<StreamIndex> videoStreams;
        private List<StreamIndex> audioStreams;
        private List<StreamIndex> textStreams;
        private Protection protection;

        public SmoothStreamingMedia() {
        }

        public Long getDuration() {
            return duration;
        }

        public boolean isLive() {
            return live;
        }

        public Integer getTimeScale() {
            return timeScale;
        }

        public Long getDvrWindowLength() {
            return dvrWindowLength;
        }

        public Integer getLookAheadFragmentCount() {
            return lookAheadFragmentCount;
        }

        public Protection getProtection() {
            return protection;
        }

        @Override
        public boolean acceptsChild(ManifestElement element) {
            // Only stream indexes and the protection block are kept at the root; other children
            // are dropped by the parser with a warning.
            return (element instanceof StreamIndex) || (element instanceof Protection);
        }

        @Override
        public void addChild(ManifestElement element) {
            if (element instanceof StreamIndex) {
                StreamIndex stream = (StreamIndex) element;
                // Sorting is by the exact, case-sensitive Type value; any other type reaches the
                // base addChild, which throws and fails the whole parse.
                if ("video".equals(stream.type)) {
                    if (videoStreams == null) {
                        videoStreams = new ArrayList<StreamIndex>();
                    }
                    videoStreams.add(stream);
                } else if ("audio".equals(stream.type)) {
                    if (audioStreams == null) {
                        audioStreams = new ArrayList<StreamIndex>();
                    }
                    audioStreams.add(stream);
                } else if ("text".equals(stream.type)) {
                    if (textStreams == null) {
                        textStreams = new ArrayList<StreamIndex>();
                    }
                    textStreams.add(stream);
                } else {
                    super.addChild(element);    // ERROR.
                }
            } else {
                // Safe to cast because acceptsChild admits only StreamIndex and Protection; a
                // second Protection element replaces the first.
                protection = (Protection) element;
            }
        }

        public void parseAttributes(XmlPullParser parser) {
            majorVersion = parseIntAttribute(parser, "MajorVersion");
            minorVersion = parseIntAttribute(parser, "MinorVersion");
            timeScale = parseIntAttribute(parser, "TimeScale");
            duration = parseLongAttribute(parser, "Duration");
            // Boolean.parseBoolean yields true only for "true" in any letter case, so an absent
            // IsLive attribute means not live.
            live = Boolean.parseBoolean(parser.getAttributeValue(null, "IsLive"));
            dvrWindowLength = parseLongAttribute(parser, "DVRWindowLength");
            lookAheadFragmentCount = parseIntAttribute(parser, "LookAheadFragmentCount");

            // IMPLICIT
            if (timeScale == null) {
                // Default of 10,000,000 ticks per second when TimeScale is absent; chunk times and
                // durations are divided by it to get seconds.
                timeScale = 10000000;
            }
        }

        public List<StreamIndex> getVideoStreams() {
            return videoStreams == null ? Collections.<StreamIndex>emptyList() : videoStreams;
        }

        public List<StreamIndex> getAudioStreams() {
            return audioStreams == null ? Collections.<StreamIndex>emptyList() : audioStreams;
        }

        public List<StreamIndex> getTextStreams() {
            return textStreams == null ? Collections.<StreamIndex>emptyList() : textStreams;
        }
    }


    /**
     * One stream (video, audio or text): its quality levels, its chunk list with computed start
     * times and indexes, and duration statistics gathered as chunks arrive.
     */
    public static final class StreamIndex extends ManifestElement {
        /**
         * Counts every chunk produced, including those expanded from the r attribute; onEnd uses
         * it as the chunk count when repeats occurred.
         */
        private int calculatedChunkCount;
        private Integer chunkCount;
        private Integer qualityLevelCount;
        private Integer maxWidth;
        private Integer maxHeight;
        private Integer displayWidth;
        private Integer displayHeight;
        private Integer timeScale;
        /**
         * Sum of chunk durations in ticks; the last chunk's duration is added only in onEnd.
         */
        private long totalDuration = 0;
        private String type;
        private String name;
        private String url;
        private String language;
        private Integer index;
        /**
         * chunkIndex, nextStartTime and lastChunk hold parsing state between consecutive chunks
         * and are reset in onEnd.
         */
        private int chunkIndex = 0;
        private long nextStartTime = 0L;
        private Chunk2 lastChunk;
        private String subtype;
        private String fourCC;
        private long averageChunkDuration = 0L;
        private long maxChunkDuration = 0L;
        private double maxChunkDurationSeconds = 0.0d;
        /**
         * Becomes true once any chunk carries an r attribute; onEnd then trusts
         * calculatedChunkCount rather than the chunk list size.
         */
        private boolean hasVariableDurations = false;

        private List<Chunk2> chunks;
        private List<QualityLevel> qualityLevels;

        public double getMaxChunkDurationSeconds() {
            return maxChunkDurationSeconds;
        }

        public long getAverageChunkDuration() {
            return averageChunkDuration;
        }

        public double getTotalDuration() {
            return totalDuration;
        }

        public Integer getDisplayHeight() {
            return displayHeight;
        }

        public Integer getDisplayWidth() {
            return displayWidth;
        }

        public Integer getMaxHeight() {
            return maxHeight;
        }

        public Integer getMaxWidth() {
            return maxWidth;
        }

        public Integer getQualityLevelCount() {
            return qualityLevelCount;
        }

        public Integer getTimeScale() {
            return timeScale;
        }

        public Integer getChunkCount() {
            return chunkCount;
        }

        public String getName() {
            return name;
        }

        public List<Chunk2> getChunks() {
            // An immutable empty list is returned when no chunk has been attached.
            return chunks == null ? Collections.<Chunk2>emptyList() : chunks;
        }

        public String getType() {
            return type;
        }

        public List<QualityLevel> getQualityLevels() {
            return qualityLevels == null ? Collections.<QualityLevel>emptyList() : qualityLevels;
        }

        public String getUrl() {
            return url;
        }

        public String getLanguage() {
            return language;
        }

        public boolean acceptsChild(ManifestElement element) {
            return element instanceof QualityLevel || element instanceof Chunk2;
        }

        @Override
        public void addChild(ManifestElement element) {
            if (element instanceof QualityLevel) {
                if (qualityLevels == null) {
                    qualityLevels = new ArrayList<QualityLevel>();
                }
                qualityLevels.add((QualityLevel) element);
                // The count comes from the QualityLevels attribute; only when it is absent is it
                // set from the first attached level, giving 1, and it is not raised afterwards.
                if (qualityLevelCount == null) {
                    qualityLevelCount = qualityLevels.size();
                }
            } else {
                if (chunks == null) {
                    // A LinkedList, so get(i) and indexOf walk the list.
                    chunks = new LinkedList<Chunk2>();
                }
                Chunk2 chunk = (Chunk2) element;

                // Only the first chunk may omit both t and d; it then starts at tick 0 because
                // nextStartTime begins at 0.
                if (chunks.size() > 0 && chunk.startTime == null && chunk.duration == null) {
                    String msg = "Either the 'd' or 't' attribute must be specified in all <c> elements in the manifest";
                    DRMUtilities.logWarning("SmoothStreamingManifest", msg);
                    throw new DRMAgentException(msg);
                }

                // Indexes are positions in parse order; mergeLiveStreams may later shift them to
                // continue a previous live manifest.
                chunk.index = chunkIndex;
                if (chunk.startTime != null) {
                    nextStartTime = chunk.startTime;
                } else {
                    // A missing t continues from the end of the previous chunk. Example: after <c
                    // t="0" d="20"/>, the chunk <c d="20"/> gets start 20.
                    chunk.startTime = nextStartTime;
                }

                // A chunk that had only t gets its duration once the next start is known. Example:
                // <c t="0"/><c t="20"/> gives the first chunk duration 20.
                if (lastChunk != null && lastChunk.duration == null) {
                    // Adjust duration of last chunk
                    lastChunk.duration = chunk.startTime - lastChunk.startTime;
                }

                if (chunk.duration != null) {
                    nextStartTime += chunk.duration;
                }

                if (lastChunk != null && lastChunk.duration == null) {
                    if (chunk.startTime == null) {
                        // No start time was specified
                        String msg = "If a <c> element has only the 't' attribute, the following element must also have this attribute";
                        DRMUtilities.logWarning("SmoothStreamingManifest", msg);
                        throw new DRMAgentException(msg);
                    }

                    // Calc duration of last chunk based on start time
                    lastChunk.duration = chunk.startTime - lastChunk.startTime;
                }

                // A start tick that does not equal the previous chunk's end marks a gap. Example:
                // previous start 0 and duration 20, new start 50, so 30 ticks are reported missing
                // and the new chunk is flagged discontinuous.
                if (lastChunk != null && (lastChunk.startTime + lastChunk.duration) != chunk.startTime) {
                    // Stream discontinuity detected: missing chunk(s) or similar.
                    DRMUtilities.logWarning("SmoothStreamingManifest",
                            String.format("stream discontinuity detected between chunks #%d (%d) and #%d (%d), missing %d ticks",
                                    lastChunk.index,
                                    lastChunk.startTime,
                                    chunk.index,
                                    chunk.startTime,
                                    chunk.startTime - (lastChunk.startTime + lastChunk.duration)));
                    chunk.discontinuous = true;
                }

                // Gather some stats
                if (lastChunk != null) {
                    totalDuration += lastChunk.duration;
                    if (maxChunkDuration < lastChunk.duration) {
                        maxChunkDuration = lastChunk.duration;
                    }
                }

                chunkIndex++;

                calculatedChunkCount++;
                hasVariableDurations = hasVariableDurations || (chunk.repeatCount != null);
                lastChunk = chunk;
                chunks.add(chunk);

                // r gives the total number of occurrences including this element, so r-1 copies
                // follow. Example: <c t="0" d="20" r="3"/> yields chunks at 0, 20 and 40 with
                // indexes 0, 1 and 2, and nextStartTime ends at 60.
                if (chunk.repeatCount != null) {
                    int includedRepatCount = chunk.repeatCount - 1;
                    for (int includedRepeat = 0; includedRepeat < includedRepatCount; includedRepeat++) {
                        Chunk2 newChunk = new Chunk2(chunk);
                        newChunk.startTime = nextStartTime;
                        // Copies carry a repeat count of 0 and continue the running index and
                        // start time from nextStartTime.
                        newChunk.repeatCount = 0;
                        newChunk.index = chunkIndex;

                        // Gather some stats
                        totalDuration += chunk.duration;
                        nextStartTime += chunk.duration;
                        calculatedChunkCount++;

                        chunkIndex++;
                        chunks.add(newChunk);
                        lastChunk = newChunk;
                    }
                }

            }
        }

        public void parseAttributes(XmlPullParser parser) {

            index = parseIntAttribute(parser, "Index");
            chunkCount = parseIntAttribute(parser, "Chunks");
            qualityLevelCount = parseIntAttribute(parser, "QualityLevels");
            maxWidth = parseIntAttribute(parser, "MaxWidth");
            maxHeight = parseIntAttribute(parser, "MaxHeight");
            displayWidth = parseIntAttribute(parser, "DisplayWidth");
            displayHeight = parseIntAttribute(parser, "DisplayHeight");
            timeScale = parseIntAttribute(parser, "TimeScale");

            // IMPLICIT
            if (timeScale == null) {
                timeScale = 10000000;
            }

            type = parser.getAttributeValue(null, "Type");
            language = parser.getAttributeValue(null, "Language");
            subtype = parser.getAttributeValue(null, "Subtype");
            name = parser.getAttributeValue(null, "Name");
            fourCC = parser.getAttributeValue(null, "FourCC");
            url = parser.getAttributeValue(null, "Url");

        }

        @Override
        protected void onEnd() {
            // WERE ANY CHUNKS ADDED?
            if (chunks != null && !chunks.isEmpty()) {
                Chunk2 lastChunk = chunks.get(chunks.size() - 1);
                // A final chunk that had only t has no successor to supply its duration, so it is
                // treated as lasting 0 ticks.
                if (lastChunk.duration == null) {
                    lastChunk.duration = 0L;
                }
                totalDuration += lastChunk.duration;
                if (maxChunkDuration < lastChunk.duration) {
                    maxChunkDuration = lastChunk.duration;
                }
            }

            // Average chunk length in whole seconds: 40,000,000 ticks over 2 chunks at 10,000,000
            // ticks per second gives 2. It is 0 when no chunk was attached.
            averageChunkDuration = chunks == null ? 0L : Math.round((double) totalDuration / timeScale / chunks.size());
            // This value in seconds drives the throttle in reparseIfStale.
            maxChunkDurationSeconds = (double) maxChunkDuration / timeScale;

            // clean up
            lastChunk = null;
            nextStartTime = 0L;
            chunkIndex = 0;

            // Without repeats, the actual number of chunks wins over the Chunks attribute, e.g. a
            // declared 30 with 10 chunks listed becomes 10.
            if (!hasVariableDurations && chunks != null && chunkCount != chunks.size()) {
                // live manifests seems to update the ChunkCount attribute to be higher
                // than actually provided, an exception is not thrown...
                DRMUtilities.logDebug("SmoothStreamingManifest", "Streaming index %s chunk count differs from actual chunks in the list, most likely live manifest (%d != %d)", name, chunkCount, chunks.size());
                chunkCount = chunks.size();
            }

            // With repeats, the expanded count wins, e.g. one <c r="3"/> plus one plain chunk
            // gives 4.
            if (hasVariableDurations && chunks != null && chunkCount != calculatedChunkCount) {
                DRMUtilities.logDebug("SmoothStreamingManifest", "Streaming index %s chunk count differs from actual calculated chunks (%d != %d)", name, chunkCount, calculatedChunkCount);
                chunkCount = calculatedChunkCount;
            }
        }
    }

    /**
     * A chunk ({@code <c>} element) of a stream.
     */
    public static final class Chunk2 extends ManifestElement {
        /**
         * True when this chunk does not start where the previous one ended.
         */
        boolean discontinuous = false;
        /**
         * Start and duration are in the stream's ticks; after StreamIndex.addChild the start is
         * always filled in, and the duration is filled once the next chunk or onEnd is processed.
         */
        Long startTime;
        Long duration;
        Integer index;
        Integer repeatCount;

        List<ChunkFragment> fragments;

        public Chunk2() {
        }

        /**
         * Copy used to expand the r attribute: scalar fields are copied and the fragment list is
         * rebuilt with new ChunkFragment objects, so copies do not share fragments with the
         * original.
         */
        public Chunk2(Chunk2 chunk2) {
            startTime = chunk2.startTime;
            duration = chunk2.duration;
            index = chunk2.index;
            discontinuous = chunk2.discontinuous;
            repeatCount = chunk2.repeatCount;
            if (chunk2.fragments != null) {
                fragments = new ArrayList<ChunkFragment>();
                for (ChunkFragment fragment : chunk2.fragments) {
                    fragments.add(new ChunkFragment(fragment));
                }
            }
        }

        public Long getDuration() {
            return duration;
        }

        public Integer getIndex() {
            return index;
        }

        public Long getStartTime() {
            return startTime;
        }

        public void parseAttributes(XmlPullParser parser) {
            startTime = parseLongAttribute(parser, "t");
            duration = parseLongAttribute(parser, "d");
            repeatCount = parseIntAttribute(parser, "r");
        }

        @Override
        protected void addChild(ManifestElement element) {
            if (fragments == null) {
                fragments = new ArrayList<ChunkFragment>();
            }
            // The cast relies on acceptsChild admitting only ChunkFragment.
            fragments.add((ChunkFragment) element);
        }

        @Override
        public boolean acceptsChild(ManifestElement element) {
            return element instanceof ChunkFragment;
        }
    }

    /**
     * An f element inside a chunk, holding its i and s attribute values.
     */
    public static final class ChunkFragment extends ManifestElement {
        Integer index;
        Long startTime;

        public ChunkFragment(ChunkFragment fragment) {
            index = fragment.index;
            startTime = fragment.startTime;
        }

        public ChunkFragment() {

        }

        @Override
        public void parseAttributes(XmlPullParser parser) {
            index = parseIntAttribute(parser, "i");
            startTime = parseLongAttribute(parser, "s");
        }
    }

    public static final class CustomAttributes extends ManifestElement {
        /**
         * Attribute name-to-value pairs; a repeated name keeps the last value, as HashMap.put
         * replaces the earlier one.
         */
        private Map<String, String> attributes;

        @Override
        public void parseAttributes(XmlPullParser parser) {
        }

        @Override
        protected void addChild(ManifestElement element) {
            Attribute attribute = (Attribute) element;
            if (attributes == null) {
                attributes = new HashMap<String, String>();
            }
            attributes.put(attribute.name, attribute.value);
        }

        @Override
        public boolean acceptsChild(ManifestElement element) {
            return element instanceof Attribute;
        }
    }

    /**
     * One encoding of a stream: bitrate, dimensions, audio parameters, FourCC, codec private data
     * and optional custom attributes.
     */
    public static final class QualityLevel extends ManifestElement implements Comparable {
        private Integer index;
        private Integer bitrate;
        private Integer maxWidth;
        private Integer maxHeight;
        private Integer samplingRate;
        private Integer channels;
        private Integer bitsPerSample;
        private Integer packetSize;
        private Integer nalUnitLengthField;
        private String fourCC;
        private String audioTag;
        private byte[] codecPrivateData;
        /**
         * Package-visible map from the CustomAttributes child; getCustomAttributes returns an
         * empty map while it is null.
         */
        Map<String, String> customAttributes;

        /**
         * Orders quality levels by bitrate.
         *
         * @param obj the object to be compared.
         * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than
         * the specified object.
         */
        @Override
        public int compareTo(Object obj) {
            // Ascending by bitrate using subtraction, so a level at 300000 sorts before one at
            // 800000; both bitrates must be non-null.
            final QualityLevel qualityLevel = (QualityLevel) obj;
            return this.bitrate - qualityLevel.bitrate;
        }

        public QualityLevel() {
        }

        public QualityLevel(Integer bitrate) {
            this.bitrate = bitrate;
        }

        public Integer getBitrate() {
            return bitrate;
        }

        public Integer getBitsPerSample() {
            return bitsPerSample;
        }

        public Integer getChannels() {
            return channels;
        }

        public byte[] getCodecPrivateData() {
            return codecPrivateData;
        }

        public Map<String, String> getCustomAttributes() {
            return customAttributes == null ? Collections.<String, String>emptyMap() : customAttributes;
        }

        public String getFourCC() {
            return fourCC;
        }

        public Integer getIndex() {
            return index;
        }

        public Integer getMaxHeight() {
            return maxHeight;
        }

        public Integer getMaxWidth() {
            return maxWidth;
        }

        public Integer getNalUnitLengthField() {
            return nalUnitLengthField;
        }

        public Integer getPacketSize() {
            return packetSize;
        }

        public Integer getSamplingRate() {
            return samplingRate;
        }

        @Override
        public boolean acceptsChild(ManifestElement element) {
            return element instanceof CustomAttributes;
        }

        @Override
        public void addChild(ManifestElement element) {
            final CustomAttributes attributes = (CustomAttributes) element;
            if (customAttributes == null) {
                customAttributes = new HashMap<String, String>();
            }
            // The child's map object itself becomes this level's attribute map, replacing the map
            // created just above.
            customAttributes = attributes.attributes;
        }

        public void parseAttributes(XmlPullParser parser) {
            index = parseIntAttribute(parser, "Index");
            bitrate = parseIntAttribute(parser, "Bitrate");
            maxWidth = parseIntAttribute(parser, "MaxWidth");
            maxHeight = parseIntAttribute(parser, "MaxHeight");
            samplingRate = parseIntAttribute(parser, "SamplingRate");
            channels = parseIntAttribute(parser, "Channels");
            bitsPerSample = parseIntAttribute(parser, "BitsPerSample");
            packetSize = parseIntAttribute(parser, "PacketSize");
            nalUnitLengthField = parseIntAttribute(parser, "NALUnitLengthField");
            // A missing NALUnitLengthField means 4 bytes, as the comment below states.
            if (nalUnitLengthField == null) {
                // QualityLevel.NALUnitLengthField
                // (Optional) - The default is four bytes. (This element
                // is used for the H.264 format.)
                nalUnitLengthField = 4;
            }

            fourCC = parser.getAttributeValue(null, "FourCC");

            // Every QualityLevel, video ones included, gets AACL when FourCC is absent or empty,
            // which affects the codec checks and the audio codec mapping.
            if (fourCC == null || fourCC.length() <= 0) {
                DRMUtilities.logDebug("SmoothStreamingManifest", "FourCC attribute is empty, setting to default value: AACL");
                fourCC = "AACL";
            }

            audioTag = parser.getAttributeValue(null, "AudioTag");
            // CodecPrivateData is a hex string turned into bytes; it is null when absent or empty.
            codecPrivateData = parseHexAttribute(parser, "CodecPrivateData");
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof QualityLevel)) return false;

            QualityLevel other = (QualityLevel) o;

            // Equal only when all thirteen fields match, with null equal to null and
            // codecPrivateData compared by content.
            return !(audioTag != null ? !audioTag.equals(other.audioTag) : other.audioTag != null) && (
                    !(bitrate != null ? !bitrate.equals(other.bitrate) : other.bitrate != null) && (
                            !(bitsPerSample != null ? !bitsPerSample.equals(other.bitsPerSample) : other.bitsPerSample != null) && (
                                    !(channels != null ? !channels.equals(other.channels) : other.channels != null) && (
                                            Arrays.equals(codecPrivateData, other.codecPrivateData) && (
                                                    !(customAttributes != null ? !customAttributes.equals(other.customAttributes) : other.customAttributes != null) && (
                                                            !(fourCC != null ? !fourCC.equals(other.fourCC) : other.fourCC != null) && (
                                                                    !(index != null ? !index.equals(other.index) : other.index != null) && (
                                                                            !(maxHeight != null ? !maxHeight.equals(other.maxHeight) : other.maxHeight != null) && (
                                                                                    !(maxWidth != null ? !maxWidth.equals(other.maxWidth) : other.maxWidth != null) && (
                                                                                            !(nalUnitLengthField != null ? !nalUnitLengthField.equals(other.nalUnitLengthField) : other.nalUnitLengthField != null) && (
                                                                                                    !(packetSize != null ? !packetSize.equals(other.packetSize) : other.packetSize != null) && !(samplingRate != null ? !samplingRate.equals(other.samplingRate) : other.samplingRate != null))))))))))));

        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals, so equal levels hash equally.
            int result = (index != null ? index.hashCode() : 0);
            result = 31 * result + (bitrate != null ? bitrate.hashCode() : 0);
            result = 31 * result + (maxWidth != null ? maxWidth.hashCode() : 0);
            result = 31 * result + (maxHeight != null ? maxHeight.hashCode() : 0);
            result = 31 * result + (samplingRate != null ? samplingRate.hashCode() : 0);
            result = 31 * result + (channels != null ? channels.hashCode() : 0);
            result = 31 * result + (bitsPerSample != null ? bitsPerSample.hashCode() : 0);
            result = 31 * result + (packetSize != null ? packetSize.hashCode() : 0);
            result = 31 * result + (nalUnitLengthField != null ? nalUnitLengthField.hashCode() : 0);
            result = 31 * result + (fourCC != null ? fourCC.hashCode() : 0);
            result = 31 * result + (audioTag != null ? audioTag.hashCode() : 0);
            result = 31 * result + (codecPrivateData != null ? Arrays.hashCode(codecPrivateData) : 0);
            result = 31 * result + (customAttributes != null ? customAttributes.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "QualityLevel{" +
                    "audioTag='" + audioTag + '\'' +
                    ", index=" + index +
                    ", bitrate=" + bitrate +
                    ", maxWidth=" + maxWidth +
                    ", maxHeight=" + maxHeight +
                    ", samplingRate=" + samplingRate +
                    ", channels=" + channels +
                    ", bitsPerSample=" + bitsPerSample +
                    ", packetSize=" + packetSize +
                    ", nalUnitLengthField=" + nalUnitLengthField +
                    ", fourCC='" + fourCC + '\'' +
                    ", codecPrivateData=" + Arrays.toString(codecPrivateData) +
                    ", customAttributes=" + customAttributes +
                    "} " + super.toString();
        }
    }


    public static final class ProtectionHeader extends ManifestElement {
        String systemId;
        String content;

        @Override
        protected void addText(String text) {
            // Each non-blank text event replaces the content, so the last one wins;
            // getProtectionData later Base64-decodes it.
            this.content = text;
        }

        public String getSystemId() {
            return systemId;
        }

        @Override
        public void parseAttributes(XmlPullParser parser) {
            systemId = parser.getAttributeValue(null, "SystemID");
        }
    }

    /**
     * A single Name/Value pair inside CustomAttributes.
     */
    public static final class Attribute extends ManifestElement {
        String name;
        String value;

        @Override
        public void parseAttributes(XmlPullParser parser) {
            name = parser.getAttributeValue(null, "Name");
            value = parser.getAttributeValue(null, "Value");
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Attribute)) return false;

            Attribute attribute = (Attribute) o;

            // Two attributes are equal when both name and value match, treating null as equal to
            // null.
            return !(name != null ? !name.equals(attribute.name) : attribute.name != null) && !(value != null ? !value.equals(attribute.value) : attribute.value != null);

        }

        @Override
        public int hashCode() {
            int result = (name != null ? name.hashCode() : 0);
            result = 31 * result + (value != null ? value.hashCode() : 0);
            return result;
        }
    }


    /**
     * Wraps the single ProtectionHeader; a second header replaces the first.
     */
    public static final class Protection extends ManifestElement {
        private ProtectionHeader header;

        @Override
        public void parseAttributes(XmlPullParser parser) {

        }

        @Override
        public boolean acceptsChild(ManifestElement element) {
            return element instanceof ProtectionHeader;
        }

        @Override
        protected void addChild(ManifestElement element) {
            header = (ProtectionHeader) element;
        }

        public ProtectionHeader getHeader() {
            return header;
        }
    }

    /**
     * Picks a quality level of the first video stream. If both filter arguments are given, the
     * candidates are the levels whose custom attribute filterName equals filterValue; when none
     * match or no filter is given, all levels are candidates.
     */
    public QualityLevel findQualityLevel(int bitrate, String filterName, String filterValue) {
        final StreamIndex videoStream = media.getVideoStreams().get(0);

        final List<QualityLevel> qualityLevels = new ArrayList<QualityLevel>();

        if (filterName != null && filterValue != null) {
            // Keep only the quality levels whose custom attribute matches the filter.
            for (QualityLevel qualityLevel : videoStream.getQualityLevels()) {
                final String value = qualityLevel.getCustomAttributes().get(filterName);
                if (filterValue.equals(value)) {
                    qualityLevels.add(qualityLevel);
                }
            }
        }

        if (qualityLevels.isEmpty()) {
            // Fall back to all quality levels of the stream
            qualityLevels.addAll(videoStream.getQualityLevels());
        }

        QualityLevel actualQualityLevel = null;
        for (QualityLevel qualityLevel : qualityLevels) {
            // Comparing the Integer bitrate with the int argument unboxes it, so a level without a
            // Bitrate attribute throws here.
            if (qualityLevel.getBitrate() == bitrate) {
                actualQualityLevel = qualityLevel;
                break;
            }
        }

        if (actualQualityLevel == null) {
            // No exact bitrate match falls back to the first candidate in manifest order, e.g. a
            // request for 500000 among 300000 and 800000 returns 300000 if that is listed first.
            // An empty candidate list makes get(0) throw.
            actualQualityLevel = qualityLevels.get(0);
        }

        return actualQualityLevel;
    }

    public QualityLevel findAudioQualityLevel(String trackName, int bitrate) {
        // The stream is chosen by name through findAudioStream, including its single-stream
        // fallback.
        final StreamIndex audioStream = findAudioStream(trackName);

        if (audioStream == null) {
            throw new DRMAgentException("No audio track found with name " + trackName);
        }

        final List<QualityLevel> qualityLevels = audioStream.getQualityLevels();

        // A non-zero bitrate needs an exact match or the result is null; a bitrate of 0 takes the
        // first level, and an empty level list also ends with null.
        if (qualityLevels.isEmpty() || bitrate != 0) {
            for (QualityLevel qualityLevel : qualityLevels) {
                if (qualityLevel.bitrate == bitrate) {
                    return qualityLevel;
                }
            }
        } else {
            // A bitrate of 0 selects the first quality level
            return qualityLevels.get(0);
        }

        return null;
    }

    /**
     * Resolution order: no audio streams gives null, a null name gives the first stream, then an
     * exact name match, then the only stream if there is just one; with several unmatched streams
     * the result is null.
     */
    public StreamIndex findAudioStream(String trackName) {
        final List<StreamIndex> audioStreams = media.getAudioStreams();

        if (audioStreams.isEmpty()) {
            DRMUtilities.logWarning("SmoothStreamingManifest", "Have a unmatched stream name '%s' and multiple streams, will return null", trackName);
            return null;
        }

        if (trackName == null) {
            return audioStreams.get(0);
        }

        for (StreamIndex audioStream : audioStreams) {
            if (trackName.equals(audioStream.getName())) {
                return audioStream;
            }
        }

        if (audioStreams.size() == 1) {
            DRMUtilities.logWarning("SmoothStreamingManifest", "Have a unmatched stream name '%s' and only a single audio stream, will return that", trackName);
            return audioStreams.get(0);
        } else {
            DRMUtilities.logWarning("SmoothStreamingManifest", "Have a unmatched stream name '%s' and multiple streams, will return null", trackName);
            return null;
        }
    }

    /**
     * Same order as findAudioStream but matched on Language and without the single-stream
     * fallback: a null language gives the first text stream, otherwise an exact match or null.
     */
    public StreamIndex findTextStreamByLanguage(String language) {
        final List<StreamIndex> textStreams = media.getTextStreams();
        if (textStreams.isEmpty()) {
            return null;
        }

        if (language == null) {
            return textStreams.get(0);
        }

        for (StreamIndex streamIndex : textStreams) {
            if (language.equals(streamIndex.getLanguage())) {
                return streamIndex;
            }
        }

        return null;
    }

    /**
     * Like findTextStreamByLanguage, but matched on Name.
     */
    public StreamIndex findTextStream(String trackName) {
        final List<StreamIndex> textStreams = media.getTextStreams();
        if (textStreams.isEmpty()) {
            return null;
        }

        if (trackName == null) {
            return textStreams.get(0);
        }

        for (StreamIndex streamIndex : textStreams) {
            if (trackName.equals(streamIndex.getName())) {
                return streamIndex;
            }
        }

        return null;
    }

    /**
     * Gets codec private data for a given quality level.
     *
     * @param qualityLevel Bitrate of the quality level to find codec data for.
     * @return Private codec data.
     */
    public byte[] getQualityLevelData(int qualityLevel, String filterName, String filterValue) {
        // Despite the parameter name, the int is a bitrate passed to findQualityLevel, so the
        // filter and first-level fallback apply here too.
        QualityLevel level = findQualityLevel(qualityLevel, filterName, filterValue);
        return level.getCodecPrivateData();
    }

    /**
     * @param audioTrackName the name of the audio track as found in the manifest
     * @return AudioSpecificConfig, or null if the sampling rate or channel count cannot be used
     */
    public byte[] buildCodecConfig(String audioTrackName) {
        // AAC LC is object type 2 in the AudioSpecificConfig layout built below, obtained from
        // KIND_3 minus one.
        int objectType = ElementKind.KIND_3 - 1;  // AAC LC audio object type

        // A bitrate of 0 means the first quality level of the matching audio stream; if that
        // lookup returns null, the dereference below throws.
        final QualityLevel audioQualityLevel = findAudioQualityLevel(audioTrackName, 0);

        // Use the codec private data from the manifest when present
        if (audioQualityLevel.getCodecPrivateData() != null) {
            return audioQualityLevel.getCodecPrivateData();
        }

        // map the sampling rate to an index value
        final int samplingFreqIndex;
        // Unboxing throws when the level has no SamplingRate attribute; the same holds for
        // Channels below.
        final int sampleRate = audioQualityLevel.getSamplingRate();
        switch (sampleRate) {
            // The cases follow the AAC sampling-frequency index table, from 96000 Hz at index 0
            // down to 7350 Hz at index 12.
            case 96000:
                samplingFreqIndex = 0;
                break;
            case 88200:
                samplingFreqIndex = 1;
                break;
            case 64000:
                samplingFreqIndex = 2;
                break;
            case 48000:
                samplingFreqIndex = 3;
                break;
            case 44100:
                samplingFreqIndex = 4;
                break;
            case 32000:
                samplingFreqIndex = 5;
                break;
            case 24000:
                samplingFreqIndex = 6;
                break;
            case 22050:
                samplingFreqIndex = 7;
                break;
            case 16000:
                samplingFreqIndex = 8;
                break;
            case 12000:
                samplingFreqIndex = 9;
                break;
            case 11025:
                samplingFreqIndex = 10;
                break;
            case 8000:
                samplingFreqIndex = 11;
                break;
            case 7350:
                samplingFreqIndex = 12;
                break;
            default:
                // This value is invalid, so we can use it as an indicator
                samplingFreqIndex = -1;
                break;
        }

        final int channel = audioQualityLevel.getChannels();

        // An unlisted rate or a non-positive channel count produces no config; the caller receives
        // null.
        if (samplingFreqIndex == -1 || channel <= 0) {
            return null;
        }

        // Build the config in hexadecimal and convert it to bytes
        byte[] bytes = null;
        // The layout is 5 bits of object type, 4 bits of frequency index and 4 bits of channel
        // count, then 3 zero bits. Example: 44100 Hz stereo gives (2<<11)+(4<<7)+(2<<3) =
        // 4096+512+16 = 0x1210, which becomes the bytes 0x12 0x10.
        String hex = Integer.toHexString(
                (objectType << 11) +
                        (samplingFreqIndex << 7) +
                        (channel << 3));
        // Because object type 2 contributes 0x1000, the hex string has four digits for channel
        // counts below 16, giving two bytes.
        bytes = DRMUtilities.hexToBytes(hex);

        return bytes;
    }

    /**
     * Integer constants; KIND_3 is used to derive the AAC object type.
     */
    private static final class ElementKind {
        public static final int KIND_1 = 1;
        public static final int KIND_2 = 2;
        public static final int KIND_3 = 3;
        private static final int[] VALUES = {KIND_1, KIND_2, KIND_3};

        protected ElementKind() {
        }
    }

    /**
     * Base of every manifest element. The defaults reject what an element does not override:
     * attributes, children and text throw IllegalStateException, acceptsChild declines with a
     * warning, and onEnd does nothing.
     */
    public static abstract class ManifestElement {

        public void parseAttributes(XmlPullParser parser) {
            throw new IllegalStateException("Unhandled attributes");
        }

        protected void onEnd() {

        }

        protected void addChild(ManifestElement newElement) {
            throw new IllegalStateException(
                    "Not a valid child element " + newElement.getClass() + " to " + this.getClass());
        }

        protected void addText(String text) {
            throw new IllegalStateException("Unhandled text: " + text);

        }

        /**
         * Returning false makes parseElements drop the child instead of calling addChild, so only
         * an element that overrides this can keep children.
         */
        public boolean acceptsChild(ManifestElement element) {
            DRMUtilities.logWarning("SmoothStreamingManifest", "Attempt to add element: " + element.getClass());
            return false;
        }
    }

    /**
     * Parses a decimal string by hand; it returns null for an absent or empty attribute. Digits
     * are accumulated as a negative number, which also lets the most negative int be read.
     * Example: "123" gives -1, then -12, then -123, and the multiplier -1 yields 123; "-45" keeps
     * multiplier 1 and gives -45.
     */
    static Integer parseIntAttribute(XmlPullParser parser, String attributeName) {
        Integer val = null;
        final String attrVal = parser.getAttributeValue(null, attributeName);
        if (attrVal != null && attrVal.length() > 0) {
            int multiplier = -1;
            int number = 0;
            final int len = attrVal.length();

            final char firstChar = attrVal.charAt(0);
            if (firstChar == '-') {
                multiplier = 1;
            } else {
                number = '0' - firstChar;
            }

            // digits are accumulated as a negative number and the sign is applied at the end
            for (int i = 1; i < len; i++) {
                number = number * 10 + '0' - attrVal.charAt(i);
            }

            val = number * multiplier;
        }
        return val;
    }

    /**
     * Same negative accumulation as parseIntAttribute but in long arithmetic, for tick values such
     * as chunk start times that can exceed the int range.
     */
    static Long parseLongAttribute(XmlPullParser parser, String attributeName) {
        Long val = null;
        String attrVal = parser.getAttributeValue(null, attributeName);
        if (attrVal != null && attrVal.length() > 0) {
            long multiplier = -1L;
            long number = 0L;
            final int len = attrVal.length();

            final char firstChar = attrVal.charAt(0);
            if (firstChar == '-') {
                multiplier = 1L;
            } else {
                number = '0' - firstChar;
            }

            // digits are accumulated as a negative number and the sign is applied at the end
            for (int i = 1; i < len; i++) {
                number = number * 10L + '0' - attrVal.charAt(i);
            }

            val = number * multiplier;
        }
        return val;
    }

    /**
     * Null for an absent or empty attribute; otherwise DRMUtilities.hexToBytes converts the
     * string.
     */
    static byte[] parseHexAttribute(XmlPullParser parser, String attributeName) {
        byte[] val = null;
        final String attrVal = parser.getAttributeValue(null, attributeName);
        if (attrVal != null && attrVal.length() > 0) {
            val = DRMUtilities.hexToBytes(attrVal);
        }
        return val;
    }
}
