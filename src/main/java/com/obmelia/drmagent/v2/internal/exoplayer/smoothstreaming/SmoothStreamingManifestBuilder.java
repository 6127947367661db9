/*
 * Converts the agent's own parsed smooth streaming manifest (SmoothStreamingManifest2) into the
 * ExoPlayer SmoothStreamingManifest model. buildManifest copies the top-level timing, live and
 * protection fields, then delegates to buildStreamElements. That method emits the first video
 * stream if there is one, then every audio stream, then every text stream. Each stream's tracks
 * come from buildTrackElements, filtered by the bitrate list from selectBitrates, and only video
 * is narrowed to the selected quality levels. Absent optional Integer attributes become zero
 * through toIntOrZero.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.smoothstreaming;

import android.net.Uri;

import com.obmelia.android.exoplayer.smoothstreaming.SmoothStreamingManifest;
import com.obmelia.android.exoplayer.smoothstreaming.SmoothStreamingManifest.ProtectionElement;
import com.obmelia.android.exoplayer.smoothstreaming.SmoothStreamingManifest.StreamElement;
import com.obmelia.drmagent.v2.DRMContent.VideoQualityLevel;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingManifest2;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingManifest2.Chunk2;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingManifest2.QualityLevel;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingManifest2.StreamIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class SmoothStreamingManifestBuilder {

    /**
     * removeFilename is passed through to decide whether the last path segment is cut from the
     * base URL; the version is always reported as 1.1 whatever the source manifest says.
     */
    public static SmoothStreamingManifest buildManifest(boolean removeFilename, SmoothStreamingManifest2 manifest2, List<VideoQualityLevel> qualityLevels) {
        long mediaDuration = manifest2.getDuration();

        // A manifest without a DVR window length yields 0.
        long dvrWindowLength = (manifest2.getDvrWindowLength() == null ? 0 : manifest2.getDvrWindowLength().longValue());

        boolean isLive = manifest2.isLive();

        ProtectionElement protectionElement = null;

        if (manifest2.hasProtection()) {
            String uuidString = manifest2.getProtection().getHeader().getSystemId();

            // strip the surrounding braces of the system id
            if (uuidString.startsWith("{") && uuidString.endsWith("}")) {
                uuidString = uuidString.substring(1, uuidString.length() - 1);
            }

            byte[] data = manifest2.getProtectionData();

            // UUID.fromString throws IllegalArgumentException if the id, once braces are removed,
            // is not in standard hyphenated form.
            UUID uuid = UUID.fromString(uuidString);

            protectionElement = new ProtectionElement(uuid, data);
        }

        // A missing look-ahead fragment count becomes 0.
        int lookAhead = toIntOrZero(manifest2.getLookAheadFragmentCount());

        StreamElement[] streamElementArray = buildStreamElements(removeFilename, manifest2, qualityLevels);

        return new SmoothStreamingManifest(1 /* major version */, 1 /* minor version */, manifest2.getTimeScale(),
                mediaDuration, dvrWindowLength, lookAhead, isLive, protectionElement, streamElementArray);
    }

    /**
     * Elements are ordered video first (index 0 when present), then audio, then text.
     * SmoothStreamingRendererBuilder scans this array by type, and each audio or text chunk source
     * it creates refers to its element by this array index.
     */
    private static StreamElement[] buildStreamElements(boolean removeFilename, SmoothStreamingManifest2 manifest2,    List<VideoQualityLevel> qualityLevels) {

        List<StreamElement> elementList = new ArrayList<StreamElement>();

        String url = manifest2.getUrl().toString();
        if (removeFilename) {
            // take URL up until the last slash, otherwise it points to the filename
            url = url.substring(0, url.lastIndexOf('/'));
        }
        // video stream is optional, sometimes content is Audio only
        if (!manifest2.hasNoVideoStreams()) {
            // Only the first video stream is used; any further video streams are not turned into
            // elements.
            StreamIndex videoStream = manifest2.getFirstVideoStream();

            List<Chunk2> chunks = videoStream.getChunks();

            List<Long> chunkTimes = getChunkTimes(videoStream);

            // The last chunk's duration serves as the stream's chunk duration, so the stream needs
            // at least one chunk or get(-1) throws.
            long chunkDuration = chunks.get(chunks.size() - 1).getDuration();

            // only use the bitrates of the selected video quality levels
            List<Integer> selectedBitrates = selectBitrates(videoStream, qualityLevels);

            SmoothStreamingManifest.TrackElement[] trackElements = buildTrackElements(videoStream, selectedBitrates);

            // The manifest base URI and the stream's own URL pattern are passed separately. Video
            // keeps its max and display dimensions, where audio and text pass zeros.
            StreamElement videoStreamElement = new StreamElement(Uri.parse(url), videoStream.getUrl(), // used to build parse string
                    StreamElement.TYPE_VIDEO, null, videoStream.getTimeScale().intValue(), videoStream.getName(),
                    videoStream.getQualityLevelCount().intValue(), toIntOrZero(videoStream.getMaxWidth()),
                    toIntOrZero(videoStream.getMaxHeight()), toIntOrZero(videoStream.getDisplayWidth()),
                    toIntOrZero(videoStream.getDisplayHeight()), videoStream.getLanguage(), trackElements, chunkTimes,
                    chunkDuration);

            elementList.add(videoStreamElement);
        }

        for (StreamIndex audioStream : manifest2.getAudioStreams()) {

            List<Chunk2> chunks = audioStream.getChunks();

            List<Long> chunkTimes = getChunkTimes(audioStream);

            long chunkDuration = chunks.get(chunks.size() - 1).getDuration();

            // use all bitrates of the stream
            List<Integer> selectedBitrates = selectBitrates(audioStream, Collections.<VideoQualityLevel> emptyList());

            SmoothStreamingManifest.TrackElement[] trackElements = buildTrackElements(audioStream, selectedBitrates);

            StreamElement audioStreamElement = new StreamElement(Uri.parse(url), audioStream.getUrl(), // used to build parse string
                    StreamElement.TYPE_AUDIO, null, audioStream.getTimeScale().intValue(), audioStream.getName(),
                    audioStream.getQualityLevelCount().intValue(), 0, 0, 0, 0, audioStream.getLanguage(),
                    trackElements, chunkTimes, chunkDuration);

            elementList.add(audioStreamElement);
        }

        // build up the text elements
        for (StreamIndex textStream : manifest2.getTextStreams()) {
            List<Long> chunkTimes = getChunkTimes(textStream);

            // Text chunk duration is fixed at 0 without reading the chunks, so a text stream with
            // no chunks does not fail here the way audio and video would.
            long chunkDuration = 0;

            // use all bitrates of the stream
            List<Integer> selectedBitrates = selectBitrates(textStream, Collections.<VideoQualityLevel> emptyList());

            SmoothStreamingManifest.TrackElement[] trackElements = buildTrackElements(textStream, selectedBitrates);

            StreamElement textStreamElement = new StreamElement(Uri.parse(url), textStream.getUrl(), // used to build parse string
                    StreamElement.TYPE_TEXT, null, textStream.getTimeScale().intValue(), textStream.getName(),
                    textStream.getQualityLevelCount().intValue(), 0, 0, 0, 0, textStream.getLanguage(), trackElements,
                    chunkTimes, chunkDuration);

            elementList.add(textStreamElement);
        }
        return elementList.toArray(new StreamElement[elementList.size()]);
    }

    /**
     * Matches the bitrates of the stream's quality levels against the given quality levels. With no quality levels
     * given, all bitrates of the stream are returned.
     * 
     * @param stream the stream whose quality levels are matched
     * @param qualityLevels the selected video quality levels, may be empty
     * @return the list of available bitrates
     */
    private static List<Integer> selectBitrates(StreamIndex stream, List<VideoQualityLevel> qualityLevels) {
        List<Integer> bitRates = new ArrayList<Integer>();
        if (!qualityLevels.isEmpty()) {
            // The requested levels form the outer loop, so the result follows the caller's order.
            // A requested bitrate absent from the stream is dropped, and one matching several
            // stream levels is added once per match. Example: requested [800000, 300000] against
            // stream levels [300000, 800000, 1500000] gives [800000, 300000].
            for (VideoQualityLevel qualityLevel : qualityLevels) {
                for (QualityLevel streamQualityLevel : stream.getQualityLevels()) {
                    if (qualityLevel.mBitRate == streamQualityLevel.getBitrate().intValue()) {
                        bitRates.add(Integer.valueOf(qualityLevel.mBitRate));
                    }
                }
            }
        } else {
            for (QualityLevel qualityLevel : stream.getQualityLevels()) {
                bitRates.add(qualityLevel.getBitrate());
            }
        }
        return bitRates;
    }

    /**
     * Maps absent optional manifest attributes to 0 so they can be passed as primitive ints.
     */
    private static int toIntOrZero(Integer value) {
        return value == null ? 0 : value.intValue();
    }

    /**
     * Walks the stream's quality levels in manifest order and keeps those whose bitrate is in the
     * list, so track order follows the manifest, not the list. contains compares boxed Integers
     * with equals, so values match rather than references.
     */
    private static SmoothStreamingManifest.TrackElement[] buildTrackElements(StreamIndex stream, List<Integer> bitrates) {
        List<SmoothStreamingManifest.TrackElement> elementList = new ArrayList<SmoothStreamingManifest.TrackElement>();

        for (QualityLevel level : stream.getQualityLevels()) {
            if (bitrates.contains(level.getBitrate())) {
                byte[][] codecSpecificData = null;

                // smooth stream can have an empty codecprivate data
                if (level.getCodecPrivateData() != null) {
                    // Codec private data becomes a single-entry array; when it is absent, null is
                    // passed rather than an empty array.
                    codecSpecificData = new byte[1][];
                    codecSpecificData[0] = level.getCodecPrivateData();
                }

                String codec = level.getFourCC();

                String mimeType;

                // video
                if (codec.equalsIgnoreCase("H264") || codec.equalsIgnoreCase("X264") || codec.equalsIgnoreCase("AVC1")
                        || codec.equalsIgnoreCase("DAVC")) {
                    mimeType = "video/avc";
                }

                // audio
                else if (codec.equalsIgnoreCase("AAC") || codec.equalsIgnoreCase("AACL")
                        || codec.equalsIgnoreCase("AACH") || codec.equalsIgnoreCase("AACP")) {
                    mimeType = "audio/mp4a-latm";
                }

                // subtitle
                else if (codec.equalsIgnoreCase("TTML")) {
                    mimeType = "application/ttml+xml";
                }

                // unknown codec
                else {

                    // An unrecognised FourCC does not fail the build; the track is still added
                    // with a null mime type.
                    mimeType = null;
                }

                // Attributes with no counterpart in the source level are passed as 0 or null;
                // index and bitrate are read back from the level itself.
                SmoothStreamingManifest.TrackElement trackElement = new SmoothStreamingManifest.TrackElement(
                        toIntOrZero(level.getIndex()), toIntOrZero(level.getBitrate()), mimeType, codecSpecificData, 0,
                        0, toIntOrZero(level.getMaxWidth()), toIntOrZero(level.getMaxHeight()),
                        toIntOrZero(level.getSamplingRate()), toIntOrZero(level.getChannels()),
                        toIntOrZero(level.getPacketSize()), 0,
                        toIntOrZero(level.getBitsPerSample()), toIntOrZero(level.getNalUnitLengthField()), null);

                elementList.add(trackElement);
            }
        }
        SmoothStreamingManifest.TrackElement[] trackElements = elementList
                .toArray(new SmoothStreamingManifest.TrackElement[elementList.size()]);
        return trackElements;
    }

    private static List<Long> getChunkTimes(StreamIndex stream) {
        // The list is presized from the declared chunk count but filled from the actual chunk
        // list, so its length follows the chunks present.
        List<Long> chunkTimes = new ArrayList<Long>(stream.getChunkCount().intValue());
        for (Chunk2 chunk : stream.getChunks()) {
            chunkTimes.add(chunk.getStartTime());
        }
        return chunkTimes;
    }
}
