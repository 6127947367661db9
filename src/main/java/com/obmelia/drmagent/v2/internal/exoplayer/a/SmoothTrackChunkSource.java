/*
 * Turns one stream element of a SmoothStreaming manifest into a sequence of MP4 media chunks for a
 * chunk sample source. The constructor builds one format and one FragmentedMp4Extractor per
 * selected track, keyed by track index, and attaches one encryption box when the manifest is
 * protected. On each getChunkOperation the format evaluator picks a format, and the next chunk
 * index is derived from the queue or the playback time. A Mp4MediaChunk is then built whose URI
 * comes from the stream element and whose bytes come from the supplied data source. Live handling
 * through a manifest fetcher shifts chunk indices by chunkIndexOffset when the manifest is
 * replaced.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.a;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.util.SparseArray;

import com.obmelia.android.exoplayer.BehindLiveWindowException;
import com.obmelia.android.exoplayer.MediaFormat;
import com.obmelia.android.exoplayer.TrackInfo;
import com.obmelia.android.exoplayer.chunk.Chunk;
import com.obmelia.android.exoplayer.chunk.ChunkOperationHolder;
import com.obmelia.android.exoplayer.chunk.ChunkSource;
import com.obmelia.android.exoplayer.chunk.Format;
import com.obmelia.android.exoplayer.chunk.Format.DecreasingBandwidthComparator;
import com.obmelia.android.exoplayer.chunk.FormatEvaluator;
import com.obmelia.android.exoplayer.chunk.FormatEvaluator.Evaluation;
import com.obmelia.android.exoplayer.chunk.MediaChunk;
import com.obmelia.android.exoplayer.chunk.Mp4MediaChunk;
import com.obmelia.android.exoplayer.parser.Extractor;
import com.obmelia.android.exoplayer.parser.mp4.FragmentedMp4Extractor;
import com.obmelia.android.exoplayer.parser.mp4.Track;
import com.obmelia.android.exoplayer.parser.mp4.TrackEncryptionBox;
import com.obmelia.android.exoplayer.smoothstreaming.SmoothStreamingManifest;
import com.obmelia.android.exoplayer.smoothstreaming.SmoothStreamingManifest.ProtectionElement;
import com.obmelia.android.exoplayer.smoothstreaming.SmoothStreamingManifest.StreamElement;
import com.obmelia.android.exoplayer.smoothstreaming.SmoothStreamingManifest.TrackElement;
import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DataSpec;
import com.obmelia.android.exoplayer.util.CodecSpecificDataUtil;
import com.obmelia.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A Base ChunkSource for SmoothStreaming tracks. Handles a single Stream, and
 * selection of multiple tracks. Adaptive switching is enabled
 * between the selected tracks
 * @hide
 */
public final class SmoothTrackChunkSource implements ChunkSource {

	/**
	 * Format that also remembers which track of the stream element it describes; its id is that
	 * same index as text, which getChunkOperation parses back to find the extractor.
	 */
	private static final class TrackFormat extends Format {

		public final int trackIndex;

		public TrackFormat(final String id, final String mimeType, final int width, final int height,
				final int numChannels, final int audioSamplingRate, final int bitrate, final int trackIndex) {
			super(id, mimeType, width, height, numChannels, audioSamplingRate, bitrate);
			this.trackIndex = trackIndex;
		}
	}

	private final ManifestFetcher<SmoothStreamingManifest> manifestFetcher = null;

	private final DataSource dataSource;
	private final FormatEvaluator formatEvaluator;
	/**
	 * Reused on every getChunkOperation call rather than allocated per call.
	 */
	private final Evaluation evaluation;
	private final TrackInfo trackInfo;
	private final int streamIndex;
	private final TrackFormat[] formats;
	private final long liveOffsetUs;

	/**
	 * One extractor per selected track, keyed by the track's index within the stream, not by its
	 * position in formats, which is reordered by bandwidth.
	 */
	private final SparseArray<FragmentedMp4Extractor> extractors;
	private final Map<UUID, byte[]> protectionData;
	private final int maxWidth;
	private final int maxHeight;

	private SmoothStreamingManifest manifest;
	private boolean needsManifestRefresh;
	/**
	 * Difference between the absolute chunk numbers kept in queued chunks and indices into the
	 * current manifest's element; zero until a live manifest replaces the old one.
	 */
	private int chunkIndexOffset;
	/**
	 * Once set, getChunkOperation yields no chunk until enable clears it.
	 */
	private IOException error;

	public SmoothTrackChunkSource(final SmoothStreamingManifest manifest, final int streamIndex,
			final int[] qualityLevelIndexes, final DataSource dataSource, final FormatEvaluator formatEvaluator) {
		// Delegates with qualityLevelIndexes as the selected track indices.
		this(manifest, streamIndex, qualityLevelIndexes, dataSource, formatEvaluator, (byte) 0);
	}

	/**
	 * @param manifest The manifest.
	 * @param streamIndex The index of the stream in the manifest.
	 * @param trackIndices The indices of the selected tracks within the stream.
	 * @param dataSource A {@link DataSource} suitable for loading the media data.
	 * @param formatEvaluator Selects from the available formats.
	 */
	private SmoothTrackChunkSource(final SmoothStreamingManifest manifest, final int streamIndex,
			final int[] trackIndices, final DataSource dataSource, final FormatEvaluator formatEvaluator, byte unused) {
		this.streamIndex = streamIndex;
		this.manifest = manifest;

		this.dataSource = dataSource;
		this.formatEvaluator = formatEvaluator;
		this.liveOffsetUs = 0;

		final StreamElement element = getStreamElement(manifest);
		// Track info takes the MIME type of the element's first track, whichever tracks are
		// selected, together with the manifest duration.
		trackInfo = new TrackInfo(element.tracks[0].mimeType, manifest.durationUs);
		evaluation = new Evaluation();

		TrackEncryptionBox[] trackEncryptionBoxes = null;

		final ProtectionElement protectionElement = manifest.protectionElement;
		if (protectionElement != null) {
			// With a protection element, every track shares one encryption box carrying the key id
			// parsed from the protection data, and the raw data is passed on to each chunk keyed
			// by the protection UUID.
			final byte[] keyId = extractKeyId(protectionElement.data);
			trackEncryptionBoxes = new TrackEncryptionBox[] { new TrackEncryptionBox(true, 8, keyId) };
			protectionData = Collections.singletonMap(protectionElement.uuid, protectionElement.data);
		} else {
			protectionData = null;
		}

		int formatCount = 0;

		// A null index array selects every track of the element; e.g. trackIndices {2} yields one
		// format with id "2" and one extractor stored under key 2.
		if (trackIndices != null) {
			formatCount = trackIndices.length;
		} else {
			formatCount = element.tracks.length;
		}

		formats = new TrackFormat[formatCount];
		extractors = new SparseArray<FragmentedMp4Extractor>();

		int maxWidth = 0;
		int maxHeight = 0;

		for (int i = 0; i < formats.length; i++) {
			final int trackIndex = trackIndices != null ? trackIndices[i] : i;

			final TrackElement trackElement = element.tracks[trackIndex];
			formats[i] = new TrackFormat(String.valueOf(trackIndex), trackElement.mimeType, trackElement.maxWidth,
					trackElement.maxHeight, trackElement.numChannels, trackElement.sampleRate, trackElement.bitrate,
					trackIndex);

			// Maxima across all selected tracks, later reported by getMaxVideoDimensions.
			maxWidth = Math.max(maxWidth, trackElement.maxWidth);
			maxHeight = Math.max(maxHeight, trackElement.maxHeight);

			MediaFormat mediaFormat = null;

			final TrackElement track = element.tracks[trackIndex];
			final String mimeType = track.mimeType;

			if (element.type == StreamElement.TYPE_VIDEO) {
				mediaFormat = MediaFormat.createVideoFormat(mimeType, MediaFormat.NO_VALUE, track.maxWidth,
						track.maxHeight, Arrays.asList(track.csd));
				// Video formats take codec data from the track's csd, but their maximum dimensions
				// come from the stream element rather than the track.
				mediaFormat.setMaxVideoDimensions(element.maxWidth, element.maxHeight);
			} else if (element.type == StreamElement.TYPE_AUDIO) {

				// When the manifest gives no codec data for audio, an AudioSpecificConfig is built
				// from the track's sample rate and channel count.
				List<byte[]> csds = track.csd != null ? Arrays.asList(track.csd) : Collections
						.singletonList(CodecSpecificDataUtil.buildAudioSpecificConfig(track.sampleRate,
								track.numChannels));

				mediaFormat = MediaFormat.createAudioFormat(mimeType, MediaFormat.NO_VALUE, track.numChannels,
						track.sampleRate, csds);

			} else if (element.type == StreamElement.TYPE_TEXT) {
				mediaFormat = MediaFormat.createFormatForMimeType(element.tracks[trackIndex].mimeType);
			}

			// MP4 handler types: 'vide' for video, 'soun' otherwise
			final int trackType = element.type == StreamElement.TYPE_VIDEO ? 1986618469 : 1936684398;

			final FragmentedMp4Extractor extractor = new FragmentedMp4Extractor(1);
			extractor.setTrack(new Track(trackIndex, trackType, element.timescale, mediaFormat, trackEncryptionBoxes));

			extractors.put(trackIndex, extractor);
		}

		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		// Sorting happens after the extractors are keyed, so the order change does not affect
		// lookups by id.
		Arrays.sort(formats, new DecreasingBandwidthComparator());
	}

	/**
	 * Only acts for video tracks, judged by a MIME type starting with "video"; otherwise out is
	 * left unchanged.
	 */
	public void getMaxVideoDimensions(final MediaFormat out) {
		if (trackInfo.mimeType.startsWith("video")) {
			out.setMaxVideoDimensions(maxWidth, maxHeight);
		}
	}

	@Override
	public TrackInfo getTrackInfo() {
		return trackInfo;
	}

	@Override
	public void enable() {
		// Clearing the error lets a source stopped by BehindLiveWindowException produce chunks
		// again after being re-enabled.
		error = null;
		if (manifestFetcher != null) {
			manifestFetcher.enable();
		}
	}

	@Override
	public void disable(final List<? extends MediaChunk> queue) {
		if (manifestFetcher != null) {
			manifestFetcher.disable();
		}
	}

	@Override
	public void continueBuffering(final long playbackPositionUs) {
		// Runs only for live manifests when a fetcher exists and no error is pending.
		if ((manifestFetcher != null) && manifest.isLive && (error == null)) {
			final SmoothStreamingManifest newManifest = manifestFetcher.getManifest();
			if ((manifest != newManifest) && (newManifest != null)) {
				final StreamElement currentElement = getStreamElement(manifest);
				final StreamElement newElement = getStreamElement(newManifest);
				if (newElement.chunkCount == 0) {
					// There's no overlap between the old and new elements because the new element has no
					// chunks. Advance the offset by the number of chunks in the previous element.
					chunkIndexOffset += currentElement.chunkCount;
				} else if (currentElement.chunkCount > 0) {
					// There's an overlap between the old and new elements. Update the offset to take into
					// account the difference between the indices of the first chunk in the old and new
					// elements.
					final long newStartTimeUs = newElement.getStartTimeUs(0);
					// Example: if the new element begins at the start time of the old element's
					// chunk 3, getChunkIndex returns 3, so queued absolute indices map 3 lower in
					// the new element.
					chunkIndexOffset += currentElement.getChunkIndex(newStartTimeUs);
				}
				manifest = newManifest;
				needsManifestRefresh = false;
			}
			// While needsManifestRefresh stays set, a refresh is requested only once more than
			// 5000 ms have passed since the last manifest load.
			if (needsManifestRefresh
					&& (SystemClock.elapsedRealtime() > (manifestFetcher.getManifestLoadTimestamp() + 5000))) {
				manifestFetcher.requestRefresh();
			}
		}
	}

	@Override
	public void getChunkOperation(final List<? extends MediaChunk> queue, long timeUs,
			final long playbackPositionUs, final ChunkOperationHolder out) {
		if (error != null) {
			out.chunk = null;
			return;
		}

		// The evaluator may lower queueSize to ask for queued chunks to be discarded; that value
		// is copied to out.
		evaluation.queueSize = queue.size();
		formatEvaluator.evaluate(queue, playbackPositionUs, formats, evaluation);
		final TrackFormat selectedFormat = (TrackFormat) evaluation.format;
		out.queueSize = evaluation.queueSize;

		if (selectedFormat == null) {
			out.chunk = null;
			return;
		} else if ((out.queueSize == queue.size()) && (out.chunk != null)
				&& out.chunk.format.id.equals(evaluation.format.id)) {
			// We already have a chunk, and the evaluation hasn't changed either the format or the size
			// of the queue. Leave unchanged.
			return;
		}

		// Any chunk left from an earlier call is dropped before choosing a new one, so each early
		// return below leaves no chunk.
		out.chunk = null;
		final StreamElement element = getStreamElement(manifest);

		if (element.chunkCount == 0) {
			// There aren't any chunks for us to load.
			needsManifestRefresh = true;
			return;
		}

		int chunkIndex = -1;

		// An empty queue starts from the requested time; otherwise the chunk after the last kept
		// queued chunk follows, converted from absolute to manifest-relative by subtracting the
		// offset.
		if (queue.isEmpty()) {
			if (manifest.isLive) {
				long lastChunkTime = Long.MIN_VALUE;
				for (int i = 0; i < manifest.streamElements.length; i++) {
					final StreamElement se = manifest.streamElements[i];
					if (se.chunkCount > 0) {
						final long lastChunkStart = se.getStartTimeUs(se.chunkCount - 1);
						final long lastChunkEnd = lastChunkStart + se.getChunkDurationUs(se.chunkCount - 1);
						lastChunkTime = Math.max(lastChunkTime, lastChunkEnd);
					}
				}
				// For live streams the start is the latest chunk end over every element, less
				// liveOffsetUs, which the constructor sets to 0.
				timeUs = lastChunkTime - liveOffsetUs;
			}

			chunkIndex = element.getChunkIndex(timeUs);
		} else {
			chunkIndex = queue.get(out.queueSize - 1).nextChunkIndex - chunkIndexOffset;
		}

		if (manifest.isLive) {
			if (chunkIndex < 0) {
				// This is before the first chunk in the current manifest.
				error = new BehindLiveWindowException();
				return;
			} else if (chunkIndex >= element.chunkCount) {
				// This is after the last chunk in the current manifest. Request it to be refreshed.
				needsManifestRefresh = true;
				return;
			} else if (chunkIndex == element.chunkCount - 1) {
				// This is the last chunk in the current manifest. Request it to be refreshed.
				needsManifestRefresh = true;
			}
		} else if (chunkIndex == -1) {
			return;
		}

		// Example: with 10 chunks, on-demand index 9 is the last, so its end time and next chunk
		// index are both -1; index 4 gets end = start + duration of chunk 4 and next index 5 +
		// chunkIndexOffset.
		final boolean isLastChunk = !manifest.isLive && (chunkIndex == element.chunkCount - 1);
		final long chunkStartTimeUs = element.getStartTimeUs(chunkIndex);
		final long chunkEndTimeUs = isLastChunk ? -1 : (chunkStartTimeUs + element.getChunkDurationUs(chunkIndex));
		final int nextAbsoluteChunkIndex = chunkIndex + chunkIndexOffset;
		// The URI uses the track index within the element, not the format's position in the sorted
		// array, and the DataSpec requests the whole resource from offset 0.
		final Uri uri = element.buildRequestUri(selectedFormat.trackIndex, chunkIndex);
		// Finds the extractor stored under the format id parsed back to a track index.
		final Extractor extractor = extractors.get(Integer.parseInt(selectedFormat.id));
		final Map<UUID, byte[]> protectionData = this.protectionData;
		out.chunk = new Mp4MediaChunk(dataSource, new DataSpec(uri, 0, -1, null), selectedFormat,
				0, chunkStartTimeUs, chunkEndTimeUs, isLastChunk ? -1
						: nextAbsoluteChunkIndex + 1, extractor, protectionData, false, -chunkStartTimeUs);

	}

	@Override
	public void onChunkLoadError(final Chunk chunk, final Exception e) {
		// Do nothing.
	}

	@Override
	public IOException getError() {
		// A locally set error takes priority over the fetcher's.
		return error != null ? error : manifestFetcher != null ? manifestFetcher.getError() : null;
	}

	// Private methods.

	private StreamElement getStreamElement(final SmoothStreamingManifest manifest) {
		return manifest.streamElements[streamIndex];
	}

	/**
	 * Pulls the KID value out of the protection data. Every other byte is taken as one char, the
	 * text between <KID> and </KID> is Base64-decoded, and the first eight bytes are reordered. A
	 * missing closing tag makes substring throw.
	 */
	private static byte[] extractKeyId(final byte[] initData) {
		final StringBuilder sb = new StringBuilder();
		for (int j = 0; j < initData.length; j = j + 2) {
			sb.append((char) initData[j]);
		}
		final String data = sb.toString();
		// The offset 5 is the length of "<KID>", so the decoded text starts right after the
		// opening tag.
		final byte[] keyIdOrig = Base64.decode(data.substring(data.indexOf("<KID>") + 5, data.indexOf("</KID>")), 0);
		// Convert the GUID key id from little-endian to big-endian byte order, in place.
		swapBytes(keyIdOrig, 0, 3);
		// Example: bytes 0-3 a b c d become d c b a, bytes 4-5 and 6-7 are each swapped, and bytes
		// 8 onward stay as decoded.
		swapBytes(keyIdOrig, 1, 2);
		swapBytes(keyIdOrig, 4, 5);
		swapBytes(keyIdOrig, 6, 7);
		return keyIdOrig;
	}

	private static void swapBytes(final byte[] array, final int firstPos, final int secondPos) {
		final byte temp = array[firstPos];
		array[firstPos] = array[secondPos];
		array[secondPos] = temp;
	}

}
