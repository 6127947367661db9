package com.obmelia.drmagent.v2.internal.nativeplayer.dash;

import com.obmelia.drmagent.v2.DRMContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Internal representation of a DASH Representation as referenced in a DASH manifest.
 */
final class DashRepresentation {
    /**
     * Represents a media segment specified by a DASH Representation in a DASH MPD manifest.
     */
    public static final class Segment extends Chunk {

        /**
         * Start time (in seconds) of the segment.
         */
        public double startTime;

        /**
         * Duration (in seconds) of the segment.
         */
        public double duration;

        /**
         * Start time (in segment time units) of the segment.
         */
        public long startUnits;

        /**
         * Duration (in segment time units) of the segment.
         */
        public long durationUnits;

        /**
         * Constructs a new Segment instance.
         * @param startUnits start time (in segment time units) for the segment
         * @param durationUnits duration (in segment time units) for the segment
         * @param timeScale time-scale (in segment time units per second)
         */
        public Segment(RangedUrl dataSpec, long startUnits, long durationUnits, long timeScale) {
            super(dataSpec);
            this.startUnits = startUnits;
            this.durationUnits = durationUnits;
            // convert segment time units to seconds
            this.startTime = startUnits / (double) timeScale;
            this.duration = durationUnits / (double) timeScale;
        }
    }

    /**
     * Segments in playback order; addSegment only appends, except when the first added segment
     * pulls in contiguous cached predecessors ahead of it.
     */
    List<DashRepresentation.Segment> segments = new ArrayList<DashRepresentation.Segment>();

    /**
     * Index of the first segment not yet released by releaseUntil; it only moves forward until a
     * negative timestamp resets it to zero.
     */
    private int segmentCursor;
    /**
     * Position in cachedSegments where the next addSegment lookup resumes, so segments added in
     * ascending start order scan the cached list once.
     */
    private int searchCursor;

    /**
     * Segments of the earlier representation with the same id; set to null once addSegment reaches
     * or passes its last segment.
     */
    private List<DashRepresentation.Segment> cachedSegments;

    Chunk initChunk;

    String mimeType;
    String language;
    String codecs;
    boolean isIndexed;

    RangedUrl dataSource;

    int width;
    int height;

    int bitrate;

//    time units per second
    int timescale;
    /**
     * Group 1 is the two hex digits after the prefix and group 2 the last two; the middle pair is
     * matched but not captured.
     */
    private static final Pattern codecPattern =
            Pattern.compile("avc[12]\\.(\\p{XDigit}{2})\\p{XDigit}{2}(\\p{XDigit}{2})");
    String representationId;

    /**
     * Constructor for the base implementation of a Representation.
     *
     * @param representationId unique identifier of the representation
     * @param segmentSources previously known representations (keyed by id) whose segments are reused
     */
    DashRepresentation(String representationId, Map<String, DashRepresentation> segmentSources) {
        this.representationId = representationId;
        if(segmentSources!=null) {
            // Segments and the init chunk are reused only when an earlier representation has
            // exactly this id.
            DashRepresentation representation = segmentSources.get(this.representationId);
            if (representation!= null) {
                cachedSegments = representation.segments;
                initChunk = representation.initChunk;
            }
        }

    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Releases all segments up to and while playback time exceeds the specified time.
     *
     *
     * @param releasableTimestamp the timestamp (in presentation seconds) beyond which the
     *                            segments are retained in the cache
     */
    public final void releaseUntil(double releasableTimestamp) {
        // reset segment cursor to start of segments list when releasable timestamp is negative
        if (releasableTimestamp < 0) {
            segmentCursor = 0;
        }
        // With a non-negative timestamp the loop stops at the first segment ending after it, so
        // segments that end at or before the timestamp are released in list order.
        while(segmentCursor < segments.size()) {
            DashRepresentation.Segment segment = segments.get(segmentCursor);
            // End time is computed from units, not the stored seconds; e.g. start 90000, duration
            // 180000 at timescale 90000 ends at 3.0 s and is kept when the timestamp is 2.5.
            if(releasableTimestamp >=0 && (segment.startUnits + segment.durationUnits) / (double) timescale > releasableTimestamp) {
                break;
            }
            segment.storeData(null);
            segmentCursor++;
        }
        // A negative timestamp releases every segment and the init chunk, then rewinds the cursor
        // so a later call starts from the top.
        if (releasableTimestamp < 0){
            if(initChunk!= null)
            initChunk.storeData(null);
            segmentCursor = 0;
        }
    }

    /**
     * Allows subclasses to add another segment.
     *
     * @param startTimeUnits the time at which the segment starts in segment time units
     * @param durationUnits the duration of the segment in segment time units
     * @param dataSource the data source containing the segment data
     */
    public final void addSegment(long startTimeUnits, long durationUnits, RangedUrl dataSource) {
        DashRepresentation.Segment segment = null;
        if(cachedSegments!= null) {
            // The cursor never moves back: matching relies on addSegment being called with
            // non-decreasing start times.
            for(;searchCursor < cachedSegments.size(); ) {

                Segment cachedSegment = cachedSegments.get(searchCursor);
                // A match needs both start and duration equal; the loop keeps going until a cached
                // start is at or past the new start.
                if(cachedSegment.startUnits== startTimeUnits && cachedSegment.durationUnits == durationUnits){
                    segment = cachedSegment;
                }

                // Stopping here leaves the cursor on the matched or next later cached segment, so
                // the following call starts from there.
                if(cachedSegment.startUnits >= startTimeUnits){
                    break;
                }

                searchCursor++;
            }
        }

        if(segment == null) {
            segment = new DashRepresentation.Segment(dataSource, startTimeUnits, durationUnits, timescale);
            // A new segment's sequence follows the last one added; for the first one it follows
            // the last cached segment so numbering continues across manifest reloads. Without
            // cached segments it keeps its default.
            if(segments.size() > 0) {
                segment._sequence = segments.get(segments.size()-1)._sequence + 1;
            } else {
                if(cachedSegments != null && !cachedSegments.isEmpty()) {
                    // Skipped when the cached list is empty, so the default is kept.
                    segment._sequence = cachedSegments.get(cachedSegments.size() - 1)._sequence + 1;
                }
            }
        }

        if (cachedSegments != null) {

            // Only on the first add are earlier cached segments pulled in, walking backward while
            // each ends exactly where the next begins and still holds data.
            if(segments.isEmpty()){
                long nextSegmentStartOffset = segment.startUnits;

                for (int searchCursor = this.searchCursor - 1; searchCursor>=0; searchCursor--) {
                    Segment cachedSegment = cachedSegments.get(searchCursor);
                    // A gap or overlap stops prepending, so the list always starts with a
                    // contiguous run ending at the new segment.
                    if ((cachedSegment.startUnits + cachedSegment.durationUnits) != nextSegmentStartOffset) {
                        break;
                    }
                    if (!cachedSegment.isCached()) {
                        break;
                    }
                    // prepend cached segment
                    segments.add(0, cachedSegment);
                    nextSegmentStartOffset = cachedSegment.startUnits;
                }
            }

            // Once the new start reaches the last cached start no further cached match can occur,
            // so the cache is dropped.
            if (cachedSegments.isEmpty() || cachedSegments.get(cachedSegments.size() - 1).startUnits <= startTimeUnits) {
                cachedSegments = null;
            }
        }

        segments.add(segment);
    }

    /**
     * Examines the representation's {@link #codecs} and attempts to determine a {@link DRMContent.VideoQualityLevel}.
     */
    final DRMContent.VideoQualityLevel buildQualityLevel() {
        DRMContent.VideoQualityLevel qualityLevel = null;
        // Only MP4 video with a codecs string can yield a quality level; anything else returns
        // null.
        if ("video/mp4".equals(mimeType) && codecs != null) {
            DRMContent.VideoProfile profile = DRMContent.VideoProfile.UNKNOWN;
            DRMContent.VideoProfileLevel level = DRMContent.VideoProfileLevel.UNKNOWN;
            Matcher matcher = codecPattern.matcher(codecs);
            // matches() requires the whole codecs string to fit the pattern, so a list of several
            // codecs gives null.
            if (matcher.matches()) {
                // Both captured fields are hex; e.g. avc1.64001F gives profile 0x64 = 100 and
                // level 0x1F = 31.
                int profileIdc = Integer.parseInt(matcher.group(1), 16);
                // Values without a case keep UNKNOWN, but a quality level is still built.
                switch(profileIdc) {
                    case 66: profile = DRMContent.VideoProfile.H264_BASE_PROFILE; break;
                    case 77: profile = DRMContent.VideoProfile.H264_MAIN_PROFILE; break;
                    case 88: profile = DRMContent.VideoProfile.H264_EXTENDED_PROFILE; break;
                    case 100: profile = DRMContent.VideoProfile.H264_HIGH_PROFILE; break;
                }

                int levelIdc = Integer.parseInt(matcher.group(2), 16);
                switch(levelIdc) {
                    case 10: level = DRMContent.VideoProfileLevel.ONE; break;
                    case 11: level = DRMContent.VideoProfileLevel.ONE_DOT_ONE; break;
                    case 12: level = DRMContent.VideoProfileLevel.ONE_DOT_TWO; break;
                    case 13: level = DRMContent.VideoProfileLevel.ONE_DOT_THREE; break;
                    case 20: level = DRMContent.VideoProfileLevel.TWO; break;
                    case 21: level = DRMContent.VideoProfileLevel.TWO_DOT_ONE; break;
                    case 22: level = DRMContent.VideoProfileLevel.TWO_DOT_TWO; break;
                    case 30: level = DRMContent.VideoProfileLevel.THREE; break;
                    case 31: level = DRMContent.VideoProfileLevel.THREE_DOT_ONE; break;
                    case 32: level = DRMContent.VideoProfileLevel.THREE_DOT_TWO; break;
                    case 40: level = DRMContent.VideoProfileLevel.FOUR; break;
                    case 41: level = DRMContent.VideoProfileLevel.FOUR_DOT_ONE; break;
                    case 42: level = DRMContent.VideoProfileLevel.FOUR_DOT_TWO; break;
                    case 50: level = DRMContent.VideoProfileLevel.FIVE; break;
                    case 51: level = DRMContent.VideoProfileLevel.FIVE_DOT_ONE; break;
                }
                qualityLevel = new DRMContent.VideoQualityLevel(profile, level, bitrate, width, height);
            }
        }
        return qualityLevel;
    }
}
