/*
 * Extends a track selection built from another one with the MP4 manifest that Mp4DownloadHelper
 * and Mp4FragmentDownloader read from it.
 */
package com.obmelia.drmagent.v2.internal.download.mp4;

import com.obmelia.drmagent.v2.internal.download.TrackSelection;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.MP4Manifest;

/**
 * Internal use only.
 */
public final class Mp4DownloadInfo extends TrackSelection {
	public MP4Manifest manifest;

	public Mp4DownloadInfo(final TrackSelection info, final MP4Manifest manifest) {
		super(info);

		this.manifest = manifest;
	}
}
