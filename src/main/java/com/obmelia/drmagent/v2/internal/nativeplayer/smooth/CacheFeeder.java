/*
 * Background prefetch that keeps the SegmentCache filled with the segments following the current
 * URL, up to the lookahead. It waits until the cache has a current URL, then repeatedly scans the
 * cache's target list for that URL and downloads the entries after it. Each download is guarded by
 * the cache's in-progress set, reported to the DRM content and stored in the cache. currentIndex
 * persists between passes as the list position to resume from. It is reset to zero when the list
 * runs out, after errors, and when the manifest has no video streams.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.smooth;

import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.nativeplayer.TSSegmentInfo;

import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * Ensure the segments following the current one are downloaded into the cache, up to the lookahead.
 * </p>
 * 
 */
public final class CacheFeeder extends SmoothStreamingThread
{
	private SmoothStreamingSegmentator segmentator;

	private SegmentCache cache;

	/**
	 * The gap between two successive cache fills.
	 */
	public final int pollIntervalMs;

	/**
	 * Holds the constructor's windowSize and serves as the divisor that turns a difference in
	 * first-chunk indices into a count of segments ahead.
	 */
	private int segmentDuration;

	/**
	 * @param segmentator
	 *            Segmentator
	 * @param windowSize
	 *            The window size for the thread
	 */
	public CacheFeeder(final SmoothStreamingSegmentator segmentator, final int windowSize)
	{
		this.pollIntervalMs = 1000; // poll approximately every 1 second
		this.segmentator = segmentator;
		this.cache = this.segmentator.getCache();
		this.segmentDuration = windowSize;
	}

	@Override
	public final void run()
	{
		// wait until the current URL is known
		while (this.running && this.cache.getCurrentUrl() == null)
		{
			try
			{
				Thread.sleep(50L);
			}
			catch (final Exception e)
			{
				// Any exception while waiting, such as an interrupt, ends the thread before any
				// feeding.
				return;
			}
		}

		DRMUtilities.logDebug("CacheFeeder", "Download thread starting: " + this.running);

		List<String> targets;

		String currentUrl, target;
		Iterator<String> it;
		int bitrate, currentIndex, startIndex;
		boolean join;

		// position within the target list, kept between passes
		currentIndex = 0;

		feed_loop: while (this.running)
		{
			try
			{
				currentUrl = this.cache.getCurrentUrl();
				bitrate = this.cache.getCurrentBitrate();

				targets = this.cache.getTargets();

				if (targets.isEmpty())
				{
					Thread.sleep(50L);
					continue;
				}

				// index reset
				if (this.segmentator.getManifest().hasNoVideoStreams() || currentIndex >= targets.size())
				{
					// A stored position past the end of a shrunk list, or a manifest without
					// video, restarts the scan from the head.
					currentIndex = 0;
				}

				startIndex = 0;

				if (currentIndex < 0)
				{
					startIndex = 0;
					join = false;
				}
				else
				{
					// currentIndex only grows from zero or is reset or clamped to zero, so this
					// branch is always taken and each pass resumes iterating at the stored
					// position.
					join = true;
				}

				while (true)
				{
					if (join)
					{
						startIndex = currentIndex;
						join = false;
						continue;
					}

					it = targets.listIterator(startIndex);

					while (true)
					{
						if (this.running && it.hasNext())
						{
							target = it.next();

							int targetBitrate = SmoothStreamingHelper.parseBitrate(target);

							if (targetBitrate != bitrate)
							{
								// bit rate changed!
								DRMUtilities.logWarning("CacheFeeder", "Not even comparing apples and apples - %d != %d",
									targetBitrate, bitrate);

								// A target with another bitrate means the list is stale, so
								// targets and bitrate are reloaded and iteration restarts at
								// currentIndex in the new list.
								targets = this.cache.getTargets();
								bitrate = this.cache.getCurrentBitrate();
								checkInterrupted();

								join = true;

								break;
							}

							// Scan to the current item, then take the one after it,
							// i.e. the next segment in the order.
							if (!target.equals(currentUrl))
							{
								// currentIndex ends at the list position of the match; e.g. for
								// [a, b, c] with current b it is 1 at b and 2 once c is taken.
								currentIndex++;
								checkInterrupted();
								continue;
							}

							// at position 0 the current segment itself is fetched
							if (currentIndex != 0)
							{
								// If the current segment is last, the next hasNext fails, target
								// becomes null, and the feeder sleeps one second and rescans from
								// zero.
								if (!it.hasNext())
								{
									currentIndex++;
									checkInterrupted();
									continue;
								}

								target = it.next();
								currentIndex++;
							}
						}
						else
						{
							target = null;
						}

						if (target != null)
						{
							while (this.running)
							{
								checkInterrupted();

								int urlIndex = (SmoothStreamingHelper.parseFirstChunk(currentUrl));

								int segIndex = (SmoothStreamingHelper.parseFirstChunk(target));

								// E.g. urlIndex 100, segIndex 140 and segmentDuration 20 give
								// deltaIndex 2, which reaches a lookahead of 2 and stops fetching.
								int deltaIndex = (segIndex - urlIndex) / this.segmentDuration;

								if (deltaIndex >= this.cache.getLookahead())
								{
									// too far ahead of the current index, step back
									currentIndex = Math.max(0, currentIndex - (this.cache.getLookahead() + 1));
									// currentIndex was first moved back lookahead + 1 positions,
									// not below zero, so the next pass rescans from a little
									// before this point.
									Thread.sleep(1000L);
									break;
								}

								if (!this.cache.hasSegment(target))
								{
									// markInProgress fails when the name is already in the set, so
									// only one caller holds a target's mark at a time.
									if (this.cache.markInProgress(target))
									{

										try
										{
											SmoothStreamingSegmentator.SegmentInfo request = this.segmentator.buildRequest(target);

											checkInterrupted();

											final long timestamp = System.currentTimeMillis();

											TSSegmentInfo info = this.segmentator.downloadSegment(request);

											if (info != null)
											{
												DRMUtilities.logDebug("CacheFeeder", "Segment downloaded and muxed: " + request.target + " ("
													+ (System.currentTimeMillis() - timestamp) + " ms)");

												// record the fragment
												this.segmentator.drmContent.reportMediaFragment(info._mediaFragment);

												try
												{
													checkInterrupted();

													this.cache.putSegment(target, info);

													DRMUtilities.logDebug("CacheFeeder", "Segment %s put into cache", target);
												}
												catch (final InterruptedException e)
												{
													DRMUtilities.logDebug("CacheFeeder", "Interrupted before putting segment %s into cache", target);
													// Interrupted after download, so the segment is
													// freed rather than cached.
													info.free();
												}
											}
											else
											{
												DRMUtilities.logWarning("CacheFeeder", "Got null from segment download/mux");
												// A null result abandons this fetch run after the
												// finally clears the mark, and the next feed pass
												// resumes from currentIndex.
												break;
											}
										}
										finally
										{
											this.cache.unmarkInProgress(target);
										}
									}
									else
									{
										DRMUtilities.logWarning("CacheFeeder", "Next target %s is already in progress, should only happen in extreme circumstances",
											target);
									}
								}
								else
								{

									DRMUtilities.logDebug("CacheFeeder", "Segment %s already cached, proceeding", target);
								}

								// move on to the next segment in the list
								if (it.hasNext())
								{
									// Each further entry is checked against the lookahead on the
									// next turn of this loop.
									target = it.next();
									currentIndex++;
									continue;
								}

								// no more segments to get
								Thread.sleep(1000L);
								// With the list exhausted, wait one second and rescan from the
								// head.
								currentIndex = 0;
								break;
							} // while

							continue feed_loop;
						}

						Thread.sleep(1000L);
						currentIndex = 0;
						continue feed_loop;
					}
				} // while (true)
			}
			catch (final InterruptedException ex)
			{
				// An interrupt also resets the position, and the loop carries on while running
				// holds.
				currentIndex = 0;
			}
			catch (final Exception ex)
			{
				DRMUtilities.logErrorWithCause("CacheFeeder", "Exception occurred while filling cache: " + ex.getMessage()
					+ " (keepRunning: " + (this.running ? "true)" : "false)"), ex);
				currentIndex = 0;
			}
		} // while

		DRMUtilities.logDebug("CacheFeeder", "Download thread exited");
	}

}
