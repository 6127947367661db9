/*
 * Stores and restores the cached state of one media item: its root URL, a single video track, and
 * audio and subtitle tracks keyed by the DRMContent track objects they wrap. Each track holds
 * segments, and each segment holds parts, all written through DataOutputStream and read back in
 * the same order. Reading dispatches from Track.readTrack to Segment.read to Part.read, and only
 * then to the track subclass's own trailing fields. Items older than version 5 use a flat layout
 * that is rebuilt into one video track and one placeholder audio track. Cache progress is derived
 * from the video track's per-segment cached flags.
 */
package com.obmelia.drmagent.v2.internal.cache;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContent.AudioCodec;
import com.obmelia.drmagent.v2.DRMContent.AudioTrack;
import com.obmelia.drmagent.v2.DRMContent.VideoCodec;
import com.obmelia.drmagent.v2.DRMContent.VideoProfile;
import com.obmelia.drmagent.v2.DRMContent.VideoProfileLevel;
import com.obmelia.drmagent.v2.DRMContent.VideoQualityLevel;
import com.obmelia.drmagent.v2.DRMError;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Meta information for the media content of {@link DRMContent}.
 */
public final class CachedMediaInfo extends CacheItem {

	/**
	 * Every progress query (counts, durations, completeness) delegates to this track, so those
	 * calls throw NullPointerException while it is unset.
	 */
	private VideoTrack videoTrack;
	public URL rootUrl;
	/**
	 * Keyed by the DRMContent AudioTrack each entry wraps; readFields fills the map created in the
	 * constructor rather than replacing it.
	 */
	private Map<AudioTrack, AudioTrack2> audioTracks;
	private Map<DRMContent.SubtitleTrack, CachedSubtitleTrack> subtitleTracks;

	/**
	 * New items get version 6; the version decides which layout readFields expects.
	 */
	public CachedMediaInfo() {
		this(6);
	}

	protected CachedMediaInfo(int version) {
		super(CacheItemType.CACHED_MEDIA_INFO, version);
		audioTracks = new HashMap<AudioTrack, AudioTrack2>();
		subtitleTracks = new HashMap<DRMContent.SubtitleTrack, CachedSubtitleTrack>();
		allowOverwrite = true;
	}

	public final Map<AudioTrack, AudioTrack2> getAudioTracks() {
		return audioTracks;
	}

	public final void setAudioTracks(Map<AudioTrack, AudioTrack2> audioTracks) {
		this.audioTracks = audioTracks;
	}

	public final Map<DRMContent.SubtitleTrack, CachedSubtitleTrack> getSubtitleTracks() {
		return subtitleTracks;
	}

	public final void setSubtitleTracks(Map<DRMContent.SubtitleTrack, CachedSubtitleTrack> subtitleTracks) {
		this.subtitleTracks = subtitleTracks;
	}

	public final VideoTrack getVideoTrack() {
		return videoTrack;
	}

	public final void setVideoTrack(VideoTrack videoTrack) {
		this.videoTrack = videoTrack;
	}

	/**
	 * Replaces every existing audio entry with this single one, keyed by its wrapped track; a null
	 * argument throws NullPointerException.
	 */
	public final void setAudioTrack(AudioTrack2 audioTrack) {
		audioTracks.clear();
		audioTracks.put(audioTrack.track, audioTrack);
	}

	public final int getCachedSegmentCount() {
		return videoTrack.getCachedSegmentCount();
	}

	public final float getCachedDuration() {
		return videoTrack.getCachedDuration();
	}

	@Override
	protected final void readFields(DataInputStream dis) throws IOException {
		// Versions below 5 use the flat legacy layout; 5 and above use the per-track layout
		// written by writeFields.
		int version = getVersion();
		if (version < 5) {
			// Only the legacy layout carries the cache name inside this record.
			cacheName = dis.readUTF();
		}
		rootUrl = new URL(dis.readUTF());
		if (version < 5) {
			setCreated(dis.readLong());
			setLastRead(dis.readLong());
			setLastWrite(dis.readLong());
			// numSegments is the stored segment count and numDSegments the number of durations
			// that follow; they are compared after reading.
			int numSegments = dis.readInt();
			int numDSegments = dis.readInt();
			List<Integer> durations = new CopyOnWriteArrayList<Integer>();
			for (int i = 0; i < numDSegments; ++i) {
				durations.add(dis.readInt());
			}
			// Fields added in later legacy versions default to 0 bitrate, the default cache key as
			// language and 0 duration when absent.
			int bitRate = 0;
			if (version >= 2) {
				bitRate = dis.readInt();
			}
			String language = CacheManager.defaultKey;
			if (version >= 3) {
				language = dis.readUTF();
			}
			int totalDuration = 0;
			if (version >= 4) {
				totalDuration = dis.readInt();
			}
			// A legacy item with, for example, 10 segments but only 7 stored durations is
			// rejected, because every rebuilt segment is marked cached.
			if (numSegments != durations.size()) {
				throw new DRMAgentException("Can only migrate fully downloaded content, not partial", DRMError.CACHE_CONSISTENCY_ERROR);
			}
			// Codec, profile and level are unknown and width and height are 0, since the legacy
			// layout stores only the bitrate.
			videoTrack = new VideoTrack(new VideoQualityLevel(VideoProfile.UNKNOWN, VideoProfileLevel.UNKNOWN, bitRate, 0, 0), totalDuration);
			int index = 0;
			for (int duration : durations) {
				Segment segment = new Segment(videoTrack);
				segment.index = index;
				// Legacy segments have no stored name, so the index is used: the third segment is
				// named "2".
				segment.name = String.valueOf(segment.index);
				segment.duration = duration;
				segment.parts = Collections.emptyList();
				segment.cached = true;
				videoTrack.addSegment(segment);
				index++;
			}
			// The legacy layout has no audio track data, so one audio track with the stored
			// language, name "UNKNOWN" and no quality levels stands in.
			setAudioTrack(new AudioTrack2(new AudioTrack(language, "UNKNOWN", Collections.<DRMContent.AudioQualityLevel>emptyList())));
		} else {
			// The casts rely on the stream order video, audio, subtitle; a track of another type
			// in a slot throws ClassCastException.
			videoTrack = (VideoTrack) Track.readTrack(dis);
			int numAudioTracks = dis.readInt();
			for (int i = 0; i < numAudioTracks; ++i) {
				AudioTrack2 audioTrack = (AudioTrack2) Track.readTrack(dis);
				audioTracks.put(audioTrack.track, audioTrack);
			}
			int numSubtitleTracks = dis.readInt();
			for (int i = 0; i < numSubtitleTracks; ++i) {
				CachedSubtitleTrack subtitleTrack = (CachedSubtitleTrack) Track.readTrack(dis);
				subtitleTracks.put(subtitleTrack.track, subtitleTrack);
			}
		}
	}

	@Override
	protected final void writeFields(DataOutputStream dos) throws IOException {
		// There is no legacy branch here, so an item read from the old layout is written in the
		// per-track layout; the order must match the else-branch of readFields.
		dos.writeUTF(rootUrl.toString());
		videoTrack.writeTrack(dos);
		dos.writeInt(audioTracks.size());
		// HashMap order is not fixed, but readFields rebuilds the maps by key, so write order does
		// not matter.
		for (AudioTrack2 audioTrack : audioTracks.values()) {
			audioTrack.writeTrack(dos);
		}
		dos.writeInt(subtitleTracks.size());
		for (CachedSubtitleTrack subtitleTrack : subtitleTracks.values()) {
			subtitleTrack.writeTrack(dos);
		}
	}

	/**
	 * True when the last segment of the video track is cached; an empty segment list throws.
	 */
	public final boolean isComplete() {
		return videoTrack.isComplete();
	}

	public final float getTotalDuration() {
		return videoTrack.getTotalDuration();
	}

	/**
	 * Counts every segment, cached or not, unlike getCachedSegmentCount.
	 */
	public final int getSegmentCount() {
		return videoTrack.getSegments().size();
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof CachedMediaInfo)) return false;
		if (!super.equals(o)) return false;

		CachedMediaInfo that = (CachedMediaInfo) o;

		if (audioTracks != null ? !audioTracks.equals(that.audioTracks) : that.audioTracks != null) return false;
		if (subtitleTracks != null ? !subtitleTracks.equals(that.subtitleTracks) : that.subtitleTracks != null)
			return false;
		if (videoTrack != null ? !videoTrack.equals(that.videoTrack) : that.videoTrack != null) return false;
		if (rootUrl != null ? !rootUrl.equals(that.rootUrl) : that.rootUrl != null) return false;

		return true;
	}

	@Override
	public final int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (rootUrl != null ? rootUrl.hashCode() : 0);
		result = 31 * result + (audioTracks != null ? audioTracks.hashCode() : 0);
		result = 31 * result + (subtitleTracks != null ? subtitleTracks.hashCode() : 0);
		result = 31 * result + (videoTrack != null ? videoTrack.hashCode() : 0);
		return result;
	}

	@Override
	public final String toString() {
		return "CachedMediaInfo{" +
				"mRootURL=" + rootUrl +
				", mCachedAudioTracks=" + audioTracks +
				", mCachedSubtitleTracks=" + subtitleTracks +
				", mCachedVideoTrack=" + videoTrack +
				"} " + super.toString();
	}

	/**
	 * Ordinals of these constants are stored in the stream, so reordering or inserting constants
	 * changes how existing data reads back.
	 */
	public enum TrackType {
		AUDIO, VIDEO, SUBTITLE;
	}

	/**
	 * Stored by ordinal in Part.write, with the same rule on reordering as TrackType.
	 */
	public enum PartType {
		HTTP, BASIC
	}

	/**
	 * Common base class for a cached Track.
	 */
	public static abstract class Track {

		/**
		 * Filled from the stream by readTrack and compared in equals.
		 */
		protected int trackId;
		/**
		 * Stays null until a segment is added, read, or getSegments is called.
		 */
		private List<Segment> segments;
		private TrackType type;

		public Track(TrackType type, int trackId) {
			this.trackId = trackId;
			this.type = type;
		}

		/**
		 * Gets the list of segments for this track.
		 *
		 * @return The list of segments that belong to this track. Never returns null.
		 */
		public final List<Segment> getSegments() {
			if (segments == null) {
				segments = new LinkedList<Segment>();
			}
			return segments;
		}

		public final void addSegment(Segment segment) {
			if (segments == null) {
				segments = new LinkedList<Segment>();
			}
			segments.add(segment);
		}

		/* package */ final void writeTrack(DataOutputStream dos) throws IOException {
			// Track header: type ordinal, an int that readTrack reads back as the track id, then
			// the segment count.
			dos.writeInt(type.ordinal());
			dos.writeInt(6);
			// A null segment list is written as count 0, the same as an empty one.
			if (segments != null) {
				dos.writeInt(segments.size());
				for (Segment segment : segments) {
					// These two ints are the 8 bytes Segment.read skips before each segment's
					// name.
					dos.writeInt(0);
					dos.writeInt(6);
					dos.writeUTF(segment.name);
					dos.writeFloat(segment.duration);
					dos.writeInt(segment.index);
					dos.writeBoolean(segment.cached);
					dos.writeInt(segment.parts.size());
					for (Part part : segment.parts) {
						part.write(dos);
					}
				}
			} else {
				dos.writeInt(0);
			}
			// Subclass fields come after all segments, matching the order in readTrack.
			writeFields(dos);
		}

		/* package */ static Track readTrack(DataInputStream dis) throws IOException {
			// An int outside the enum's range throws ArrayIndexOutOfBoundsException before the
			// switch is reached.
			TrackType type = TrackType.values()[dis.readInt()];
			int trackId = dis.readInt();
			Track track;
			switch (type) {
				case AUDIO : track = new AudioTrack2(trackId); break;
				case VIDEO : track = new VideoTrack(trackId); break;
				case SUBTITLE : track = new CachedSubtitleTrack(trackId); break;
				default : throw new DRMAgentException("Unhandled cached media info track type: " + type);
			}
			int numSegments = dis.readInt();
			List<Segment> segments = null;
			// A count of 0 leaves the list null, so an empty list written by writeTrack reads back
			// as null.
			if (numSegments > 0) {
				segments = new LinkedList<Segment>();
				for (int i = 0; i < numSegments; ++i) {
					segments.add(Segment.read(track, dis));
				}
			}
			track.segments = segments;
			// The subclass reads its own fields only after the shared header and all segments have
			// been consumed.
			track.readFields(dis);
			return track;
		}

		protected abstract void writeFields(DataOutputStream dos) throws IOException;

		protected abstract void readFields(DataInputStream dis) throws IOException;

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof Track)) return false;

			Track track = (Track) o;

			if (trackId != track.trackId) return false;
			if (segments != null ? !segments.equals(track.segments) : track.segments != null) return false;
			if (type != track.type) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = trackId;
			result = 31 * result + (type != null ? type.hashCode() : 0);
			result = 31 * result + (segments != null ? segments.hashCode() : 0);
			return result;
		}

	}

	public static final class AudioTrack2 extends Track {

		/**
		 * The wrapped DRMContent track; CachedMediaInfo uses it as the key in its audio map.
		 */
		private AudioTrack track;

		public AudioTrack2(int trackId) {
			super(TrackType.AUDIO, trackId);
		}

		public AudioTrack2(AudioTrack track) {
			// Tracks created from a DRMContent track get id 6.
			this(6);
			this.track = track;
		}

		public final AudioTrack getTrack() {
			return track;
		}

		@Override
		protected final void readFields(DataInputStream dis) throws IOException {
			// Layout: a flag for the optional language, the language if present, the name, then
			// the codec ordinal.
			String language = null;
			if (dis.readBoolean()) {
				language = dis.readUTF();
			}
			String name = dis.readUTF();
			AudioCodec audioCodec = AudioCodec.values()[dis.readInt()];
			// Quality levels are not persisted, so a restored audio track always has an empty
			// list.
			track = new AudioTrack(language, name, Collections.<DRMContent.AudioQualityLevel>emptyList());
			track.mAudioCodec = audioCodec;
		}

		@Override
		protected final void writeFields(DataOutputStream dos) throws IOException {
			// A null codec here throws NullPointerException, since only the language is treated as
			// optional.
			boolean hasLanguage = track.mLanguage != null;
			dos.writeBoolean(hasLanguage);
			if (hasLanguage) {
				dos.writeUTF(track.mLanguage);
			}
			dos.writeUTF(track.mName);
			dos.writeInt(track.mAudioCodec.ordinal());
		}

		@Override
		public final boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof AudioTrack2)) return false;
			if (!super.equals(o)) return false;

			AudioTrack2 that = (AudioTrack2) o;

			if (track != null ? !track.equals(that.track) : that.track != null) return false;

			return true;
		}

		@Override
		public final int hashCode() {
			int result = super.hashCode();
			result = 31 * result + (track != null ? track.hashCode() : 0);
			return result;
		}
	}

	public static final class CachedSubtitleTrack extends Track {

		private com.obmelia.drmagent.v2.DRMContent.SubtitleTrack track;

		public CachedSubtitleTrack(int trackId) {
			super(TrackType.SUBTITLE, trackId);
		}

		public CachedSubtitleTrack(com.obmelia.drmagent.v2.DRMContent.SubtitleTrack track) {
			super(TrackType.SUBTITLE, 6);
			this.track = track;
		}

		public final com.obmelia.drmagent.v2.DRMContent.SubtitleTrack getTrack() {
			return track;
		}

		@Override
		protected final void readFields(DataInputStream dis) throws IOException {
			// Name comes before the language flag, the reverse of the audio layout, so each read
			// must mirror its own write.
			String name = dis.readUTF();
			String language = null;
			if (dis.readBoolean()) {
				language = dis.readUTF();
			}
			track = new com.obmelia.drmagent.v2.DRMContent.SubtitleTrack(language, name);
		}

		@Override
		protected final void writeFields(DataOutputStream dos) throws IOException {
			dos.writeUTF(track.mName);
			boolean hasLanguage = track.mLanguage != null;
			dos.writeBoolean(hasLanguage);
			if (hasLanguage) {
				dos.writeUTF(track.mLanguage);
			}
		}

		@Override
		public final boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof CachedSubtitleTrack)) return false;
			if (!super.equals(o)) return false;

			CachedSubtitleTrack that = (CachedSubtitleTrack) o;

			if (track != null ? !track.equals(that.track) : that.track != null) return false;

			return true;
		}

		@Override
		public final int hashCode() {
			int result = super.hashCode();
			result = 31 * result + (track != null ? track.hashCode() : 0);
			return result;
		}
	}

	public static final class VideoTrack extends Track {

		/**
		 * A value of 0 means not yet known; getTotalDuration then computes and stores the sum of
		 * segment durations.
		 */
		private float totalDuration;
		private VideoQualityLevel qualityLevel;

		public final VideoQualityLevel getQualityLevel() {
			return qualityLevel;
		}

		public VideoTrack(int trackId) {
			super(TrackType.VIDEO, trackId);
		}

		public VideoTrack(VideoQualityLevel qualityLevel, float totalDuration) {
			this(6);
			this.qualityLevel = qualityLevel;
			this.totalDuration = totalDuration;
		}

		@Override
		protected final void writeFields(DataOutputStream dos) throws IOException {
			// Codec, profile and level are stored by ordinal, with the same reordering rule as the
			// track types.
			dos.writeInt(qualityLevel.mVideoCodec.ordinal());
			dos.writeInt(qualityLevel.mVideoProfile.ordinal());
			dos.writeInt(qualityLevel.mVideoProfileLevel.ordinal());
			dos.writeInt(qualityLevel.mBitRate);
			dos.writeInt(qualityLevel.mWidth);
			dos.writeInt(qualityLevel.mHeight);
			dos.writeFloat(totalDuration);
		}

		@Override
		protected final void readFields(DataInputStream dis) throws IOException {
			VideoCodec videoCodec = VideoCodec.values()[dis.readInt()];
			VideoProfile videoProfile = VideoProfile.values()[dis.readInt()];
			VideoProfileLevel videoProfileLevel = VideoProfileLevel.values()[dis.readInt()];
			int bitRate = dis.readInt();
			int width = dis.readInt();
			int height = dis.readInt();
			qualityLevel = new VideoQualityLevel(videoCodec, videoProfile, videoProfileLevel, bitRate, width, height);
			totalDuration = dis.readFloat();
		}

		public final float getTotalDuration() {
			// Example: segment durations 4, 4 and 2.5 give 10.5, which is stored so later calls
			// skip the loop; a sum of 0 is recomputed each time.
			if (totalDuration == 0f) {
				float duration = 0f;
				for (Segment segment : getSegments()) {
					duration += segment.duration;
				}
				totalDuration = duration;
			}
			return totalDuration;
		}

		public final int getCachedSegmentCount() {
			List<Segment> segments = getSegments();
			int segmentCount = segments.size();
			// If the last segment is cached, every segment counts. If the first one is not
			// cached, none counts; otherwise the uncached segments at the end are left out.
			if (!hasCachedLastSegment(segments)) {
				// With no segments, hasCachedLastSegment already throws IndexOutOfBoundsException,
				// so this get is reached only with at least one segment.
				if (!segments.get(0).cached) {
					segmentCount = 0;
				} else {
					// Example: cached flags T, T, F, F start at 4, lose one for each trailing F
					// and stop at the second T, giving 2; flags T, F, T, F give 3, because only
					// the trailing run is removed.
					for (ListIterator<Segment> it = segments.listIterator(segments.size()); it.hasPrevious();) {
						if (it.previous().cached) {
							break;
						}
						segmentCount -= 1;
					}
				}
			}
			return segmentCount;
		}

		public final float getCachedDuration() {
			List<Segment> segments = getSegments();
			float duration = getTotalDuration();
			// If the last segment is cached, the whole duration counts. If the first one is not
			// cached, nothing counts; otherwise the uncached segments at the end are left out.
			if (!hasCachedLastSegment(segments)) {
				if (!segments.get(0).cached) {
					duration = 0;
				} else {
					// Example: durations 4, 4, 2, 2 with flags T, T, F, F start from the total of
					// 12, subtract 2 and 2, and stop at the cached second segment, giving 8.
					for (ListIterator<Segment> it = segments.listIterator(segments.size()); it.hasPrevious();) {
						Segment segment = it.previous();
						if (segment.cached) {
							break;
						}
						duration -= segment.duration;
					}
				}
			}
			return duration;
		}

		public final boolean isComplete() {
			return hasCachedLastSegment(getSegments());
		}

		/**
		 * Calls get(size - 1), which throws IndexOutOfBoundsException on an empty list.
		 */
		private static boolean hasCachedLastSegment(List<Segment> segments) {
			return segments.get(segments.size() - 1).cached;
		}

		@Override
		public final boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof VideoTrack)) return false;
			if (!super.equals(o)) return false;

			VideoTrack that = (VideoTrack) o;

			if (Float.compare(that.totalDuration, totalDuration) != 0) return false;
			if (qualityLevel != null ? !qualityLevel.equals(that.qualityLevel) : that.qualityLevel != null) return false;

			return true;
		}

		@Override
		public final int hashCode() {
			int result = super.hashCode();
			result = 31 * result + (qualityLevel != null ? qualityLevel.hashCode() : 0);
			// Zero maps to 0 explicitly, so 0.0 and -0.0 hash alike.
			result = 31 * result + (totalDuration != 0.0f ? Float.floatToIntBits(totalDuration) : 0);
			return result;
		}

		@Override
		public final String toString() {
			return "CachedMediaInfoVideoTrack{" +
					"mTotalDuration=" + totalDuration +
					", mVideoQualityLevel=" + qualityLevel +
					"} " + super.toString();
		}
	}

	public static class Part {

		/**
		 * Decides how Part.read splits the stored reference and how HttpPart reads its range.
		 */
		private int version;
		private PartType type;
		/**
		 * head and tail are written as one joined string; segment is the owning segment set by
		 * read.
		 */
		public String head;
		public String tail;
		public Segment segment;

		public Part(PartType type, int version) {
			this(type);
			this.version = version;
		}

		private Part(PartType type) {
			this.type = type;
			this.version = 6;
		}

		private Part(int version) {
			this.type = PartType.BASIC;
			this.version = version;
		}

		public Part() {
			this.type = PartType.BASIC;
			this.version = 6;
		}

		protected final int getVersion() {
			return version;
		}

		public final void write(DataOutputStream dos) throws IOException {
			dos.writeInt(type.ordinal());
			// The version is always written as 6, so any part read back is parsed with the split
			// layout.
			dos.writeInt(6);
			// Reading at version 6 splits at character 65, so head must be exactly 65 characters
			// long to come back unchanged; a shorter joined string makes substring throw.
			dos.writeUTF(head + tail);
			writeExtra(dos);
		}

		public static Part read(Segment segment, DataInputStream dis) throws IOException {
			PartType type = PartType.values()[dis.readInt()];
			int version = dis.readInt();
			Part part;
			switch (type) {
				case HTTP : part = new HttpPart(version); break;
				// Uses the private version-only constructor, so the type is BASIC before it is set
				// again below.
				case BASIC : part = new Part(version); break;
				default : throw new DRMAgentException("Unhandled cached media infor part type: " + type, DRMError.CACHE_CONSISTENCY_ERROR);
			}
			part.segment = segment;
			part.type = type;
			// Versions before 6 store head and tail as two strings; later ones store them joined
			// and cut at a fixed offset of 65.
			if (part.version < 6) {
				part.head = dis.readUTF();
				part.tail = dis.readUTF();
			} else {
				String ref = dis.readUTF();
				part.head = ref.substring(0, 65);
				part.tail = ref.substring(65);
			}
			// Subclass data follows the reference, matching the order in write.
			part.readExtra(dis);
			return part;
		}

		/**
		 * Plain parts add nothing after the reference; HttpPart adds its byte range.
		 */
		protected void writeExtra(DataOutputStream dos) throws IOException {

		}

		protected void readExtra(DataInputStream dis) throws IOException {

		}
	}

	public static final class HttpPart extends Part {

		/**
		 * A range of 0 and 0 means no range; see hasRange.
		 */
		public int rangeStart;
		public int rangeEnd;

		public HttpPart() {
			super(PartType.HTTP, 6);
		}

		public HttpPart(int version) {
			super(PartType.HTTP, version);
		}

		/**
		 * A range of 0/0 counts as no range and is not written, so it reads back as
		 * 0/0.
		 */
		public final boolean hasRange() {
			return rangeStart != 0 || rangeEnd != 0;
		}

		@Override
		protected final void writeExtra(DataOutputStream dos) throws IOException {
			boolean hasRange = hasRange();
			dos.writeBoolean(hasRange);
			if (hasRange) {
				dos.writeInt(rangeStart);
				dos.writeInt(rangeEnd);
			}
		}

		@Override
		protected final void readExtra(DataInputStream dis) throws IOException {
			// Parts older than version 6 always store both ints; newer ones store a flag first and
			// omit the ints when there is no range.
			if (getVersion() < 6) {
				rangeStart = dis.readInt();
				rangeEnd = dis.readInt();
			} else {
				if (dis.readBoolean()) {
					rangeStart = dis.readInt();
					rangeEnd = dis.readInt();
				}
			}
		}

		@Override
		public final boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof HttpPart)) return false;

			HttpPart httpPart = (HttpPart) o;

			if (rangeStart != httpPart.rangeStart) return false;
			if (rangeEnd != httpPart.rangeEnd) return false;

			return true;
		}

		@Override
		public final int hashCode() {
			int result = rangeStart;
			result = 31 * result + rangeEnd;
			return result;
		}
	}

	/**
	 * Structure binding all information relative to a media segment.
	 */
	public static final class Segment {

		/**
		 * Parts of this segment, in order; each is written by Part.write inside Track.writeTrack.
		 */
		public List<Part> parts;
		public float duration;
		public int index;
		public boolean cached;
		public Track track;
		public String name;

		/**
		 * Static scratch space shared by every read, used only to skip bytes; its contents are
		 * discarded.
		 */
		private static byte[] buffer = new byte[8];

		public Segment(Track track) {
			parts = new LinkedList<Part>();
			// Duration and index start at -1 until the caller or read sets them.
			duration = -1;
			index = -1;
			this.track = track;
		}

		public static Segment read(Track track, DataInputStream dis) throws IOException {
			// Skips the two ints that writeTrack writes before each segment.
			dis.read(buffer, 0, 8);
			Segment segment = new Segment(track);
			segment.name = dis.readUTF();
			segment.duration = dis.readFloat();
			segment.index = dis.readInt();
			segment.cached = dis.readBoolean();
			// Each part is given this segment as its owner while being read.
			for (int i = 0, partCount = dis.readInt(); i < partCount; ++i) {
				Part part = Part.read(segment, dis);
				segment.parts.add(part);
			}
			return segment;
		}

		@Override
		public final boolean equals(Object o) {
			// The owning track is left out of the comparison, because Track.equals compares its
			// segments and including the track here would recurse.
			if (this == o) return true;
			if (!(o instanceof Segment)) return false;

			Segment segment = (Segment) o;

			if (cached != segment.cached) return false;
			if (Float.compare(segment.duration, duration) != 0) return false;
			if (index != segment.index) return false;
			if (name != null ? !name.equals(segment.name) : segment.name != null) return false;
			if (parts != null ? !parts.equals(segment.parts) : segment.parts != null) return false;

			return true;
		}

		@Override
		public final int hashCode() {
			// Leaves out the track for the same reason as equals, keeping the hash consistent with
			// it.
			int result = name != null ? name.hashCode() : 0;
			result = 31 * result + (parts != null ? parts.hashCode() : 0);
			result = 31 * result + (duration != 0.0f ? Float.floatToIntBits(duration) : 0);
			result = 31 * result + index;
			result = 31 * result + (cached ? 1 : 0);
			return result;
		}
	}
}
