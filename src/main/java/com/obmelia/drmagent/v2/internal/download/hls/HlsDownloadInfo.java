/*
 * Extends a track selection built from another one with the HLS playlist that HlsDownloadHelper
 * casts to and reads.
 */
package com.obmelia.drmagent.v2.internal.download.hls;

import com.obmelia.drmagent.v2.internal.download.TrackSelection;
import com.obmelia.drmagent.v2.internal.playlist.HlsPlaylist2;

/**
 * Internal use only.
 */
public final class HlsDownloadInfo extends TrackSelection {
	HlsPlaylist2 playlist;

	public HlsDownloadInfo(final TrackSelection info, final HlsPlaylist2 playlist) {
		super(info);

		this.playlist = playlist;
	}
}
