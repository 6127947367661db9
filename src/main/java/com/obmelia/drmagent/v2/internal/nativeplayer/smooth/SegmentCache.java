package com.obmelia.drmagent.v2.internal.nativeplayer.smooth;

import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.nativeplayer.TSSegmentInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <p>
 * General cache for segments and chunks.
 * </p>
 * 
 */
public final class SegmentCache
{
	private List<String> targets;

	private Map<String, TSSegmentInfo> segments;

	private Set<String> inProgress;

	private int lookahead;

	private String currentUrl;

	private int currentIndex;

	private int currentBitrate;

	private Map<String, Chunk> chunks;

	/**
	 * Both locks are static, so all SegmentCache instances share them and serialize with each
	 * other.
	 */
	private static Lock chunkLock = new ReentrantLock();

	private static Lock segmentLock = new ReentrantLock();

	public SegmentCache() {
		this.targets = new ArrayList<String>();
		this.segments = new ConcurrentHashMap<String, TSSegmentInfo>();
		this.inProgress = new CopyOnWriteArraySet<String>();
		// With lookahead 2 and window size W, segments with index in [current, current + 2*W] are
		// kept; e.g. current 10, W 5 keeps 10..20.
		this.lookahead = 2; // interval: [index, index + lookahead * windowSize]
		this.currentUrl = null;
		this.currentIndex = -1;
		this.currentBitrate = -1;
		// Insertion-ordered map that evicts the oldest chunk once more than 30 are held; the
		// evicted chunk is released before it leaves the map.
		this.chunks = new LinkedHashMap<String, Chunk>() {

			@Override
			protected final boolean removeEldestEntry(Map.Entry<String, Chunk> eldest) {
				boolean remove = size() > 30;
				if (remove) {
					// Release happens inside the put that caused the eviction, so it runs under
					// chunkLock.
					eldest.getValue().release();
				}
				return remove;
			}
		};
	}

	/**
	 * Set the target segment (URL) list.
	 * 
	 * @param targets
	 *            Segment list
	 */
	public final synchronized void setTargets(final List<String> targets)
	{
		if (targets != null)
		{
			this.targets = targets;
		}
		else
		{
			// A null list becomes an immutable empty list, so callers never see null, but cannot
			// add to the result.
			this.targets = Collections.emptyList();
		}
	}

	/**
	 * Get the target segment (URL) list.
	 * 
	 * @return List&lt;String&gt;
	 */
	public final synchronized List<String> getTargets()
	{
		return this.targets;
	}

	/**
	 * Set the amount to buffer.
	 * 
	 * @param lookahead
	 *            Integer
	 */
	public final void setLookahead(final int lookahead)
	{
		this.lookahead = lookahead;
	}

	/**
	 * Get the amount to buffer.
	 * 
	 * @return Integer
	 */
	public final int getLookahead()
	{
		return this.lookahead;
	}

	/**
	 * Get the current URL.
	 * 
	 * @return URL
	 */
	public final String getCurrentUrl()
	{
		return this.currentUrl;
	}

	/**
	 * Get the index of the current URL.
	 * 
	 * @return Integer
	 */
	public final int getCurrentIndex()
	{
		return this.currentIndex;
	}

	/**
	 * Get the current bitrate.
	 * 
	 * @return Integer
	 */
	public final int getCurrentBitrate()
	{
		return this.currentBitrate;
	}

	/**
	 * Remove the segment with the given name from the segment cache.
	 * 
	 * @param name
	 *            The Segment name
	 * @return TSSegmentInfo
	 */
	public final TSSegmentInfo removeSegment(final String name)
	{
		try
		{
			segmentLock.lock();
			return this.segments.remove(name);
		}
		finally
		{
			segmentLock.unlock();
		}
	}

	/**
	 * Get a set of all Segment names.
	 * 
	 * @return Set&lt;String&gt;
	 */
	public final Set<String> getSegmentNames()
	{
		try
		{
			segmentLock.lock();
			// Returns the live key view of the concurrent map; the lock covers only fetching the
			// view, not later iteration, which may see concurrent changes.
			return this.segments.keySet();
		}
		finally
		{
			segmentLock.unlock();
		}
	}

	/**
	 * Get all chunks in the chunk cache.
	 * 
	 * @return Map&lt;String, Chunk&gt;
	 */
	public final Map<String, Chunk> getChunks()
	{
		// Returns the LinkedHashMap itself without chunkLock; callers touching it must take care,
		// since it is not thread-safe.
		return this.chunks;
	}

	/**
	 * Get segments that are in progress of being downloaded.
	 * 
	 * @return Set&lt;String&gt;
	 */
	public final Set getInProgress()
	{
		return this.inProgress;
	}

	/**
	 * Mark as in progress.
	 * 
	 * @param target
	 *            The target
	 * @return Boolean
	 */
	final boolean markInProgress(final String target)
	{
		// Returns false if the target was already marked, letting only one caller claim a
		// download.
		return this.inProgress.add(target);
	}

	/**
	 * Unmark as in progress.
	 * 
	 * @param target
	 *            The target
	 * @return Boolean
	 */
	public final boolean unmarkInProgress(final String target)
	{
		return this.inProgress.remove(target);
	}

	/**
	 * Check if target still in progress.
	 * 
	 * @param target
	 *            Target URL
	 * @return Boolean
	 */
	public final boolean isInProgress(final String target)
	{
		return this.inProgress.contains(target);
	}

	/**
	 * Update the currentUrl and currentIndex for the given URL.
	 * <p>
	 * The URL contains the Bitrate. If it is different from the
	 * current bitrate, then a Bitrate switch occurs.
	 * 
	 * @param url
	 *            URL
	 * @return Boolean
	 */
	public final boolean updateCurrent(final String url)
	{
		boolean bitrateSwitch;

		final int bitrate = SmoothStreamingHelper.parseBitrate(url);
		final int index = SmoothStreamingHelper.parseFirstChunk(url);

		// Not locked: fields are written without synchronization, so other threads may briefly see
		// an old URL with a new index.
		bitrateSwitch = bitrate != this.currentBitrate;

		// update bitrate
		if (bitrateSwitch)
		{
			new StringBuilder("Bitrate switch: ").append(this.currentBitrate).append("->").append(bitrate);
			currentBitrate = bitrate;
		}

		// update index and currentUrl
		this.currentIndex = index;
		this.currentUrl = url;

		return bitrateSwitch;
	}

	/**
	 * Clear all segments from the segment cache.
	 */
	public final void clearSegments()
	{
		Object[] arr;

		try
		{
			segmentLock.lock();

			String key;
			TSSegmentInfo info;

			arr = new Object[] {this.segments.size()};

			// Removing through the map during iteration is allowed because ConcurrentHashMap
			// iterators are weakly consistent.
			for (Iterator<String> it = this.segments.keySet().iterator(); it.hasNext();)
			{
				key = it.next();
				info = this.segments.remove(key);

				if (info != null)
				{
					arr = new Object[] {key};
					info.free();
				}
			}

			// Entries added concurrently during the pass are caught by recursing; segmentLock is
			// reentrant, so the nested lock succeeds.
			if (!this.segments.isEmpty())
			{
				DRMUtilities.logWarning("CacheBox", "Iterated the cache and there is still items in the cache, will do again");
				this.clearSegments();
			}

			// In-progress marks are dropped too, so downloads still running can be restarted for
			// the same target.
			this.inProgress.clear();
		}
		finally
		{
			segmentLock.unlock();
		}
	}

	/**
	 * Get the current segment count.
	 * 
	 * @return Integer
	 */
	public final int segmentCount()
	{
		return this.segments.size();
	}

	/**
	 * Reset the cache.
	 */
	final void reset()
	{
		this.clearSegments();
	}

	/**
	 * Add a chunk to the cache.
	 * 
	 * @param key
	 *            Key for the chunk
	 * @param value
	 *            Chunk of data
	 */
	public final void putChunk(final String key, final Chunk value)
	{
		try
		{
			chunkLock.lock();
			this.chunks.put(key, value);
		}
		finally
		{
			chunkLock.unlock();
		}
	}

	/**
	 * Get a chunk from the cache with the given key.
	 * 
	 * @param key
	 *            Key for the chunk.
	 * @return Chunk
	 */
	public final Chunk getChunk(final String key)
	{
		try
		{
			chunkLock.lock();
			return this.chunks.get(key);
		}
		finally
		{
			chunkLock.unlock();
		}
	}

	/**
	 * Clear all chunks from cache.
	 * <p>
	 * Each Chunk is released.
	 */
	public final void clearChunks()
	{
		try
		{
			chunkLock.lock();
			for (Map.Entry<String, Chunk> mapping : this.chunks.entrySet())
			{
				// Every chunk is released before the map is emptied, matching the release done on
				// eviction.
				mapping.getValue().release();
			}
			this.chunks.clear();
		}
		finally
		{
			chunkLock.unlock();
		}
	}

	/**
	 * Put a segment with the given name into the cache.
	 * 
	 * @param name
	 *            Segment name
	 * @param segmentInfo
	 *            Segment details
	 * @return See {@link Map#put}
	 */
	public final TSSegmentInfo putSegment(final String name, final TSSegmentInfo segmentInfo)
	{
		TSSegmentInfo info;

		try
		{
			segmentLock.lock();
			// Any segment already stored under the name is returned, not freed; the caller owns
			// it.
			info = this.segments.put(name, segmentInfo);
		}
		finally
		{
			segmentLock.unlock();
		}

		return info;
	}

	/**
	 * Check if the given name has an associated segment.
	 * 
	 * @param name
	 *            Segment name
	 * @return Boolean
	 */
	public final boolean hasSegment(final String name)
	{
		boolean hasSegment;

		try
		{
			segmentLock.lock();
			hasSegment = this.segments.containsKey(name);
		}
		finally
		{
			segmentLock.unlock();
		}

		return hasSegment;
	}

}
