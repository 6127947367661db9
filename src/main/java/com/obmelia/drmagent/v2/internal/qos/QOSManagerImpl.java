/*
 * Collects QoS data from QOSEvent objects. handleEvent files errors, downloads and bitrate
 * switches into a PlaybackStatistics for each session UUID, creating it on first use, and also
 * feeds each download into one shared NetworkStatistics. Two locks split the state, one for the
 * session map and one for the network counters, and the clear methods reset each part on its own.
 * Turning QoS off makes handleEvent ignore events and getNetworkStatistics return null, while
 * stored sessions stay readable.
 */
package com.obmelia.drmagent.v2.internal.qos;

import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.qos.QOSInfo;
import com.obmelia.drmagent.v2.qos.QOSInfo.BitrateSwitch;
import com.obmelia.drmagent.v2.qos.QOSInfo.DownloadClientType;
import com.obmelia.drmagent.v2.qos.QOSInfo.DownloadedDataFragment;
import com.obmelia.drmagent.v2.qos.QOSInfo.MediaFragmentDownload;
import com.obmelia.drmagent.v2.qos.QOSInfo.NetworkStatistics;
import com.obmelia.drmagent.v2.qos.QOSInfo.PlaybackStatistics;
import com.obmelia.drmagent.v2.qos.QOSManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class QOSManagerImpl implements QOSManager {

	/**
	 * Keyed by session UUID. An entry appears on the first event for a session and leaves only
	 * through the clear methods.
	 */
	private Map<UUID, PlaybackStatistics> mPlaybackStats = new HashMap<UUID, PlaybackStatistics>();
	private Lock mPlaybackStatsLock = new ReentrantLock();
	private Lock mNetStatsLock = new ReentrantLock();
	private NetworkStatistics mNetStats = new NetworkStatistics();
	private boolean mQOSEnabled = true;

	public final void handleEvent(QOSEvent event) {
		if (mQOSEnabled) {
			switch (event.type) {
				case ERROR:
					QOSEvent.ErrorEvent errorEvent = (QOSEvent.ErrorEvent) event;
					PlaybackStatistics ps = getOrCreatePlaybackStatistics(errorEvent.sessionId, errorEvent.uri);
					ps.mErrors.add(errorEvent.error);
					break;
				case DOWNLOAD:
					QOSEvent.DownloadEvent downloadEvent = (QOSEvent.DownloadEvent) event;
					ps = getOrCreatePlaybackStatistics(downloadEvent.sessionId, downloadEvent.uri);

					switch (downloadEvent.download.mDownloadClientType) {
						case CDN:
							ps.mSegmentsDownloadedFromCDN.add(downloadEvent.download);
							break;
						case PLAYER:
							ps.mSegmentsDownloadedByPlayer.add(downloadEvent.download);
							break;
						// Client types other than CDN and PLAYER go into no session list but are
						// still counted below, on the Out side of the network statistics.
						default:
							break;
					}

					registerDownloadWithNetworkStatistics(downloadEvent.download.mDownloadClientType, downloadEvent.download);

					break;
				case BITRATE_SWITCH:
					QOSEvent.BitrateSwitchEvent bsEvent = (QOSEvent.BitrateSwitchEvent) event;
					ps = getOrCreatePlaybackStatistics(bsEvent.sessionId, bsEvent.uri);
					ps.mBitrateSwitches.add(bsEvent.bitrateSwitch);

					break;
				// Every current EventType constant has a case, so this fires only if the enum
				// gains a constant.
				default:
					throw new IllegalArgumentException("Unhandled event type: " + event.type);
			}
		}
	}

	private void registerDownloadWithNetworkStatistics(DownloadClientType mDownloadClientType, MediaFragmentDownload download) {
		mNetStatsLock.lock();

		try {
			// CDN downloads count as In; every other client type, PLAYER included, counts as Out.
			if (mDownloadClientType == QOSInfo.DownloadClientType.CDN) {
				// The In byte count sums the sizes of the fragment's downloaded data pieces, while
				// the Out side and both averages use mMediaFragment.mDataSize.
				long totalBytes = 0;

				for (QOSInfo.DownloadedDataFragment dataFrag : download.mMediaFragment.getDownloadedDataFragments()) {
					totalBytes += dataFrag.mDataSize;
				}

				mNetStats.mLastNumberOfBytesIn = totalBytes;

				mNetStats.mTotalNumberOfBytesIn += totalBytes;

				mNetStats.mLastDownloadDurationIn = download.mMediaFragment.mDuration;
				mNetStats.mTotalDownloadDurationIn += download.mMediaFragment.mDuration;

				// The new rate, size divided by duration and scaled by 1000, is averaged with the
				// previous value, so each older sample's weight halves with every download.
				// Example: with a previous value of 300000, a 50000-byte fragment over duration
				// 100 gives 500000, and the new average is (300000 + 500000) / 2 = 400000.
				mNetStats.mAverageBytesPerSecondIn = (mNetStats.mAverageBytesPerSecondIn + (download.mMediaFragment.mDataSize / download.mMediaFragment.mDuration * 1000L)) / 2L;
			} else {
				mNetStats.mLastNumberOfBytesOut = download.mMediaFragment.mDataSize;

				mNetStats.mTotalNumberOfBytesOut += download.mMediaFragment.mDataSize;

				mNetStats.mLastDownloadDurationOut = download.mMediaFragment.mDuration;
				mNetStats.mTotalDownloadDurationOut += download.mMediaFragment.mDuration;

				mNetStats.mAverageBytesPerSecondOut = (mNetStats.mAverageBytesPerSecondOut + (download.mMediaFragment.mDataSize / download.mMediaFragment.mDuration * 1000L)) / 2L;
			}
		} finally {
			mNetStatsLock.unlock();
		}        
	}

	private PlaybackStatistics getOrCreatePlaybackStatistics(UUID sessionId, URI uri) {
		// A session seen for the first time gets a PlaybackStatistics built with this event's URI.
		// Later events keep that first URI even if theirs differs.
		PlaybackStatistics ps = mPlaybackStats.get(sessionId);
		if (ps == null) {
			mPlaybackStatsLock.lock();

			try {
				ps = new PlaybackStatistics(sessionId, uri);
				mPlaybackStats.put(sessionId, ps);
			} finally {
				mPlaybackStatsLock.unlock();
			}
		}

		return ps;
	}

	@Override
	public final List<UUID> getSessionIdentifiers() {
		mPlaybackStatsLock.lock();

		try {
			// Returns a copy of the keys, so later changes to the map do not alter the returned
			// list.
			return new ArrayList<UUID>(mPlaybackStats.keySet());
		} finally {
			mPlaybackStatsLock.unlock();
		}
	}

	@Override
	public final PlaybackStatistics getPlaybackStatistics(UUID aSessionID) {
		return mPlaybackStats.get(aSessionID);
	}

	@Override
	public final NetworkStatistics getNetworkStatistics() {
		mNetStatsLock.lock();

		try {
			if ( ! mQOSEnabled)
				return null;

			// Returns the live object, not a copy. It keeps changing with later downloads until
			// clearNetworkStatistics swaps in a new one, after which earlier holders keep the old
			// counts.
			return mNetStats;
		} finally {
			mNetStatsLock.unlock();
		}
	}

	@Override
	public final void clearNetworkStatistics() {
		mNetStatsLock.lock();

		try {
			mNetStats = new NetworkStatistics();
		} finally {
			mNetStatsLock.unlock();
		}
	}

	@Override
	public final boolean isQOSEnabled() {
		return mQOSEnabled;
	}

	@Override
	public final void clearPlaybackStatistics() {
		mPlaybackStatsLock.lock();
		try {
			mPlaybackStats.clear();
		} finally {
			mPlaybackStatsLock.unlock();
		}
	}

	@Override
	public final void clearPlaybackStatistics(UUID aSessionId) {
		mPlaybackStatsLock.lock();
		try {
			mPlaybackStats.remove(aSessionId);
		} finally {
			mPlaybackStatsLock.unlock();
		}
	}

	public final void setQOSEnabled(boolean qosEnabled) {
		this.mQOSEnabled = qosEnabled;
	}

	/*
	 * Debug logging
	 */

	// Builds the session summaries; they are not written out
	public final void dumpSession(UUID sessionId) {
		if (DRMUtilities.isDebugLogging()) {
			PlaybackStatistics ps = getPlaybackStatistics(sessionId);

			if (ps != null) {
				dumpBitrateSwitches(ps.mBitrateSwitches);
				downloadsToString(ps.mSegmentsDownloadedByPlayer);

				for (MediaFragmentDownload msHttpRequest : ps.mSegmentsDownloadedFromCDN) {
					dumpDownloadedFragments(msHttpRequest.mMediaFragment.mDownloadedDataFragments);
				}
			}

			getNetworkStatistics();
		}
	}

	private static String dumpDownloadedFragments(List<DownloadedDataFragment> dataFrags) {
		StringBuilder output = new StringBuilder();

		// Formats each fragment as
		// size/totalDuration/startTime/endTime/durationInIO/durationUntilData, joined by ", ". An
		// empty list gives an empty string.
		for (Iterator<DownloadedDataFragment> it = dataFrags.iterator(); it.hasNext();) {
			DownloadedDataFragment dataFrag = it.next();

			output.append(dataFrag.mDataSize);
			output.append('/');

			output.append(dataFrag.mTotalDuration);
			output.append('/');

			output.append(dataFrag.mStartTime);
			output.append('/');

			output.append(dataFrag.mEndTime);
			output.append('/');

			output.append(dataFrag.mDurationInIO);
			output.append('/');

			output.append(dataFrag.mDurationUntilData);

			if (it.hasNext()) {
				output.append(", ");
			}
		}

		return output.toString();
	}

	private static String dumpBitrateSwitches(List<BitrateSwitch> bitrateSwitches) {
		StringBuilder output = new StringBuilder();

		// Formats each switch as newBitrate@position, for example 800000@12, 1500000@30 for two
		// switches.
		for (Iterator<BitrateSwitch> it = bitrateSwitches.iterator(); it.hasNext();) {
			BitrateSwitch bs = it.next();

			output.append(bs.mNewBitrate);
			output.append('@');
			output.append(bs.mPosition);

			if (it.hasNext()) {
				output.append(", ");
			}
		}

		return output.toString();
	}

	private static String downloadsToString(List<MediaFragmentDownload> fragments) {
		StringBuilder output = new StringBuilder();

		// Formats each download as bitrate/index/position/timestamp/dataSize/duration, with
		// entries separated by ", ".
		for (Iterator<MediaFragmentDownload> it = fragments.iterator(); it.hasNext();) {
			MediaFragmentDownload frag = it.next();

			output.append(frag.mMediaFragment.mBitrate);
			output.append('/');

			output.append(frag.mMediaFragment.mIndex);
			output.append('/');

			output.append(frag.mMediaFragment.mPosition);
			output.append('/');

			output.append(frag.mMediaFragment.mTimestamp);
			output.append('/');

			output.append(frag.mMediaFragment.mDataSize);
			output.append('/');

			output.append(frag.mMediaFragment.mDuration);

			if (it.hasNext()) {
				output.append(", ");
			}
		}

		return output.toString();
	}
}
