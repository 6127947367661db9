/*
 * Turns an MP4 download selection into a cached-media layout and supplies the downloader for its
 * parts. fetchContent reads the client manifest obtained from the MP4 manifest and walks the first
 * video stream's chunks. For each chunk it adds a video segment whose part names a generated .ts
 * file beside the manifest, and an audio segment with no parts. It also adds one segment per
 * selected subtitle track, pointing at the subtitle chunk for the same start time. The
 * Mp4FragmentDownloader returned by createFragmentCaller later fetches those parts.
 */
package com.obmelia.drmagent.v2.internal.download.mp4;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContent.AudioQualityLevel;
import com.obmelia.drmagent.v2.DRMContent.AudioTrack;
import com.obmelia.drmagent.v2.DRMContent.SubtitleTrack;
import com.obmelia.drmagent.v2.DRMContent.VideoQualityLevel;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo.AudioTrack2;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo.Part;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo.Segment;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo.CachedSubtitleTrack;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo.VideoTrack;
import com.obmelia.drmagent.v2.internal.download.ContentSource;
import com.obmelia.drmagent.v2.internal.download.DownloadAndPlayHelper;
import com.obmelia.drmagent.v2.internal.download.TrackSelection;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.MP4Manifest;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingHelper;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingManifest2;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingManifest2.Chunk2;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingManifest2.QualityLevel;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingManifest2.StreamIndex;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Internal use only.
 */
public final class Mp4DownloadHelper extends ContentSource {
	@Override
	protected final String getContentKey(final TrackSelection info) {
		final Mp4DownloadInfo closureInfo = (Mp4DownloadInfo) info;
		String url = null;

		// A manifest URI that cannot become a URL is logged and rethrown as
		// UNEXPECTED_CONTENT_ERROR.
		try {
			url = closureInfo.manifest.getURI().toURL().toString();
		} catch (final MalformedURLException e) {
			DRMUtilities.logErrorWithCause("MP4DownloadHelper", "Error while creating url:" + e.getMessage(), e);
			throw new DRMAgentException("Error handling URL: " + e.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR, e);
		}

		return CacheManager.makeKey(url);
	}

	@Override
	public final CachedMediaInfo fetchContent(final TrackSelection info) throws IOException {
		CachedMediaInfo offlineMediaInfo = null;

		// Every exception in this block is logged and rethrown as a DRMAgentException with
		// UNEXPECTED_CONTENT_ERROR, for example an empty track or chunk list, a failed cast or a
		// malformed URL.
		try {
			final Mp4DownloadInfo downloadInfo = (Mp4DownloadInfo) info;
			final MP4Manifest manifest = downloadInfo.manifest;
			AudioTrack audioTrack = downloadInfo.audioTracks.get(0);

			// Only the first selected audio track is used; the default and single-track markers
			// are replaced by the manifest's first audio track, whose name and first bitrate then
			// appear in every segment file name.
			if (audioTrack.equals(DRMContent.DEFAULT_AUDIO_TRACK) || audioTrack.equals(DRMContent.SINGLE_AUDIO_TRACK)) {
				audioTrack = manifest.getAudioTracks().get(0);
			}

			final SmoothStreamingManifest2 smoothManifest = manifest.getClientManifest();

			final CachedMediaInfo offlineMediaInfo2 = new CachedMediaInfo();

			offlineMediaInfo = offlineMediaInfo2;

			final CachedMediaInfo offlineInfo = offlineMediaInfo2;

			offlineInfo.rootUrl = smoothManifest.getUrl();

			final String cacheName = CacheManager.makeKey(smoothManifest.getUrl().toString());

			offlineInfo.cacheName = cacheName;

			final VideoQualityLevel qualityLevel = downloadInfo.quality;
			final VideoQualityLevel audioQualityLevel = DRMContent.AUDIO_ONLY_VIDEO_QUALITY_LEVEL;
			final StreamIndex videoStreamIndex = smoothManifest.getFirstVideoStream();
			// The track duration is the stream's total duration divided by its timescale.
			final VideoTrack videoTrack = new CachedMediaInfo.VideoTrack(downloadInfo.quality,
					(float) (videoStreamIndex.getTotalDuration() / videoStreamIndex.getTimeScale()));

			offlineInfo.setVideoTrack(videoTrack);

			final AudioTrack2 audioTrack2 = new AudioTrack2(audioTrack);

			// One audio track is stored; its segments mirror the video segments.
			offlineInfo.setAudioTrack(audioTrack2);

			final Map<SubtitleTrack, CachedSubtitleTrack> subtitleTracks = new HashMap<>();

			offlineInfo.setSubtitleTracks(subtitleTracks);

			final long start = System.currentTimeMillis();
			final List<Chunk2> chunks = videoStreamIndex.getChunks();
			final Chunk2 firstChunk = chunks.get(0);
			final int firstChunkIndex = firstChunk.getIndex();
			// The total in seconds, divided by the chunk count below; it is used only for logging.
			final double totalDuration = videoStreamIndex.getTotalDuration() / videoStreamIndex.getTimeScale();
			final double averageDuration = totalDuration / chunks.size();
			final double maxDuration = videoStreamIndex.getMaxChunkDurationSeconds() * 1.0;

			if (DRMUtilities.isDetailLogging()) {
				DRMUtilities.logDebug("MP4DownloadHelper", "Total duration: " + totalDuration);
				DRMUtilities.logDebug("MP4DownloadHelper", "Number of chunks: " + chunks.size());
				DRMUtilities.logDebug("MP4DownloadHelper", "Average Chunk Duration: " + averageDuration);
				DRMUtilities.logDebug("MP4DownloadHelper",
						"Max Chunk Duration: " + videoStreamIndex.getMaxChunkDurationSeconds());
				DRMUtilities.logDebug("MP4DownloadHelper", "Target Duration: " + maxDuration);
			}

			// Rounded up from the longest chunk's length in seconds, so 2.1 becomes 3; the value
			// is only logged.
			final int targetDuration = (int) Math.ceil(maxDuration);

			DRMUtilities.logDebug("MP4DownloadHelper", "Actual target duration: " + targetDuration);

			final Integer timeScale = videoStreamIndex.getTimeScale();
			// The counter starts at the first chunk's index and is incremented before use, so with
			// a first index of 0 the segments are numbered 1, 2, 3 and so on.
			int sequenceNumber = firstChunkIndex;
			final ListIterator<Chunk2> li = chunks.listIterator();

			while (li.hasNext()) {
				final Chunk2 nextChunk = li.next();
				// startTime holds the chunk's duration in timescale units; dividing by the
				// timescale gives seconds, e.g. 20000000 / 10000000 = 2.0.
				final long startTime = nextChunk.getDuration();

				sequenceNumber++;

				final float duration = ((float) startTime) / timeScale;
				// The name joins the manifest file name, the audio track name with its first
				// bitrate, the video stream name with the selected bitrate, and the sequence
				// number. %3D is the percent-encoded '='. With file movie, track eng at 128000,
				// stream video at 500000 and sequence 1, this gives
				// movie-eng%3D128000-video%3D500000-1.ts.
				final String target = manifest.getFileName() + "-" + audioTrack.mName + "%3D"
						+ audioTrack.getAudioQualityLevels().get(0).mBitRate + "-"
						+ manifest.getClientManifest().getFirstVideoStream().getName() + "%3D"
						+ downloadInfo.quality.mBitRate + "-" + sequenceNumber + ".ts";
				// Resolving "./" plus the name against the manifest URI places the segment in the
				// manifest's directory.
				final URI targetUri = manifest.getURI().resolve("./" + target);

				// The request line is only used to derive the cache key.
				final String request = "GET: " + targetUri.toURL().toString();

				// The key combines the manifest URL with the GET line and no range; the video,
				// audio and subtitle segments of this chunk all share it as name and part head.
				final String key = CacheManager.makeKeyWithRange(manifest.getURI().toURL().toString(), request, null);

				DRMUtilities.logDebug("MP4DownloadHelper",
						"Media segment created: target: %s sequenceNumber: %d duration: %f cacheName: %s", target,
						sequenceNumber, duration, key);

				final Segment videoSegment = new CachedMediaInfo.Segment(videoTrack);

				videoSegment.cached = false;
				videoSegment.index = sequenceNumber;
				videoSegment.duration = duration;
				videoSegment.name = key;
				// The video part's tail is the relative .ts name, which Mp4FragmentDownloader
				// hands to the native bridge.
				setSegmentList(videoSegment, key, target);
				videoTrack.addSegment(videoSegment);

				final Segment DefaultAudioSegment = new CachedMediaInfo.Segment(audioTrack2);

				DefaultAudioSegment.cached = false;
				DefaultAudioSegment.index = sequenceNumber;
				DefaultAudioSegment.duration = duration;
				DefaultAudioSegment.name = key;
				// The audio segment copies the video segment's index, duration and name but has an
				// empty part list.
				DefaultAudioSegment.parts = Collections.emptyList();
				audioTrack2.addSegment(DefaultAudioSegment);

				for (final SubtitleTrack subtitleTrack : downloadInfo.subtitleTracks) {
					CachedSubtitleTrack subtitleTrack2 = subtitleTracks.get(subtitleTrack);

					// Each subtitle track is created on its first chunk and reused for later ones,
					// giving one CachedSubtitleTrack per selected subtitle in the subtitleTracks
					// map.
					if (subtitleTrack2 == null) {
						subtitleTrack2 = new CachedSubtitleTrack(subtitleTrack);

						subtitleTracks.put(subtitleTrack, subtitleTrack2);
					}

					final Segment subtitleSegment = new CachedMediaInfo.Segment(subtitleTrack2);

					subtitleSegment.cached = false;
					subtitleSegment.index = sequenceNumber;
					subtitleSegment.duration = duration;
					subtitleSegment.name = key;

					final StreamIndex subtitleStreamIndex = smoothManifest.findTextStream(subtitleTrack.mName);
					final List<Chunk2> subtitleChunks = subtitleStreamIndex.getChunks();
					// The subtitle chunk is the one findChunkAtTime picks for the video chunk's
					// start time. Its URL expands the text stream's template with that stream's
					// first quality level and the chunk's start time and index. The segment itself
					// keeps the video chunk's sequence number.
					final Chunk2 subtitleChunk = SmoothStreamingHelper.findChunkAtTime(subtitleChunks,
							nextChunk.getStartTime());
					final String subtitleSegmentUrl = SmoothStreamingHelper.expandUrlTemplate(
							subtitleStreamIndex.getUrl(), subtitleStreamIndex.getQualityLevels().get(0),
							subtitleChunk.getStartTime(), subtitleChunk.getIndex());

					setSegmentList(subtitleSegment, key, subtitleSegmentUrl);
					subtitleTrack2.addSegment(subtitleSegment);
				}
			}

			DRMUtilities.logDebug("MP4DownloadHelper", "Variant playlist generated in %d millisecond(s)",
					System.currentTimeMillis() - start);
		} catch (final Exception e) {
			DRMUtilities.logErrorWithCause("MP4DownloadHelper",
					"Error while preparing cached media info: " + e.getMessage(), e);
			throw new DRMAgentException("Error while preparing cached media info: " + e.getMessage(),
					DRMError.UNEXPECTED_CONTENT_ERROR, e);
		}

		return offlineMediaInfo;
	}

	/**
	 * Replaces the segment's parts with a new one-element list whose part links back to the
	 * segment.
	 */
	private static void setSegmentList(final Segment segment, final String head, final String tail) {
		final List<Part> parts = new ArrayList<Part>();
		final Part part = new Part();

		part.segment = segment;
		part.head = head;
		part.tail = tail;
		parts.add(part);
		segment.parts = parts;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final DownloadAndPlayHelper.FragmentCaller createFragmentCaller(final TrackSelection info) {
		return new Mp4FragmentDownloader((Mp4DownloadInfo) info);
	}
}
