/*
 * Downloads one cached part of an MP4 selection through the native bridge. Parts of subtitle
 * tracks are retrieved as fragments, and all other parts as TS segments with the first selected
 * audio track. HTTP caching is switched on for the calling thread only while the retrieval runs.
 */
package com.obmelia.drmagent.v2.internal.download.mp4;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo;
import com.obmelia.drmagent.v2.internal.download.DownloadAndPlayHelper;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.MP4Manifest;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.MP4NativeBridge;
import com.obmelia.drmagent.v2.qos.QOSInfo;

import java.io.IOException;
import java.util.Collections;

public final class Mp4FragmentDownloader implements DownloadAndPlayHelper.FragmentCaller {
	MP4Manifest manifest;

	private final Mp4DownloadInfo info;
	private DRMContent.AudioTrack audioTrack;

	public Mp4FragmentDownloader(final Mp4DownloadInfo info) {
		this.info = info;
		this.manifest = info.manifest;
		this.audioTrack = info.audioTracks.get(0);
	}

	@Override
	public final void cacheFragment(final CachedMediaInfo.Part part, final QOSInfo.MediaFragment fragment)
			throws InterruptedException, IOException {
		// The finally block turns caching off again even when retrieval throws, so the thread
		// never keeps caching enabled after this call.
		DRMAgentNativeBridge.enableHTTPCachingForThread();

		try {
			if (part.segment.track instanceof CachedMediaInfo.CachedSubtitleTrack) {
				MP4NativeBridge.retrieveFragment(manifest, part.tail, false);
			} else {
				MP4NativeBridge.retrieveTSSegment(manifest, audioTrack, Collections.<com.obmelia.drmagent.v2.internal.DRMHeaderInfo>emptyList(), part.tail,
						false,
						false);
			}
		} finally {
			// Disable caching for the current thread
			DRMAgentNativeBridge.disableHTTPCachingForThread();
		}
	}
}
