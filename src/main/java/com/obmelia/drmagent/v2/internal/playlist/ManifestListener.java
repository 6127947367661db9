/*
 * Rebuilds an HLS playlist as text while a parser reports its parts, appending each reported tag
 * to an in-memory buffer and replacing segment and playlist URLs with strings from
 * URLMapper.encodeUrl. onStart must come first: it saves any open output state on a stack and
 * opens a new buffer that starts with #EXTM3U, so a playlist started while another is open writes
 * to its own buffer. The other callbacks append lines to the current buffer. Media segments are
 * also registered through URLMapper.putEntry under the content ID, and variant playlists are
 * filtered by quality level with their bandwidth scaled. onStreamInfo flushes and closes the
 * buffer and restores the saved state, if any, and getOutputBytes reads whichever state is
 * current.
 */
package com.obmelia.drmagent.v2.internal.playlist;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentType;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.subtitle.MediaSegment;
import com.obmelia.drmagent.v2.internal.nativeplayer.AbstractNativePlayer;
import com.obmelia.drmagent.v2.internal.nativeplayer.URLMapper;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An implementation of {@link com.obmelia.drmagent.v2.internal.playlist.PlaylistParserAdapter}
 * designed to write elements in a playlist.
 */
public class ManifestListener extends PlaylistParserAdapter {

    /**
     * Pattern used to replace an EXTINF tag.
     */
    public static final Pattern EXTINF_PATTERN = Pattern.compile("^\\#EXTINF:(\\d{1,}\\.\\d{1,5}),(.*)");

    /**
     * The stack of output states created at the start of every playlist.
     */
    private Stack<OutputState> outputStack = new Stack<OutputState>();

    /**
     * The scale applied to all reported bitrates.
     */
    private float bitrateScale = 1.0f;

    /**
     * The log tag.
     */
    private String logTag = "PlaylistScramblerParserCallback";

    /**
     * Whether or not to round segment durations in the output playlist.
     */
    private boolean roundSegmentDurations = false;

    /**
     * Whether the content rotates its keys during playback.
     */
    private boolean keyRotationEnabled = false;

    /**
     * The content ID.
     */
    private UUID contentId;

    /**
     * The current output state.
     */
    private OutputState currentOutput;

    /**
     * The quality levels.
     */
    private List<DRMContent.VideoQualityLevel> qualityLevels = Collections.emptyList();

    /**
     * Whether or not included variant playlists are written to the output.
     */
    private boolean includeVariantPlaylists = true;

    /**
     * Construct with the content ID.
     *
     * @param cid the content ID
     */
    public ManifestListener(UUID cid) {
        super();
        this.contentId = cid;
    }

    /**
     * Factor that writeVariantPlaylist multiplies each variant's bandwidth by before truncating to
     * int; for example, 0.5 times 3000000 writes BANDWIDTH=1500000.
     */
    public final void setBitrateScale(float bitrateScale) {
        this.bitrateScale = bitrateScale;
    }

    /**
     * Passed to AbstractNativePlayer.isBitrateExcluded for every variant in onVariantPlaylist;
     * until this is called it is an empty list.
     */
    public final void setQualityLevels(List<DRMContent.VideoQualityLevel> qualityLevels) {
        this.qualityLevels = qualityLevels;
    }

    /**
     * When true, onMediaSegment rewrites decimal EXTINF durations to whole seconds before writing
     * the tag.
     */
    public final void setRoundSegmentDurations(boolean roundSegmentDurations) {
        this.roundSegmentDurations = roundSegmentDurations;
    }

    public final void setKeyRotationEnabled(boolean keyRotationEnabled) {
        this.keyRotationEnabled = keyRotationEnabled;
    }

    @Override
    public void onStart(URL source, int sizeHint) {
        super.onStart(source, sizeHint);

        try {
            if (DRMUtilities.isDetailLogging()) {
                DRMUtilities.logDebug(logTag, "Starting parse with %d bytes as a hint", sizeHint);
                DRMUtilities.logDebug(logTag, "Stack size: %d", outputStack.size());
            }

            // Make sure to push the current output state onto the stack
            if (currentOutput != null) {
                // Saving the open state lets a nested playlist write to its own buffer;
                // onStreamInfo pops it back when that playlist ends.
                outputStack.push(currentOutput);
            }

            // Create a new output state
            currentOutput = new OutputState();
            // sizeHint is only the initial capacity and the buffer grows past it; a negative hint
            // makes the constructor throw IllegalArgumentException, which the catch below only
            // logs.
            currentOutput.bytes = new ByteArrayOutputStream(sizeHint);
            // No charset is given, so the text is encoded with the platform default charset.
            currentOutput.writer = new BufferedWriter(new OutputStreamWriter(currentOutput.bytes));

            // Every buffer opened here starts with the M3U header line, ahead of anything the
            // later callbacks write.
            currentOutput.writer.append("#EXTM3U");
            currentOutput.writer.append('\n');
        } catch (Exception error) {
            // Failures are logged and swallowed, so the parse carries on with whatever state was
            // set before the exception.
            DRMUtilities.logErrorWithCause(logTag, "Error while media segment number found: " + error.getMessage(), error);
        }
    }

    @Override
    public void onMediaSegment(MediaSegment segment) {
        // Needs a current output state from onStart; with none, the NullPointerException is caught
        // below and only logged.
        try {
            String segmentUrl;
            // The source URL is preferred when the segment has one; otherwise the segment's own
            // URL string is used for both the content-type check and registration.
            if (segment.getSourceUrl() == null) {
                segmentUrl = segment.getSegmentUrl();
            } else {
                segmentUrl = segment.getSourceUrl().toString();
            }

            // See if we are supposed to round the segment duration.
            String tag;
            // Example: "#EXTINF:5.5,Intro" matches, Math.round(5.5f) gives 6 and the tag becomes
            // "#EXTINF:6,Intro"; "#EXTINF:10," has no decimal point, fails the pattern and is
            // written unchanged.
            if (roundSegmentDurations) {
                Matcher matcher = EXTINF_PATTERN.matcher(segment.getTag());
                if (matcher.matches()) {
                    String durationString = matcher.group(1);
                    int duration = Math.round(Float.parseFloat(durationString));
                    String title = matcher.group(2);
                    tag = "#EXTINF:" + duration + "," + title;
                } else {
                    tag = segment.getTag();
                }
            } else {
                tag = segment.getTag();
            }
            currentOutput.writer.append(tag);
            currentOutput.writer.append('\n');

            String suffixedSegmentUrl = segmentUrl;
            // Length and start are appended with no separator, so "seg.ts" with length 1000 and
            // start 200 becomes "seg.ts1000200" and different ranges of one file give different
            // strings to encode.
            if (segment.hasByteRange()) {
                suffixedSegmentUrl = suffixedSegmentUrl + segment.getByteRangeLength() + segment.getByteRangeStart();
            }

            String remapped = URLMapper.encodeUrl(suffixedSegmentUrl, null);
            // Chosen by a case-sensitive suffix test: a URL ending in "aac" is typed as AAC audio,
            // and any other, including ".AAC" or one with a query string, is typed as MPEG-2 TS.
            String contentType = segmentUrl.endsWith("aac") ?
                DRMContentType.DRM_MIMETYPE_AUDIO_AAC.getContentType() : DRMContentType.DRM_MIMETYPE_VIDEO_MP2T.getContentType();

            // The encoded string and the unsuffixed segmentUrl are registered together, along with
            // the segment number, start time and byte-range start and length.
            URLMapper.MappedEntry mappedEntry = URLMapper.putEntry(remapped, contentId, segmentUrl, URLMapper.MappedEntryType.MEDIA_SEGMENT, null, false, null, contentType, segment.getSegmentNumber(), segment.getStartsAt(), -1, segment.getByteRangeStart(), segment.getByteRangeLength());
            // Both bandwidth fields on the returned entry are set from the segment's own bit rate,
            // without bitrateScale.
            mappedEntry.bandwidth = segment.getBitRate();
            mappedEntry.actualBandwidth = segment.getBitRate();

            // The URL line is written after its tag line, so each segment's EXTINF stays directly
            // above its URI in the output.
            currentOutput.writer.append(remapped);
            currentOutput.writer.append('\n');
        } catch (Exception error) {
            DRMUtilities.logErrorWithCause(logTag, "Error while handling media segment: " + error.getMessage(), error);
        }
    }

    @Override
    public void setMediaSequence(int mediaSequence) {
        try {
            // Writes one line, for example "#EXT-X-MEDIA-SEQUENCE:42" for a sequence number of 42.
            currentOutput.writer.append("#EXT-X-MEDIA-SEQUENCE");
            currentOutput.writer.append(':');
            currentOutput.writer.append(Integer.toString(mediaSequence));
            currentOutput.writer.append('\n');
        } catch (Exception error) {
            DRMUtilities.logErrorWithCause(logTag, "Error while media segment number found: " + error.getMessage(), error);
        }
    }

    @Override
    public final void setVersion(int version) {
        try {
            // Writes the version as a single "#EXT-X-VERSION:n" line in the current buffer.
            currentOutput.writer.append("#EXT-X-VERSION");
            currentOutput.writer.append(':');
            currentOutput.writer.append(Integer.toString(version));
            currentOutput.writer.append('\n');
        } catch (Exception error) {
            DRMUtilities.logErrorWithCause(logTag, "Error while version found: " + error.getMessage(), error);
        }
    }

    @Override
    public void setTargetDuration(int targetDuration) {
        try {
            // Writes the target duration as a single "#EXT-X-TARGETDURATION:n" line in the current
            // buffer.
            currentOutput.writer.append("#EXT-X-TARGETDURATION");
            currentOutput.writer.append(':');
            currentOutput.writer.append(Integer.toString(targetDuration));
            currentOutput.writer.append('\n');
        } catch (Exception error) {
            DRMUtilities.logErrorWithCause(logTag, "Error while target duration found: " + error.getMessage(), error);
        }
    }

    /**
     * Set whether or not to include variant playlists in the output.
     * @param includeVariantPlaylists whether included variant playlists are written
     */
    public final void setIncludeVariantPlaylists(boolean includeVariantPlaylists) {
        this.includeVariantPlaylists = includeVariantPlaylists;
    }

    /**
     * Called to write a variant playlist to the current output state.
     */
    public final void writeVariantPlaylist(HlsPlaylist2 playlist) {
        DRMUtilities.logDebug(logTag, "Including selected video quality level %d", playlist.getBandwidth());
        try {
            // The cast truncates toward zero, so any fraction left after scaling is dropped.
            int bandwidth = (int)(bitrateScale * playlist.getBandwidth());
            currentOutput.writer.append("#EXT-X-STREAM-INF");
            currentOutput.writer.append(':');

            // Attributes are written in the map's iteration order, separated by commas with none
            // after the last; an empty map gives the bare "#EXT-X-STREAM-INF:" line.
            Set<Map.Entry<String, HlsPlaylist2.Attribute>> entries = playlist.getAttributes().entrySet();
            Iterator<Map.Entry<String, HlsPlaylist2.Attribute>> iter = entries.iterator();
            while (iter.hasNext()) {
                Map.Entry<String, HlsPlaylist2.Attribute> currentEntry = iter.next();

                // If the entry has the key of "BANDWIDTH" we write the bandwidth instead, which may have
                // been scaled.
                if ("BANDWIDTH".equals(currentEntry.getKey())) {
                    // Matched on the map key, and the scaled value replaces the attribute's raw
                    // text.
                    currentOutput.writer.append("BANDWIDTH=" + bandwidth);
                } else {
                    // Every other attribute is copied from its stored name and raw value without
                    // change.
                    currentOutput.writer.append(currentEntry.getValue().name);
                    currentOutput.writer.append('=');
                    currentOutput.writer.append(currentEntry.getValue().rawValue);
                }

                if (iter.hasNext()) {
                    currentOutput.writer.append(',');
                }
            }

            currentOutput.writer.append('\n');

            // The variant's own URL is replaced by its encoded form, on the line after the
            // attribute line.
            String remapped = URLMapper.encodeUrl(playlist.getUrl().toString(), "m3u8");
            currentOutput.writer.append(remapped);
            currentOutput.writer.append('\n');
        } catch (Exception error) {
            DRMUtilities.logErrorWithCause(logTag, "Error while variant playlist found: " + error.getMessage(), error);
        }
    }

    @Override
    public HlsPlaylist2 onVariantPlaylist(HlsPlaylist2 parsed) {
        DRMUtilities.logDebug(logTag, "Evaluating playlist with bitrate %d", parsed.getBandwidth());

        // This override does not call the super; it only decides whether the playlist is excluded
        // from the result based on the available video quality levels.
        if (AbstractNativePlayer.isBitrateExcluded(qualityLevels, parsed)) {
            DRMUtilities.logDebug(logTag, "Omitting non-included variant playlist with bitrate %d", parsed.getBandwidth());
            // A null return marks the variant as excluded; PlaylistParser hands the first
            // callback's return value back to its caller.
            parsed = null;
        } else if (includeVariantPlaylists) {
            // When includeVariantPlaylists is false, a variant that passes the filter is still
            // returned but nothing is written for it.
            writeVariantPlaylist(parsed);
        }

        return parsed;
    }

    @Override
    public final HlsPlaylist2 onMediaPlaylist(HlsPlaylist2 playlist) {
        Map<String, HlsPlaylist2.Attribute> attributes = playlist.getAttributes();

        // This lookup is outside the try, so a playlist without a TYPE attribute throws a
        // NullPointerException to the caller instead of being logged.
        DRMUtilities.logDebug(logTag, "Media playlist of type %s found", attributes.get("TYPE").value);

        try {
            currentOutput.writer.append("#EXT-X-MEDIA");
            currentOutput.writer.append(':');

            Set<Map.Entry<String, HlsPlaylist2.Attribute>> entries = attributes.entrySet();
            Iterator<Map.Entry<String, HlsPlaylist2.Attribute>> iter = entries.iterator();
            while (iter.hasNext()) {
                Map.Entry<String, HlsPlaylist2.Attribute> current = iter.next();
                // Keys here come from the attribute's name field, not from the map key that
                // writeVariantPlaylist checks.
                String key = current.getValue().name;

                // The URI value is replaced by the encoded playlist URL and wrapped in double
                // quotes.
                if ("URI".equals(key)) {
                    String remapped = URLMapper.encodeUrl(playlist.getUrl().toString(), "m3u8");
                    currentOutput.writer.append("URI");
                    currentOutput.writer.append('=');
                    currentOutput.writer.append("\"" + remapped + "\"");
                } else {
                    currentOutput.writer.append(key);
                    currentOutput.writer.append('=');

                    String value = current.getValue().rawValue;
                    // For DEFAULT and AUTOSELECT the parsed value is written; every other
                    // attribute keeps its raw text.
                    if ("DEFAULT".equals(key) || "AUTOSELECT".equals(key)) {
                        currentOutput.writer.append(current.getValue().value);
                    } else {
                        currentOutput.writer.append(value);
                    }
                }

                if (iter.hasNext()) {
                    currentOutput.writer.append(',');
                }
            }

            currentOutput.writer.append('\n');
        } catch (Exception error) {
            DRMUtilities.logErrorWithCause(logTag, "Error while variant playlist found: " + error.getMessage(), error);
        }

        // The playlist is always returned unchanged, even if writing the line failed.
        return playlist;
    }

    @Override
    public void onEndOfList(boolean liveList, String baseTitle) {
        super.onEndOfList(liveList, baseTitle);

        try {
            // Writer.append of a null title writes the text "null". This method and the next two
            // catch only IOException, so a missing output state propagates as a
            // NullPointerException.
            currentOutput.writer.append(baseTitle);
            currentOutput.writer.append('\n');
        } catch (IOException error) {
            DRMUtilities.logErrorWithCause(logTag, "Error while end of list found: " + error.getMessage(), error);
        }
    }

    @Override
    public void onUnknownTag(int offset, String trimmedLine) {
        super.onUnknownTag(offset, trimmedLine);

        try {
            // Tags the parser does not handle are copied through as their trimmed line, so they
            // survive into the output.
            currentOutput.writer.append(trimmedLine);
            currentOutput.writer.append('\n');
        } catch (IOException error) {
            DRMUtilities.logErrorWithCause(logTag, "Error while playlist type found: " + error.getMessage(), error);
        }
    }

    @Override
    public void onMediaEntry(MediaEntry entry) {
        super.onMediaEntry(entry);

        try {
            // Builds one key line; for example, label "AES-128", URI "k" and a null name give
            // METHOD=AES-128,URI="k", with no IV attribute.
            currentOutput.writer.append("#EXT-X-KEY");
            currentOutput.writer.append(':');

            currentOutput.writer.append("METHOD");
            currentOutput.writer.append('=');
            currentOutput.writer.append(entry.getLabel());
            if (entry.getUri() != null) {
                currentOutput.writer.append(',');
                currentOutput.writer.append("URI");
                currentOutput.writer.append('=');
                currentOutput.writer.append("\"" + entry.getUri() + "\"");
            }
            if (entry.getName() != null) {
                currentOutput.writer.append(',');
                currentOutput.writer.append("IV");
                currentOutput.writer.append('=');
                currentOutput.writer.append(entry.getName());
            }

            currentOutput.writer.append('\n');
        } catch (IOException error) {
            DRMUtilities.logErrorWithCause(logTag, "Error while encryption key found: " + error.getMessage(), error);
        }
    }

    @Override
    public void onStreamInfo(HlsPlaylist2 parsed) {
        super.onStreamInfo(parsed);

        try {
            // Flushing pushes buffered text into the byte stream; closing a ByteArrayOutputStream
            // has no effect, so its bytes can still be read afterwards.
            currentOutput.writer.flush();
            currentOutput.writer.close();

            // We are done.
            DRMUtilities.logDebug(logTag, "Size of stream at end of parse: %d", currentOutput.bytes.size());
            DRMUtilities.logDebug(logTag, "Stack size: %d", outputStack.size());

            // Finally pop the current output state off the stack, if we have any.
            if (!outputStack.isEmpty()) {
                currentOutput = outputStack.pop();
            }
        } catch (IOException error) {
            // Unlike the other callbacks, this rethrows instead of logging, because the buffer
            // could not be completed.
            throw new DRMAgentException("Unable to flush output stream: " + error.getMessage(), DRMError.IO_ERROR, error);
        }
    }

    /**
     * Get the output bytes.

     * @return
     *      The bytes for the playlist.
     */
    public final byte[] getOutputBytes() {
        // Returns a copy of the current state's bytes; before onStreamInfo, text still held in the
        // BufferedWriter is not included, and before onStart this throws NullPointerException.
        return currentOutput.bytes.toByteArray();
    }

    /**
     * The current output state.
     */
    private final class OutputState {

        /**
         * The output bytes.
         */
        private ByteArrayOutputStream bytes;

        /**
         * The buffered writer.
         */
        private Writer writer;
    }
}
