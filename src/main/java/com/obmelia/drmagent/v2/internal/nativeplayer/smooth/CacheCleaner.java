/*
 * Background eviction for the shared SegmentCache. While running, it sleeps ten seconds, logs the
 * segmentator's statistics, then evicts each segment whose first-chunk index lies outside the
 * window from the cache's current index to that index plus lookahead times windowSize. Each
 * evicted segment is freed and its in-progress mark cleared so it can be fetched again.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.smooth;

import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.nativeplayer.TSSegmentInfo;

import java.util.Iterator;
import java.util.Set;

/**
 * <p>
 * Periodically (every > 10 seconds) trim the segment cache of all segments that lie outside the lookahead window.
 * </p>
 * 
 */
public final class CacheCleaner extends SmoothStreamingThread {
	private SmoothStreamingSegmentator segmentator;
	private SegmentCache cache;
	/**
	 * Multiplied by the cache lookahead to give the width, in chunk-index units, of the window
	 * that is kept.
	 */
	private int windowSize;

	/**
	 * @param segmentator Segmentator
	 * @param windowSize The window size for the thread
	 */
	public CacheCleaner(final SmoothStreamingSegmentator segmentator, final int windowSize) {
		this.segmentator = segmentator;
		this.cache = this.segmentator.getCache();
		this.windowSize = windowSize;
	}

	@Override
	public final void run() {
		int removed, index;
		Set<String> targets;
		boolean remove;
		TSSegmentInfo info;

		DRMUtilities.logDebug("CacheCleaner", "Cache cleaner starting");

		while (this.running) {
			try {
				Thread.sleep(10000L);
				
				this.segmentator.logStatistics();
				
				// Cleanup
				targets = this.cache.getSegmentNames();

				DRMUtilities.logDebug("CacheCleaner", "Cached targets (%d): %s", targets.size(), targets);

				removed = 0;

				// The set is the live key view of a ConcurrentHashMap, so removing entries while
				// iterating does not throw.
				for (Iterator<String> it = targets.iterator(); it.hasNext();) {
					String target = it.next();
					index = (SmoothStreamingHelper.parseFirstChunk(target));
					// The kept range is closed at both ends; e.g. current index 100, lookahead 2
					// and windowSize 20 keep 100 to 140 and evict 99 or 141.
					remove = index < this.cache.getCurrentIndex() || index > this.cache.getCurrentIndex() + (this.cache.getLookahead() * this.windowSize);
					if (remove) {
						removed++;
						DRMUtilities.logInfo("CacheCleaner", "Index all off, removing entry from cache: " + target);
						info = this.cache.removeSegment(target);
						info.free();
						this.cache.unmarkInProgress(target);
					}

					if (Thread.currentThread().isInterrupted()) {
						break;
					}
				}
			} catch (final InterruptedException ex) {

			} catch (final Throwable ex) {
				// Any other failure is logged and the loop goes on to its next ten-second pass.
				DRMUtilities.logErrorWithCause("CacheCleaner", "Error while cleaning cache: " + ex.getMessage(), ex);
			}
		}

		DRMUtilities.logDebug("CacheCleaner", "Cache cleaner finished");
	}

}
