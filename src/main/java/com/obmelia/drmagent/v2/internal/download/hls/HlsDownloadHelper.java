/*
 * Builds the offline cache layout for an HLS stream from the playlist held by an HlsDownloadInfo
 * selection. fetchContent picks the variant playlist for the selected quality. On a master
 * playlist with renditions, it also picks the audio and subtitle renditions that match the
 * selected tracks. addSegments parses each chosen playlist and records every media segment as a
 * cached segment with one HTTP part. getContentKey and fetchContent build the cache key from the
 * same top-level playlist URL.
 */
package com.obmelia.drmagent.v2.internal.download.hls;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContent.AudioTrack;
import com.obmelia.drmagent.v2.DRMContent.SubtitleTrack;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo.AudioTrack2;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo.HttpPart;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo.Part;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo.Segment;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo.CachedSubtitleTrack;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo.Track;
import com.obmelia.drmagent.v2.internal.download.ContentSource;
import com.obmelia.drmagent.v2.internal.download.DownloadAndPlayHelper;
import com.obmelia.drmagent.v2.internal.download.HttpFragmentFetcher;
import com.obmelia.drmagent.v2.internal.download.TrackSelection;
import com.obmelia.drmagent.v2.internal.subtitle.MediaSegment;
import com.obmelia.drmagent.v2.internal.playlist.HlsPlaylist2;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Internal use only.
 */
public final class HlsDownloadHelper extends ContentSource {
	@Override
	protected final String getContentKey(final TrackSelection info) {
		final HlsDownloadInfo closureInfo = (HlsDownloadInfo) info;

		// Keyed on the top-level playlist URL, the same value fetchContent stores as cacheName, so
		// both name one cache entry.
		return CacheManager.makeKey(closureInfo.playlist.getUrl().toString());
	}

	@Override
	public final CachedMediaInfo fetchContent(final TrackSelection info) throws IOException {
		final HlsDownloadInfo closureInfo = (HlsDownloadInfo) info;
		final HlsPlaylist2 playlist = closureInfo.playlist;
		final URL url = playlist.getUrl();
		final String cacheName = CacheManager.makeKey(url.toString());
		final CachedMediaInfo mediaInfo = new CachedMediaInfo();
		// A playlist that is already a variant is used as is; otherwise the variant for the
		// selected quality is looked up, and a null result ends the fetch with INVALID_PARAMETER.
		final HlsPlaylist2 variant = playlist.isVariant ? playlist : playlist.findVariant(closureInfo.quality);

		if (variant == null) {
			throw new DRMAgentException("Variant playlist to prepare for offline download is not found",
					DRMError.INVALID_PARAMETER);
		}

		mediaInfo.cacheName = cacheName;
		mediaInfo.rootUrl = url;

		final CachedMediaInfo.VideoTrack videoTrack = new CachedMediaInfo.VideoTrack(variant.getQualityLevel(),
				variant.getTotalDuration());

		// Every track, including audio and subtitle renditions, gets the top-level playlist URL
		// here, so requestUrl builds each head from that URL rather than from the rendition's own.
		addSegments(url, variant, videoTrack);

		mediaInfo.setVideoTrack(videoTrack);

		final Map<AudioTrack, AudioTrack2> audioTracks = new HashMap<>();

		// Renditions are searched only on a master playlist; when the selection already points at
		// a variant, the single-track fallback below always applies.
		if (!playlist.isVariant && playlist.hasRenditions()) {
			for (final AudioTrack audioTrack : closureInfo.audioTracks) {
				// A selected track with no rendition for this quality is skipped, so the map can
				// hold fewer entries than closureInfo.audioTracks.
				final HlsPlaylist2 audioPlaylist = playlist.findAudioRendition(closureInfo.quality, audioTrack);

				if (audioPlaylist != null) {
					final AudioTrack2 audioTrack2 = new AudioTrack2(audioPlaylist.getAudioTrack());

					addSegments(url, audioPlaylist, audioTrack2);

					audioTracks.put(audioTrack, audioTrack2);
				}
			}
		}

		if (audioTracks.isEmpty()) {
			// No separate audio rendition was found, fall back to the single audio track.

			audioTracks.put(DRMContent.SINGLE_AUDIO_TRACK, new AudioTrack2(DRMContent.SINGLE_AUDIO_TRACK));
		}

		mediaInfo.setAudioTracks(audioTracks);
		mediaInfo.setSubtitleTracks(buildSubtitleTracks(url, playlist, closureInfo));

		return mediaInfo;
	}

	private static Map<SubtitleTrack, CachedSubtitleTrack> buildSubtitleTracks(final URL url, final HlsPlaylist2 playlist,
			final HlsDownloadInfo info) {
		final Map<SubtitleTrack, CachedSubtitleTrack> subtitles;

		// A null selection yields an immutable empty map; on a variant playlist a non-null
		// selection yields an empty HashMap, and unlike audio, the lookup ignores the quality.
		if (info.subtitleTracks == null) {
			subtitles = Collections.emptyMap();
		} else {
			subtitles = new HashMap<>();

			if (!playlist.isVariant && playlist.hasRenditions()) {
				for (final SubtitleTrack subtitleTrack : info.subtitleTracks) {
					final DRMContent.VideoQualityLevel qualityLevel = info.quality;
					final HlsPlaylist2 subtitlePlaylist = playlist.findSubtitleRendition(subtitleTrack);

					if (subtitlePlaylist != null) {
						final CachedSubtitleTrack subtitleTrack2 = new CachedSubtitleTrack(subtitleTrack);

						addSegments(url, subtitlePlaylist, subtitleTrack2);

						subtitles.put(subtitleTrack, subtitleTrack2);
					}
				}
			}
		}

		return subtitles;
	}

	private static void addSegments(final URL url, final HlsPlaylist2 playlist, final Track track) {
		// A DRMAgentException from parse passes through unchanged, while any other exception is
		// wrapped as UNEXPECTED_CONTENT_ERROR with the original as its cause.
		try {
			playlist.parse();
		} catch (final DRMAgentException e) {
			throw e;
		}

		catch (final Exception e) {
			throw new DRMAgentException(e.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR, e);
		}

		// Each segment gets a single HttpPart whose tail is the source URL and whose head, also
		// used as the segment name, is what requestUrl returns for the root URL, that source URL
		// and the segment number.
		for (final MediaSegment segment : playlist.getSegments()) {
			final Segment mediaSegment = new Segment(track);
			final String tail = segment.getSourceUrl().toString();
			final String head = requestUrl(url, tail, segment.getSegmentNumber());

			mediaSegment.name = head;

			final HttpPart part = new HttpPart();

			part.segment = mediaSegment;
			part.tail = tail;
			part.head = head;
			mediaSegment.parts = Arrays.<Part>asList(part);
			mediaSegment.duration = segment.getTotalDuration();
			mediaSegment.index = segment.getSegmentNumber();

			track.addSegment(mediaSegment);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final DownloadAndPlayHelper.FragmentCaller createFragmentCaller(final TrackSelection info) {
		return new HttpFragmentFetcher();
	}
}
