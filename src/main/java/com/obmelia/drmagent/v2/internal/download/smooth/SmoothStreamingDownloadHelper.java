/*
 * Turns a parsed Smooth Streaming manifest into a cache layout for download. It walks the chosen
 * video stream's chunks in groups of chunkGroupSize, and each group becomes one segment on the
 * video track plus one matching segment on every selected audio and subtitle track. Audio and
 * subtitle chunks are picked by the group's start time and summed duration, through one list
 * iterator per track that is kept for the whole walk. fillSegments turns each chunk list into HTTP
 * parts holding a cache key and a fragment URL. The selection passed in must be a
 * ManifestDownloadInfo, because the overrides that read it cast to that type.
 */
package com.obmelia.drmagent.v2.internal.download.smooth;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContent.AudioTrack;
import com.obmelia.drmagent.v2.DRMContent.SubtitleTrack;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo;
import com.obmelia.drmagent.v2.internal.download.ContentSource;
import com.obmelia.drmagent.v2.internal.download.DownloadAndPlayHelper;
import com.obmelia.drmagent.v2.internal.download.HttpFragmentFetcher;
import com.obmelia.drmagent.v2.internal.download.TrackSelection;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingHelper;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingManifest2;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingManifest2.Chunk2;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingManifest2.QualityLevel;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingManifest2.StreamIndex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public final class SmoothStreamingDownloadHelper extends ContentSource {

    public static String TAG = "SmoothStreamingDownloadHelper";

    /**
     * Keys the content by the manifest URL alone, the same value fetchContent stores as cacheName,
     * so one manifest maps to one cache entry whatever tracks are selected.
     */
    @Override
    protected final String getContentKey(TrackSelection track) {
        ManifestDownloadInfo mf = (ManifestDownloadInfo) track;
        String uniqueSegmentId = mf.manifest.getUrl().toString();
        return CacheManager.makeKey(uniqueSegmentId);
    }

    @Override
    public final CachedMediaInfo fetchContent(TrackSelection track) throws IOException {
        ManifestDownloadInfo manifestInfo = (ManifestDownloadInfo) track;
        SmoothStreamingManifest2 manifest = manifestInfo.manifest;
        // Must be at least 1, because the segment index below divides by it.
        int chunkGroupSize = manifestInfo.chunkGroupSize;

        CachedMediaInfo content = new CachedMediaInfo();
        content.rootUrl = manifest.getUrl();
        String name = manifest.getUrl().toString();
        String cacheName = CacheManager.makeKey(name);
        content.cacheName = cacheName;

        String requestMethod = "GET";
        boolean audioOnly = false;

        // An audio-only selection still fills the video track slot, but from the first audio
        // stream and with no parts of its own; the audio data reaches the cache through the
        // audio-track loop.
        if (manifestInfo.quality == DRMContent.AUDIO_ONLY_VIDEO_QUALITY_LEVEL) {
            DRMUtilities.logDebug(TAG,
                    "Detected audio-only video quality level, will prepare only audio for download");
            audioOnly = true;
        }

        // Get the video stream (the audio stream for audio-only content).
        StreamIndex videoStreamIndex = audioOnly ? manifest.getFirstAudioStream() : manifest.getFirstVideoStream();
        // The track duration in seconds is the stream's total duration divided by its time scale.
        CachedMediaInfo.VideoTrack videoTrack = new CachedMediaInfo.VideoTrack(manifestInfo.quality, (float) (videoStreamIndex.getTotalDuration() / videoStreamIndex.getTimeScale()));
        content.setVideoTrack(videoTrack);

        // Get ready to organize all the audio and subtitles streams
        final Map<AudioTrack, CachedMediaInfo.AudioTrack2> audios = new HashMap<AudioTrack, CachedMediaInfo.AudioTrack2>();
        // Cached tracks and their cursors are created on the first group that needs them and
        // reused by later groups, keyed by the selected DRMContent track.
        content.setAudioTracks(audios);
        final Map<AudioTrack, SegmentCursor> audioCursors = new HashMap<AudioTrack, SegmentCursor>();
        final Map<SubtitleTrack, CachedMediaInfo.CachedSubtitleTrack> subtitles = new HashMap<SubtitleTrack, CachedMediaInfo.CachedSubtitleTrack>();
        content.setSubtitleTracks(subtitles);
        final Map<SubtitleTrack, SegmentCursor> subtitleCursors = new HashMap<SubtitleTrack, SegmentCursor>();

        long ctime = System.currentTimeMillis();

        // We iterate through the chunks for the video stream.
        List<Chunk2> videoChunks = videoStreamIndex.getChunks();

        // Assumes at least one video chunk, since get(0) on an empty list throws; segment
        // numbering is counted from this first chunk's index.
        int startChunkIndex = videoChunks.get(0).getIndex();
        double totalDuration = videoStreamIndex.getTotalDuration();
        // averageDuration and maxDuration feed only the log output below; maxDuration is the
        // longest chunk in seconds times the group size, so 2.002 s times 3 gives 6.006, and its
        // ceiling, 7, is logged as the actual target duration.
        double averageDuration = totalDuration / (double) videoChunks.size();
        double maxDuration = videoStreamIndex.getMaxChunkDurationSeconds() * (double) chunkGroupSize;
        if (DRMUtilities.isDetailLogging()) {
            DRMUtilities.logDebug(TAG, "Total duration: " + totalDuration);
            DRMUtilities.logDebug(TAG, "Number of chunks: " + videoChunks.size());
            DRMUtilities.logDebug(TAG, "Average Chunk Duration: " + averageDuration);
            DRMUtilities.logDebug(TAG, "Max Chunk Duration: " + videoStreamIndex.getMaxChunkDurationSeconds());
            DRMUtilities.logDebug(TAG, "Target Duration: " + maxDuration);
        }

        int actualTargetDuration = (int) Math.ceil(maxDuration);
        DRMUtilities.logDebug(TAG, "Actual target duration: " + actualTargetDuration);

        int chunkIndex = startChunkIndex;

        Integer timeScale = videoStreamIndex.getTimeScale();

        // The outer and inner loops share one iterator, so each chunk lands in exactly one group,
        // and the last group may be shorter than chunkGroupSize.
        ListIterator<Chunk2> iterator = videoChunks.listIterator();
        while (iterator.hasNext()) {
            Chunk2 startChunk = iterator.next();
            // s1 sums the group's chunk durations in time-scale units; it sets the segment
            // duration and also the span of audio and subtitle chunks to pick.
            long s1 = startChunk.getDuration();
            List<Chunk2> currentVideoChunks = new ArrayList<Chunk2>();
            currentVideoChunks.add(startChunk);
            int counter = 1;
            // Group up to chunkGroupSize chunks into one segment
            while (iterator.hasNext() && counter < chunkGroupSize) {
                Chunk2 c = iterator.next();
                s1 += c.getDuration();
                currentVideoChunks.add(c);
                ++counter;
            }

            // With a first chunk index of 0 and a group size of 3, chunks 0-2 give segment 0 and
            // chunks 3-5 give segment 1, because chunkIndex advances by the group's size at the
            // end of each pass.
            int segmentIndex = chunkIndex / chunkGroupSize;
            // For example, three chunks of 20,000,000 units at a time scale of 10,000,000 give 6.0
            // seconds.
            float segmentDuration = (float) s1 / (float) timeScale;

            String locationUrl = String.valueOf(segmentIndex);
            // Builds the segment name from the manifest URL and the segment index; the audio and
            // subtitle segments of the same group reuse this name.
            String key = CacheManager.makeKeyWithRange(manifest.getUrl().toString(), requestMethod + ": " + locationUrl, null);

            // Clear flag - this segment isn't cached yet.
            CachedMediaInfo.Segment segment = new CachedMediaInfo.Segment(videoTrack);
            segment.cached = false;
            segment.index = segmentIndex;
            segment.duration = segmentDuration;
            segment.name = key;

            // Only non-audio-only selections get video parts, and every group looks up its quality
            // level from the same selected bit rate.
            if (!audioOnly) {
                // Select video quality level - choose a fixed one.
                QualityLevel selectedQualityLevel = manifest.findQualityLevel(manifestInfo.quality.mBitRate, null, null);
                fillSegments(manifest, videoStreamIndex, selectedQualityLevel, currentVideoChunks, segment);
            }

            // Add this segment to our track.
            videoTrack.addSegment(segment);


            // Audio streams
            for (AudioTrack audioTrack : manifestInfo.audioTracks) {
                // The default and single audio tracks are looked up with a null name, which
                // findAudioStream and findAudioQualityLevel receive as is; other tracks use their
                // own name.
                String streamName = audioTrack.equals(DRMContent.DEFAULT_AUDIO_TRACK) || audioTrack.equals(DRMContent.SINGLE_AUDIO_TRACK) ? null : audioTrack.mName;
                StreamIndex streamIndex = manifest.findAudioStream(streamName);

                CachedMediaInfo.AudioTrack2 cachedTrack = audios.get(audioTrack);
                if (cachedTrack == null) {
                    cachedTrack = new CachedMediaInfo.AudioTrack2(audioTrack);
                    audios.put(audioTrack, cachedTrack);
                }

                // Prepare the segment reference
                CachedMediaInfo.Segment audioSegment = new CachedMediaInfo.Segment(cachedTrack);
                audioSegment.cached = false;
                audioSegment.index = segmentIndex;
                audioSegment.duration = segmentDuration;
                audioSegment.name = key;

                // The cursor's iterator is created on the first group and then reused, so its
                // position carries over from one group to the next instead of restarting at the
                // stream's first chunk.
                SegmentCursor cursor = audioCursors.get(audioTrack);
                if (cursor == null) {
                    cursor = new SegmentCursor();
                    audioCursors.put(audioTrack, cursor);
                    // Position the iterator where we can use it.
                    cursor.iterator = streamIndex.getChunks().listIterator();
                }

                // Get the parts
                List<Chunk2> chunks = SmoothStreamingHelper.selectChunksFromIterator(
                        cursor.iterator,
                        startChunk.getStartTime(),
                        s1);
                // Audio parts are requested at the level findAudioQualityLevel gives for the
                // stream name and 0, not at the video bit rate.
                QualityLevel lLevel = manifest.findAudioQualityLevel(streamName, 0);
                fillSegments(manifest, streamIndex, lLevel, chunks, audioSegment);

                // Add this segment to the audio track
                cachedTrack.addSegment(audioSegment);
            }

            // Text streams
            if (manifestInfo.subtitleTracks != null) {
                // Subtitles are optional, since a null list skips this block; audioTracks above is
                // iterated without a check, so it must not be null.
                for (SubtitleTrack subTrack : manifestInfo.subtitleTracks) {
                    CachedMediaInfo.CachedSubtitleTrack cachedTrack = subtitles.get(subTrack);
                    if (cachedTrack == null) {
                        cachedTrack = new CachedMediaInfo.CachedSubtitleTrack(subTrack);
                        subtitles.put(subTrack, cachedTrack);
                    }

                    CachedMediaInfo.Segment subtitleSegment = new CachedMediaInfo.Segment(cachedTrack);
                    subtitleSegment.cached = false;
                    subtitleSegment.index = segmentIndex;
                    subtitleSegment.duration = segmentDuration;
                    subtitleSegment.name = key;

                    StreamIndex streamIndex = manifest.findTextStream(subTrack.mName);

                    // Uses the same per-track cursor scheme as audio, so subtitle chunks are
                    // consumed in order across groups.
                    SegmentCursor cursor = subtitleCursors.get(subTrack);
                    if (cursor == null) {
                        cursor = new SegmentCursor();
                        subtitleCursors.put(subTrack, cursor);
                        cursor.iterator = streamIndex.getChunks().listIterator();
                    }

                    List<Chunk2> chunks = SmoothStreamingHelper.selectChunksFromIterator(
                            cursor.iterator,
                            startChunk.getStartTime(),
                            s1);
                    // Subtitle parts always use the stream's first quality level, which must
                    // exist.
                    QualityLevel lLevel = streamIndex.getQualityLevels().get(0);
                    fillSegments(manifest, streamIndex, lLevel, chunks, subtitleSegment);

                    // Add this segment to the subtitle track
                    cachedTrack.addSegment(subtitleSegment);
                }
            }

            // counter holds the number of chunks actually taken into this group, so a short final
            // group advances chunkIndex by the chunks it holds.
            chunkIndex += counter;
        }

        long endTime = System.currentTimeMillis();
        DRMUtilities.logDebug(TAG, "SmoothStreaming manifest processed in %d millisecond(s)", (endTime - ctime));

        return content;
    }

    /**
     * Replaces segment.parts with one HTTP part per chunk, in chunk order; an empty chunk list
     * leaves the segment with an empty parts list.
     */
    private static void fillSegments(SmoothStreamingManifest2 pManifest,
                                     StreamIndex pStream,
                                     QualityLevel qualityLevel,
                                     List<Chunk2> pChunks,
                                     CachedMediaInfo.Segment segment) {
        List<CachedMediaInfo.Part> parts = new ArrayList<CachedMediaInfo.Part>();

        for (Chunk2 chunk : pChunks) {
            // Each fragment URL is resolved from the manifest URL, the stream's URL, the quality
            // level, and the chunk's start time and index.
            String whichUrlString = SmoothStreamingHelper.resolveFragmentUrl(pManifest.getUrl(), pStream.getUrl(), qualityLevel, chunk.getStartTime(), chunk.getIndex()).toString();

            CachedMediaInfo.HttpPart part = new CachedMediaInfo.HttpPart();

            String requestMethod = "GET";
            // head gets the cache key, made from the manifest URL plus the request method and
            // fragment URL, and tail gets the fragment URL itself.
            String key = CacheManager.makeKeyWithRange(pManifest.getUrl().toString(), requestMethod + ": " + whichUrlString, null);

            part.segment = segment;
            part.head = key;
            part.tail = whichUrlString;


            parts.add(part);
        }

        segment.parts = parts;
    }

    /**
     * Ignores the selection and returns a new HttpFragmentFetcher on each call.
     */
    @Override
    public final DownloadAndPlayHelper.FragmentCaller createFragmentCaller(TrackSelection downloadInfo) {
        return new HttpFragmentFetcher();
    }

    /**
     * Holds one track's position in its stream's chunk list for the length of a single
     * fetchContent call.
     */
    private final class SegmentCursor {
        SegmentCursor() {
            // Empty
        }
        ListIterator<Chunk2> iterator;
    }

}
