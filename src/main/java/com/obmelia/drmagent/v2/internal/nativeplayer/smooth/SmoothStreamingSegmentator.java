/*
 * Turns Smooth Streaming fragments into playable, muxed segments. A target string encodes a
 * bitrate, a start time and a chunk skip count. getSegment first serves a target from the
 * SegmentCache that the background CacheFeeder fills, then waits if another thread has claimed it,
 * and otherwise builds a SegmentInfo with buildRequest and runs downloadSegment itself.
 * downloadSegment spreads the video, audio and text fragment URLs over Chunkinator tasks on a
 * fixed pool of 10 threads, which it joins with a CyclicBarrier; it then updates the bandwidth
 * estimate, parses subtitles and muxes through the native muxSegment under a lock. start must run
 * before any download because it creates the shared HTTP client, and shutdown nulls the cache, so
 * the object is usable only between the two.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.smooth;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMHeaderInfo;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.bandwidth.BandwidthCalculator;
import com.obmelia.drmagent.v2.internal.bandwidth.BandwidthMonitorStatistics;
import com.obmelia.drmagent.v2.internal.bandwidth.BandwidthSegmentAverage;
import com.obmelia.drmagent.v2.internal.pool.ObjectPool;
import com.obmelia.drmagent.v2.internal.subtitle.TtmlExtractor;
import com.obmelia.drmagent.v2.internal.subtitle.SubtitleConverter;
import com.obmelia.drmagent.v2.internal.nativeplayer.DataChunk;
import com.obmelia.drmagent.v2.internal.nativeplayer.TSSegmentInfo;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingManifest2.Chunk2;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingManifest2.QualityLevel;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingManifest2.StreamIndex;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingSegmentator.SegmentInfo.SegmentInfoPart;
import com.obmelia.drmagent.v2.qos.QOSInfo;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.client.HttpClient;

/**
 * This class co-ordinates the fetching and muxing work being done to support the temporal fragments of smooth streaming.
 */
public class SmoothStreamingSegmentator {

	/**
	 * DRM headers copied into every SegmentInfo as its handles; the native pointer of the first
	 * entry is what each Chunkinator receives.
	 */
	private List<DRMHeaderInfo> drmHeaders;

	/**
	 * Created in start() and shared by every Chunkinator of every download; it stays null until
	 * start has run.
	 */
	private HttpClient httpClient;

	/**
	 * Shared by getSegment, the worker threads and the audio Chunkinators; shutdown sets it to
	 * null, so it is usable only from construction until shutdown.
	 */
	private SegmentCache cache = new SegmentCache();
	/**
	 * Passed to fragment path building and chunk lookup, and also multiplies the wait timeout
	 * computed in waitForDownload.
	 */
	private int segmentDuration;
	private boolean started;
	/**
	 * Set by setVideoQualityLevel; when true, start launches no worker threads, shutdown and
	 * switchBitrate leave them alone, computeBandwidth is skipped and waitForDownload uses a
	 * bitrate-based timeout, so it must be set before start.
	 */
	private boolean videoQualityFixed = false;

	private SmoothStreamingManifest2 manifest;
	private SmoothStreamingThread prefetchWorker;
	private SmoothStreamingThread backgroundWorker;
	private URL manifestUrl;
	/**
	 * Sorted ascending by setBitrates; computeBandwidth treats the last entry as the top bitrate
	 * and walks the list from highest to lowest.
	 */
	private List<Integer> bitrates;

	private DRMContent.AudioTrack audioTrack;
	private DRMContent.AudioQualityLevel audioQualityLevel;
	private DRMContent.SubtitleTrack subtitleTrack = DRMContent.NO_SUBTITLE_TRACK;

	// Statistics
	private int cacheHits = 0;
	/**
	 * These counters are plain ints bumped by whichever thread runs getSegment or waitForDownload;
	 * logStatistics is their only reader.
	 */
	private int cacheMisses = 0;
	private int bitrateSwitches = 0;
	/**
	 * The four wait counters record how each waitForDownload call ended, and logStatistics reports
	 * their sum as the total wait count.
	 */
	private int successfulWaits = 0;
	private int uselessWaits = 0;
	private int errorWaits = 0;
	private int interruptedWaits = 0;
	/**
	 * Counts getSegment calls that ended up downloading the target on their own thread.
	 */
	private int ownDownloads = 0;

	/*
	 * Bandwidth estimation used when choosing the target throughput
	 */
	private BandwidthCalculator bandwidthEstimator = new BandwidthCalculator();

	/**
	 * Serialises muxChunks, because videoDataChunks, audioDataChunks and muxRequest are single
	 * instances reused by every call.
	 */
	private Lock lock = new ReentrantLock();

	/**
	 * Starts true and is set to true again on every signalled bitrate switch.
	 */
	private AtomicBoolean switchPending = new AtomicBoolean(true);
	/**
	 * Target bandwidth from the most recent successful downloadSegment; getSegment copies it into
	 * segments served from the cache, which carry no measurement of their own.
	 */
	private AtomicInteger throughput = new AtomicInteger(0);
	/**
	 * Starts true, so calling shutdown before start just returns; start clears it, and
	 * waitForDownload polls it so a waiter stops early once shutdown runs.
	 */
	private boolean shutDown = true;
	/**
	 * Headroom multiplier applied to bitrate sums in computeBandwidth; the setter adds 1.0 to its
	 * argument, so the default equals passing 0.05.
	 */
	private float bandwidthReductionFactor = 1.05f;

	/**
	 * Fixed pool of 10 threads that runs the Chunkinators; shutdown calls shutdownNow, which
	 * interrupts running tasks and refuses new ones.
	 */
	private ExecutorService executor;

	/**
	 * Read only when videoQualityFixed is true, in waitForDownload and downloadSegment.
	 */
	private DRMContent.VideoQualityLevel videoQualityLevel;

	// Configuration used to control chunkination (multiple download threads)
	private int chunkinatorThreads = 3; // passed to each Chunkinator
	/**
	 * Example: 4 video parts at 50% give round(2.0) = 2 Chunkinators; downloadSegment clamps the
	 * result to between 1 and 3 whenever parts exist.
	 */
	private int downloadThreadRatio = 50; // percentage of total chunks
											// to use of 3 being max.

	DRMContentImpl drmContent;

	//add selector properties
	private String selectorName = null;
	private String selectorValue = null;

	/**
	 * Scratch lists refilled by muxChunks under the lock; the matching audio list follows.
	 */
	private List<DataChunk> videoDataChunks = new ArrayList<DataChunk>();
	private List<DataChunk> audioDataChunks = new ArrayList<DataChunk>();

	/**
	 * A single request object, refilled by muxChunks under the lock and passed to the native
	 * muxSegment.
	 */
	private MuxSegmentRequest muxRequest;

	/**
	 * Only stores its inputs and builds the pool and mux request; no thread starts until start().
	 */
	public SmoothStreamingSegmentator(List<DRMHeaderInfo> drmHeaders, URL url, SmoothStreamingManifest2 manifest, DRMContentImpl drmContent) {
		this.manifestUrl = url;
		this.drmHeaders = drmHeaders;
		this.manifest = manifest;
		this.drmContent = drmContent;
		this.executor = Executors.newFixedThreadPool(10);
		this.muxRequest= new MuxSegmentRequest();
	}

	public final SmoothStreamingManifest2 getManifest() {
		return manifest;
	}

	final SegmentCache getCache() {
		return cache;
	}

	/**
	 * Keeps the given reference and sorts it in place, so the caller's list is reordered ascending
	 * as well.
	 */
	public final void setBitrates(List<Integer> bitrates) {
		this.bitrates = bitrates;
		java.util.Collections.sort(this.bitrates);
	}

	public final void setDownloadThreadRatio(int downloadThreadRatio) {
		this.downloadThreadRatio = downloadThreadRatio;
	}

	public final void setChunkinatorThreads(int chunkinatorThreads) {
		this.chunkinatorThreads = chunkinatorThreads;
	}

	/**
	 * The cache lookahead is how many segments the cache keeps ahead of playback.
	 */
	public final void setCacheSize(int cacheSize) {
		cache.setLookahead(cacheSize);
	}

	public final void setSegmentDuration(int duration) {
		this.segmentDuration = duration;
	}

	/**
	 * This setter and those down to setSecondDeviationPercent write bandwidthEstimator fields
	 * directly, under different names: sample count becomes spikeLimit, deviation percent becomes
	 * spikeThreshold, second count becomes dropLimit.
	 */
	public final void setMaxValuesCount(int maxValuesCount) {
		bandwidthEstimator.windowSize = maxValuesCount;
	}

	public final void setThroughputMultiplier(float throughputMultiplier) {
		bandwidthEstimator.scaleFactor = throughputMultiplier;
	}

	public final void setTypicalInitialBandwidth(int typicalInitialBandwidth) {
		bandwidthEstimator.initialBandwidth = typicalInitialBandwidth;
	}

	public final void setBandwidthWeight(float bandwidthWeight) {
		bandwidthEstimator.spikeWeight = bandwidthWeight;
	}

	public final void setSampleCount(int sampleCount) {
		bandwidthEstimator.spikeLimit = sampleCount;
	}

	public final void setDeviationPercent(int deviationPercent) {
		bandwidthEstimator.spikeThreshold = deviationPercent;
	}

	public final void setBandwidthReductionFactor(float bandwidthReductionFactor) {
		// Example: 0.05 gives 1.05, so a bitrate needs 5% more measured bandwidth; 0 gives 1.0,
		// which leaves no headroom.
		this.bandwidthReductionFactor = 1.0f + bandwidthReductionFactor;
	}

	public final void setSecondCount(int secondCount) {
		bandwidthEstimator.dropLimit = secondCount;
	}

	public final void setSecondDeviationPercent(int secondDeviationPercent) {
		bandwidthEstimator.dropThreshold = secondDeviationPercent;
	}

	/**
	 * Cached segments were muxed with the previous audio selection, so they are dropped and the
	 * feeder is woken to refill the cache. audioQualityLevel must be non-null before any request
	 * is built, because buildRequest and fillAudioChunks read its mBitRate.
	 */
	public final void setAudio(DRMContent.AudioTrack requestedAudioTrack, DRMContent.AudioQualityLevel requestedAudioQualityLevel) {
		DRMUtilities.logDebug(SmoothStreamingSegmentator.class.getSimpleName(), "Setting audio: track: %s quality level: %s",
								requestedAudioTrack,
								requestedAudioQualityLevel);
		audioTrack = requestedAudioTrack;
		audioQualityLevel = requestedAudioQualityLevel;

		// Clear and reset the cache
		cache.clearSegments();
		if (prefetchWorker != null) {
			prefetchWorker.interrupt();
		}
	}

	/**
	 * The new track applies from the next fillSubtitleChunks call; segments already in the cache
	 * keep their old subtitles.
	 */
	public final void setSubtitleTrack(DRMContent.SubtitleTrack subtitleTrack) {
		if (this.subtitleTrack != subtitleTrack) {
			this.subtitleTrack = subtitleTrack;
		}
	}

	/**
	 * Tells the {@link CacheFeeder} to update it's "current" url to the one that will match the provided timestamp. Once this new "current" url
	 * has been updated, the prefetchWorker will be awakened and it will then get to work preparing subsequent segments, ahead of where
	 * playback is currently at thereby filling the {@link SegmentCache cache} with segments that aren't very "far away" from the media
	 * decoder.
	 * 
	 * @param timestamp
	 */
	public final void updateTargetBitrate(int timestamp) {
		// Does nothing when no feeder exists, which is before start or when video quality is
		// fixed.
		if (prefetchWorker != null) {
			// Get the chunk related to timestamp
			Chunk2 chunk = SmoothStreamingHelper.findChunkForTime(manifest, timestamp, segmentDuration);
			// When no chunk matches the timestamp the current URL is left as is, but the feeder is
			// still interrupted below.
			if (chunk != null) {
				String newUrl = null;
				// A current bitrate of -1 means none has been chosen yet; the method then returns
				// without waking the feeder.
				if (cache.getCurrentBitrate() == -1) {
					return;
				}
				// Manifests without video use the first audio stream for indexing; the same choice
				// is made in switchBitrate and waitForDownload.
				StreamIndex streamIndex = manifest.hasNoVideoStreams() ? manifest.getFirstAudioStream() : manifest.getFirstVideoStream();
				newUrl = SmoothStreamingHelper.buildFragmentPath(cache.getCurrentBitrate(), chunk.startTime, chunk.index, segmentDuration,
																streamIndex.getChunkCount());
				cache.updateCurrent(newUrl);
			}
			prefetchWorker.interrupt();
		}
	}

	/**
	 * Call this before start, because start reads videoQualityFixed to decide whether to launch
	 * the worker threads.
	 */
	public final void setVideoQualityLevel(DRMContent.VideoQualityLevel videoQualityLevel) {
		this.videoQualityFixed = true;
		this.videoQualityLevel = videoQualityLevel;
	}

	/**
	 * Resets the estimator, creates and configures the HTTP client, starts the workers in adaptive
	 * mode, and only then clears shutDown.
	 */
	public final void start() {
		// Reset bandwidth statistics
		bandwidthEstimator.reset();

		StringBuilder messagePrinter = new StringBuilder();
		messagePrinter.append("   Number of Cached Segments:  ").append(cache.getLookahead());

		messagePrinter = new StringBuilder();
		messagePrinter.append("   Throughput Multiplier:      ").append(bandwidthEstimator.scaleFactor);

		messagePrinter = new StringBuilder();
		messagePrinter.append("   Download Thread Ratio:      ").append(downloadThreadRatio).append("%");

		messagePrinter = new StringBuilder();
		messagePrinter.append("       Count:                  ").append(bandwidthEstimator.spikeLimit);

		messagePrinter = new StringBuilder();
		messagePrinter.append("       Deviation:              ").append(bandwidthEstimator.spikeThreshold).append("%");

		messagePrinter = new StringBuilder();
		messagePrinter.append("       Weight:                 ").append(bandwidthEstimator.spikeWeight);

		messagePrinter = new StringBuilder();
		messagePrinter.append("       Count:                  ").append(bandwidthEstimator.dropLimit);

		messagePrinter = new StringBuilder();
		messagePrinter.append("       Deviation:              ").append(bandwidthEstimator.dropThreshold).append("%");

		messagePrinter = new StringBuilder();
		messagePrinter.append("   Max Values Count:           ").append(bandwidthEstimator.windowSize);

		messagePrinter = new StringBuilder();
		messagePrinter.append("   Typical Initial Bandwidth:  ").append(8L * bandwidthEstimator.initialBandwidth / 1024L).append("kbps");

		messagePrinter = new StringBuilder();
		messagePrinter.append("   Bandwidth Reduction Factor: ").append(bandwidthReductionFactor);

		// A fresh client is made on each start; connectionHelper, when present, configures it
		// against the manifest URL.
		httpClient = DRMUtilities.getDefaultHttpClient();
		if (DRMUtilities.connectionHelper != null) {
			DRMUtilities.connectionHelper.setupClient(httpClient, manifestUrl);
		}

		// The feeder and the cleaner exist only in adaptive mode; every later use of them is
		// guarded by the same flag.
		if (!videoQualityFixed) {
			prefetchWorker = new CacheFeeder(this, segmentDuration);
			prefetchWorker.start();

			// Start a backup cleaner thread
			backgroundWorker = new CacheCleaner(this, segmentDuration);
			backgroundWorker.start();
		}

		shutDown = false;
		started = true;
	}

	/**
	 * Idempotent through the shutDown flag; after it runs, cache and drmContent are null.
	 */
	public final void shutdown() {
		if (shutDown) {
			DRMUtilities.logDebug(SmoothStreamingSegmentator.class.getSimpleName(), "Already shutdown, will simply return");
			return;
		}

		long now = System.currentTimeMillis();
		DRMUtilities.logDebug(SmoothStreamingSegmentator.class.getSimpleName(), "Shutting down as a result of shutdown called");

		// Shutdown executor
		executor.shutdownNow();

		if (!videoQualityFixed) {
			// requestStop comes before interrupt so that a worker woken from a sleep or wait sees
			// the stop request.
			prefetchWorker.requestStop();
			prefetchWorker.interrupt();

			backgroundWorker.requestStop();
			backgroundWorker.interrupt();

			// Cache clearing sits inside its own try so that a failure there is only logged and
			// the references below are still nulled.
			try {
				cache.clearSegments();
				cache.clearChunks();
				cache.setTargets(null);
			} catch (Exception e) {
				DRMUtilities.logErrorWithCause(SmoothStreamingSegmentator.class.getSimpleName(),
												"Error while closing down: " + e.getMessage(),
												e);
			}
		}

		DRMUtilities.logDebug(SmoothStreamingSegmentator.class.getSimpleName(), "Shutdown completed in " + (System.currentTimeMillis() - now));

		prefetchWorker = null;
		backgroundWorker = null;
		cache = null;
		drmContent = null;

		shutDown = true;
	}

	/**
	 * Rewrites the cache's current URL so that the same position is fetched at newBitrate, then
	 * resets the cache and wakes the workers.
	 */
	public final void switchBitrate(int newBitrate, List<String> targets) {
		// For live content, a signalled switch to the bitrate already in use is ignored
		if (cache.getCurrentBitrate() != newBitrate || !manifest.isLive()) {
			DRMUtilities.logInfo(SmoothStreamingSegmentator.class.getSimpleName(), "Bitrate switch signalled %d -> %d", cache.getCurrentBitrate(),
									newBitrate);
	
			setCachedBitrates(targets);
	
			switchPending.set(true);
	
			// Since the index number is true wrt to a bitrate, we can simply
			// modify the url and change the bitrate in it.
			String newUrl = null;
			StreamIndex streamIndex = manifest.hasNoVideoStreams() ? manifest.getFirstAudioStream() : manifest.getFirstVideoStream();
	
			// With no current URL the path is built for the first chunk at index 0; live content
			// passes a chunk count of 0, while on-demand passes the full chunk count.
			if (cache.getCurrentUrl() == null) {
				long startTime = streamIndex.getChunks().get(0).startTime;
	
				// Just create a string from the first fragment
				int size = manifest.isLive() ? 0 : streamIndex.getChunkCount();
				newUrl = SmoothStreamingHelper.buildFragmentPath(newBitrate, startTime, 0, segmentDuration, size);
			} else {
				// Otherwise the chunk at the cache's current index is looked up, and the chunk
				// count already encoded in the current URL is kept.
				Chunk2 currentChunk = SmoothStreamingManifest2.findChunk(streamIndex.getChunks(), cache.getCurrentIndex());
	
				// If the current index has no chunk, the method returns with the new targets set
				// and switchPending true, but the URL and switch count unchanged.
				if (currentChunk == null) {
					return;
				}
	
				int size = SmoothStreamingHelper.parseChunkCount(cache.getCurrentUrl());
				newUrl = SmoothStreamingHelper.buildFragmentPath(newBitrate, currentChunk.startTime, currentChunk.index, segmentDuration, size);
			}
	
			cache.updateCurrent(newUrl);
			bitrateSwitches++;
	
			// The cleaner is interrupted before the cache reset and the feeder after it, so the
			// feeder refills the freshly reset cache starting from the new URL.
			if (!videoQualityFixed) {
				backgroundWorker.interrupt();
	
				// Clear and reset the cache
				cache.reset();
	
				// Wake up the main feeder thread
				prefetchWorker.interrupt();
			}
		}
	}

	/**
	 * Sets the list of targets which should be cached.
	 * 
	 * @param targets
	 *           the list of targets to cache
	 */
	public final void setCachedBitrates(List<String> targets) {
		// Forwards the list to the cache; shutdown passes null here.
		cache.setTargets(targets);
	}

	/**
	 * The selector narrows findQualityLevel and getQualityLevelData in buildRequest, so cached
	 * segments are dropped and the feeder is woken.
	 */
	public final void setSelector(String selectorName, String selectorValue) {
		DRMUtilities.logDebug(SmoothStreamingSegmentator.class.getSimpleName(), "Updating selector to: %s -> %s", selectorName, selectorValue);
		this.selectorName = selectorName;
		this.selectorValue = selectorValue;
		cache.clearSegments();
		if (prefetchWorker != null) {
			prefetchWorker.interrupt();
		}
	}

	/**
	 * Waits for a segment which is already being downloaded by another thread but isn't in the cache yet.
	 * 
	 * @param index
	 *           The segment to look for.
	 * @return the segment found, or {@code null}, if it was not obtained within the wait timeout.
	 */
	private TSSegmentInfo waitForDownload(String index) {
		// Polls the cache every 100 ms until the segment appears, shutdown starts, the other
		// thread drops its in-progress mark, or the attempts run out.
		DRMUtilities.logInfo(SmoothStreamingSegmentator.class.getSimpleName(), "Download of segment " + index + " in-progress, waiting...");

		try {
			long now = System.currentTimeMillis();
			// 2 segments across the wire should be enough, really.
			int totalDuration = 0;
			StreamIndex nillableStreamIndex = manifest.hasNoVideoStreams() ? manifest.getFirstAudioStream() : manifest.getFirstVideoStream();
			// The (int) cast applies before the multiplication, so a maximum chunk duration of 2.5
			// s gives 2000.
			totalDuration = (int) nillableStreamIndex.getMaxChunkDurationSeconds() * 1000;
			// Adaptive example: 2000 ms chunks and a segmentDuration of 5 give 2000 * 5 * 2 =
			// 20000 ms, which is 200 polls.
			double downloadTime = totalDuration * segmentDuration * 2;

			if (videoQualityFixed) {
				StringBuilder sb = new StringBuilder();
				sb.append("Bitrate:").append(videoQualityLevel.mBitRate).append(", currAvg:").append(bandwidthEstimator.getAverageThroughput() / 4);

				double bandwidth = bandwidthEstimator.getAverageThroughput() / bandwidthEstimator.scaleFactor;
				if(bandwidth == 0) {
					bandwidth = videoQualityLevel.mBitRate / 8 / 10;
				}
				// Fixed example: bitrate 4000000 with no average yet gives bandwidth 50000, then
				// 500000 / 12500 = 40, so 2000 * 40 * 2 = 160000 ms, never less than 10000.
				downloadTime =
					Math.max(10000, totalDuration * (int) (videoQualityLevel.mBitRate / 8 / (bandwidth / 4.0)) * 2);
			}
			DRMUtilities.logDebug(SmoothStreamingSegmentator.class.getSimpleName(), "Segment wait timeout set to " + downloadTime);
			TSSegmentInfo info = null;
			// The timeout in milliseconds becomes a poll count at one attempt per 100 ms sleep.
			int attempts = (int) (downloadTime / 100);

			// 100ms pause
			while (attempts-- > 0) {
				info = cache.removeSegment(index);
				if (info != null) {
					break;
				} else if (shutDown) {
					break;
				} else if (!cache.isInProgress(index)) {
					// Something went wrong...
					info = cache.removeSegment(index);
					break;
				}
				Thread.sleep(100);
			}

			long later = System.currentTimeMillis();
			if (info != null) {
				successfulWaits++;
				DRMUtilities.logInfo(SmoothStreamingSegmentator.class.getSimpleName(),
										"Segment for target " + index + " finished by other thread (we waited for " + (later - now) + " ms)");
			} else {
				DRMUtilities.logWarning(SmoothStreamingSegmentator.class.getSimpleName(),
										"Timed out waiting on segment download (after " + downloadTime + " ms)");
				uselessWaits++;
			}

			return info;
		} catch (InterruptedException e) {
			interruptedWaits++;
			return null;
		} catch (Exception e) {
			errorWaits++;
			DRMUtilities.logErrorWithCause(SmoothStreamingSegmentator.class.getSimpleName(),
											"Error occurred while waiting on segment: " + e.getMessage(),
											e);
			return null;
		}
	}

	/**
	 * Serves a target from the cache, from another thread's download, or from a download on this
	 * thread; returns null only if all three fail.
	 */
	public final TSSegmentInfo getSegment(String target) throws InterruptedException {
		String threadName = Thread.currentThread().getName();

		DRMUtilities.logInfo(SmoothStreamingSegmentator.class.getSimpleName(), threadName + " " + target + " requested by media player");
		DRMUtilities.logDebug(SmoothStreamingSegmentator.class.getSimpleName(), "[%s] Cache Size: %d", threadName, cache.segmentCount());
		DRMUtilities.logDebug(SmoothStreamingSegmentator.class.getSimpleName(), "[%s] Cached targets: %s", threadName, cache.getSegmentNames());
		// Regardless of further steps, current segment should become "target".
		cache.updateCurrent(target);

		TSSegmentInfo info = cache.removeSegment(target);
		if (info != null) {
			cacheHits++;
			DRMUtilities.logInfo(SmoothStreamingSegmentator.class.getSimpleName(), threadName + " Found segment " + target + " in cache.");
			// Use the throughput from the background worker
			info._throughPut = throughput.get();
		} else {

			// Not in the cache, is download already in progress?
			cacheMisses++;
			// True means this call claimed the target; false means another thread is already
			// downloading it.
			boolean marked = cache.markInProgress(target);

			try {
				// Avoid calling into waitForDownload unnecessarily
				if (!marked) {
					// Time to wait.
					info = waitForDownload(target);
				}

				// If still not found, then download it ourselves
				if (info == null) {
					ownDownloads++;
					DRMUtilities.logWarning(SmoothStreamingSegmentator.class.getSimpleName(),
											threadName + " Starting active self-download of " + target);
					info = downloadSegment(buildRequest(target));
					if (info != null) {
						DRMUtilities.logDebug(SmoothStreamingSegmentator.class.getSimpleName(), "Segment for target %s retrieved", target);
					}
				}
			} finally {
				// If it was marked by us, ensure it is unmarked now
				if (marked) {
					cache.unmarkInProgress(target);
				}
			}
		}
		// Still not found, it's a lost cause at this point.
		if (info == null) {
			DRMUtilities.logWarning(SmoothStreamingSegmentator.class.getSimpleName(), "After all that, nothing was obtained for target " + target + ", returning null");
		}

		return info;
	}

	/**
	 * One download request: the fragment URLs per stream, start timestamps, codec private data,
	 * DRM handles, video bitrate and the target string it was built from.
	 */
	public final static class SegmentInfo {
		boolean audioOnly;

		List<SegmentInfoPart> videoParts = new ArrayList<SegmentInfoPart>();

		/**
		 * Pairs a fragment URL with its manifest chunk; for text, the chunk's start time becomes
		 * the subtitle timestamp.
		 */
		public static final class SegmentInfoPart {

			URL url;
			Chunk2 chunkInfo;

		}

		List<SegmentInfoPart> audioParts = new ArrayList<SegmentInfoPart>();
		List<SegmentInfoPart> textParts = new ArrayList<SegmentInfoPart>();
		long videoStartTimeStamp;
		long audioStartTimeStamp;
		int index;
		byte[] videoPrivateData;
		byte[] audioPrivateData;
		URL url;
		List<DRMHeaderInfo> handles;
		int videoBitRate;
		String target;
		String subtitleLanguage;

		@Override
		public final String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("SegmentInfo{");
			sb.append("audioOnly=").append(audioOnly);
			sb.append("audioPrivateData=").append(audioPrivateData);
			sb.append(", handles=").append(handles);
			sb.append(", videoSegmentInfoParts=").append(videoParts);
			sb.append(", audioSegmentInfoParts=").append(audioParts);
			sb.append(", textSegmentInfoParts=").append(textParts);
			sb.append(", videoStartTimeStamp=").append(videoStartTimeStamp);
			sb.append(", audioStartTimeStamp=").append(audioStartTimeStamp);
			sb.append(", index=").append(index);
			sb.append(", videoPrivateData=").append(videoPrivateData);
			sb.append(", url=").append(url);
			sb.append(", videoBitRate=").append(videoBitRate);
			sb.append('}');
			return sb.toString();
		}

		/**
		 * Returns the native pointer of the first DRM header, or 0 when there are no headers.
		 */
		public final int getNativeHandle() {
			int result = 0;
			if (handles != null && handles.size() > 0) {
				result = handles.get(0).getNativeHandlePointer();
			}
			return result;
		}
	}

	/**
	 * Parses the target; a bitrate of 0 selects the audio-only branch, which indexes the audio
	 * stream instead of the first video stream.
	 */
	SegmentInfo buildRequest(String target) {
		SegmentInfo info = new SegmentInfo();

		int videoBitRate = SmoothStreamingHelper.parseBitrate(target);

		info.audioOnly = (videoBitRate == 0);

		if (info.audioOnly) {

			// AUDIO ONLY
			info = new SegmentInfo();
			info.audioOnly = true;
			// Calculate which fragments...
			long startTime = SmoothStreamingHelper.parseStartTime(target);
			long chunksToSkip = SmoothStreamingHelper.parseSkipChunks(target);

			String audioTrackName = getAudioTrackName();

			StreamIndex audioStream = this.manifest.findAudioStream(audioTrackName);
			// The audio chunks are chosen from the start time and skip count parsed from the
			// target, just as video chunks are in the other branch.
			List<Chunk2> selectedChunks = SmoothStreamingHelper.selectChunksFromTime(audioStream.getChunks(), startTime, chunksToSkip);

			QualityLevel qLevel = this.manifest.findAudioQualityLevel(audioTrackName, audioQualityLevel.mBitRate);

			// Total duration of the selected chunks
			long recalculatedDuration = 0;

			DRMUtilities.logDebug(SmoothStreamingSegmentator.class.getSimpleName(), "Found list of %d video chunks for target %s", selectedChunks.size(), target);

			List<SegmentInfoPart> infoParts = new ArrayList<SegmentInfoPart>();
			for (Chunk2 chunk : selectedChunks) {

				recalculatedDuration += chunk.duration;

				// The URLs collected in this loop end up in audioParts; index stays 0 in this
				// branch.
				URL url = SmoothStreamingHelper.resolveFragmentUrl(manifest.getUrl(), audioStream.getUrl(), qLevel, chunk.startTime, chunk.index);

				SegmentInfoPart videoInfoPart = new SegmentInfoPart();
				videoInfoPart.url = url;
				videoInfoPart.chunkInfo = chunk;
				infoParts.add(videoInfoPart);
			}

			info.audioParts = infoParts;
			info.url = manifest.getUrl();
			info.audioStartTimeStamp = startTime;
			info.audioPrivateData = manifest.buildCodecConfig(audioTrackName);
			info.handles = this.drmHeaders;
			info.videoBitRate = 0;

			info.target = target;

			fillSubtitleChunks(info, startTime, recalculatedDuration);

		} else {
			// VIDEO and AUDIO
			// Calculate which fragments...
			long startTime = SmoothStreamingHelper.parseStartTime(target);
			long chunksToSkip = SmoothStreamingHelper.parseSkipChunks(target);

			// Get the right mQualityLevel for the selected bitrate
			QualityLevel qLevel = info.audioOnly ? SmoothStreamingManifest2.DEFAULT_QUALITY_LEVEL : this.manifest.findQualityLevel(videoBitRate,
																																	selectorName,
																																	selectorValue);

			// Video drives the time span: its summed duration later decides which audio and
			// subtitle chunks fit alongside.
			List<Chunk2> selectedChunks = SmoothStreamingHelper.selectChunksFromTime(manifest.getFirstVideoStream().getChunks(),
																						startTime,
																						chunksToSkip);

			// Total duration of the selected chunks
			long recalculatedDuration = 0;

			DRMUtilities.logDebug(SmoothStreamingSegmentator.class.getSimpleName(), "Found list of %d video chunks for target %s", selectedChunks.size(), target);

			for (Chunk2 chunk : selectedChunks) {

				recalculatedDuration += chunk.duration;

				SegmentInfoPart infoPart = new SegmentInfoPart();
				infoPart.url = SmoothStreamingHelper.resolveFragmentUrl(manifest.getUrl(),
																		manifest.getFirstVideoStream().getUrl(),
																		qLevel,
																		chunk.startTime,
																		chunk.index);
				infoPart.chunkInfo = chunk;

				info.videoParts.add(infoPart);
			}

			info.videoStartTimeStamp = startTime;
			info.videoPrivateData = manifest.getQualityLevelData(videoBitRate, selectorName, selectorValue);
			info.url = manifest.getUrl();
			// The selection must not be empty; the first video chunk's index tags the segment and
			// every Chunk built from it.
			info.index = selectedChunks.get(0).index;
			info.handles = this.drmHeaders;
			info.videoBitRate = videoBitRate;

			info.target = target;

			// Audio is filled before subtitles; both use the start time and summed duration taken
			// from video.
			fillAudioChunks(info, startTime, recalculatedDuration);

			fillSubtitleChunks(info, startTime, recalculatedDuration);

		}

		return info;
	}

	/**
	 * Both an unset track and the default track give null, and null is what findAudioStream and
	 * findAudioQualityLevel then receive.
	 */
	private String getAudioTrackName() {
		String audioTrackName = audioTrack == null ? null : audioTrack == DRMContent.DEFAULT_AUDIO_TRACK ? null : audioTrack.mName;
		return audioTrackName;
	}

	/**
	 * Picks audio chunks in the video's time span and records the start of the first audio chunk,
	 * which can differ from the video start, as the audio timestamp.
	 */
	private void fillAudioChunks(SegmentInfo segment, long startTime, long duration) {
		String audioTrackName = getAudioTrackName();

		StreamIndex audioStream = this.manifest.findAudioStream(audioTrackName);
		QualityLevel qLevel = this.manifest.findAudioQualityLevel(audioTrackName, audioQualityLevel.mBitRate);

		List<Chunk2> chunks = SmoothStreamingHelper.selectChunksInRange(audioStream.getChunks(), startTime, duration);
		DRMUtilities.logDebug(SmoothStreamingSegmentator.class.getSimpleName(), "Found list of %d audio chunks for target", chunks.size());

		// The range selection must return at least one chunk, since its first element is read
		// without a check.
		Chunk2 firstChunk = chunks.get(0);
		String.format(
						"Selected first audio fragment with index %d starting at timestamp %d (bitrate: %d)",
						firstChunk.index,
						firstChunk.startTime,
						qLevel.getBitrate());

		List<SegmentInfoPart> infoParts = new ArrayList<SegmentInfoPart>();
		for (Chunk2 chunk : chunks) {
			SegmentInfoPart infoPart = new SegmentInfoPart();
			infoPart.url = SmoothStreamingHelper.resolveFragmentUrl(manifest.getUrl(),
																	audioStream.getUrl(),
																	qLevel,
																	chunk.startTime,
																	chunk.index);
			infoPart.chunkInfo = chunk;
			infoParts.add(infoPart);
		}

		segment.audioParts = infoParts;
		segment.audioStartTimeStamp = firstChunk.startTime;
		segment.audioPrivateData = manifest.buildCodecConfig(audioTrackName);
	}

	private void fillSubtitleChunks(SegmentInfo segment, long startTime, long duration) {
		// Reading the field once into a local keeps one track for the whole method, even if
		// setSubtitleTrack runs concurrently.
		final DRMContent.SubtitleTrack subtitleTrack = this.subtitleTrack;
		if (manifest.hasSubtitleStreams() && subtitleTrack != null && subtitleTrack != DRMContent.NO_SUBTITLE_TRACK) {

			StreamIndex textStream = this.manifest.findTextStreamByLanguage(subtitleTrack.mLanguage);

			List<Chunk2> chunks = textStream.getChunks();
			// Only the first quality level of the text stream is ever fetched.
			QualityLevel qLevel = textStream.getQualityLevels().get(0);

			List<Chunk2> selectedChunks = SmoothStreamingHelper.selectChunksInRange(chunks, startTime, duration);

			// skip chunks whose subtitles were already processed
			if(!selectedChunks.isEmpty()) {
				Chunk2 firstChunk = selectedChunks.get(0);
				while (drmContent.getSubtitleManager().isSeen(textStream.getName(), firstChunk.startTime)) {
					selectedChunks.remove(0);
					if (selectedChunks.isEmpty()) {
						break;
					}

					firstChunk = selectedChunks.get(0);
				}
			}

			if (!selectedChunks.isEmpty()) {

				List<SegmentInfoPart> infoParts = new ArrayList<SegmentInfoPart>();
				for (Chunk2 chunk : selectedChunks) {
					SegmentInfoPart infoPart = new SegmentInfoPart();
					infoPart.chunkInfo = chunk;
					infoPart.url = SmoothStreamingHelper.resolveFragmentUrl(manifest.getUrl(),
																			textStream.getUrl(),
																			qLevel,
																			chunk.startTime,
																			chunk.index);
					infoParts.add(infoPart);
				}
				// The stream name stored here is the key parseSubtitles later passes to markSeen.
				segment.textParts.addAll(infoParts);
				segment.subtitleLanguage = textStream.getName();
			} else {
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append("Subtitles for timestamp ").append(startTime / 10000);
				stringBuilder.append(" already processed, not doing it again.");
			}
		}
	}


	/**
	 * Downloads every part of segmentInfo in parallel, waits at a barrier, measures bandwidth,
	 * parses subtitles, then muxes; it returns null when the barrier breaks or muxing fails.
	 */
	public final TSSegmentInfo downloadSegment(SegmentInfo segmentInfo) throws InterruptedException {

		// Unique key for this download
		String downloadKey = String.valueOf(Thread.currentThread().getId());
		QOSInfo.MediaFragment stat = new QOSInfo.MediaFragment();
		try {
			int numVideoChunkinators;
			// Example: 5 video parts at 50% give round(2.5) = 3; 1 part gives 1; no parts give 0;
			// audio uses the same formula, and neither ever exceeds 3.
			if (segmentInfo.audioOnly) {
				// Audio
				numVideoChunkinators = 0;
			} else {
				// Video
				numVideoChunkinators = Math.min(3, Math.max(segmentInfo.videoParts.isEmpty() ? 0 : 1,
						Math.round(segmentInfo.videoParts.size() * ((float) downloadThreadRatio / 100))));
			}

			// Audio
			int numAudioChunkinators = Math.min(3, Math.max(segmentInfo.audioParts.isEmpty() ? 0 : 1,
					Math.round(segmentInfo.audioParts.size() * ((float) downloadThreadRatio / 100))));

			// Main thread plus number of DL threads
			int threadCount = 1 + numVideoChunkinators + numAudioChunkinators;

			// Add 1 more for text
			if (!segmentInfo.textParts.isEmpty()) {
				threadCount++;
			}

			// One party for this thread plus one per Chunkinator configured with the barrier
			// below; these counts must stay in step with the submission loops, or await could
			// block forever.
			CyclicBarrier barrier = new CyclicBarrier(threadCount);
			DRMUtilities.logInfo(SmoothStreamingSegmentator.class.getSimpleName(),
									"[" + downloadKey + "] Downloading " + segmentInfo.target + ". " + (threadCount - 1) + " DL threads for "
											+ (segmentInfo.videoParts.size() + segmentInfo.audioParts.size() + segmentInfo.textParts.size())
											+ " chunks.");

			// Video and audio chunks go through the native path; text chunks do not, because
			// parseSubtitles reads their bytes in Java.
			List<Chunk> videoChunks = new ArrayList<Chunk>();
			List<Chunk> audioChunks = new ArrayList<Chunk>();
			List<Chunk> textChunks = new ArrayList<Chunk>();

			if (!segmentInfo.audioOnly) {
				for (final SegmentInfoPart infoPart : segmentInfo.videoParts) {
					Chunk chunk = new Chunk();
					chunk.url = infoPart.url;
					chunk.useNative = true;
					chunk.bitRate = segmentInfo.videoBitRate;
					// Every chunk of every stream carries the segment's first video index and the
					// video bitrate, including audio and text.
					chunk.index = segmentInfo.index;
					chunk.type = Chunkinator.StreamType.Video;
					chunk.fragment = stat;

					videoChunks.add(chunk);
				}
			}

			// Every Chunkinator adds to this one counter, so computeBandwidth sees the total bytes
			// for the segment.
			AtomicLong byteCount = new AtomicLong();
			// AUDIO CHUNKS
			for (final SegmentInfoPart infoPart : segmentInfo.audioParts) {
				Chunk chunk = new Chunk();
				chunk.url = infoPart.url;
				chunk.useNative = true;
				chunk.bitRate = segmentInfo.videoBitRate;
				chunk.index = segmentInfo.index;
				chunk.type = Chunkinator.StreamType.Audio;
				chunk.fragment = stat;

				audioChunks.add(chunk);
			}

			// TEXT CHUNKS
			for (final SegmentInfoPart infoPart : segmentInfo.textParts) {
				Chunk chunk = new Chunk();
				chunk.url = infoPart.url;
				// The start time stored on text chunks gives parseSubtitles both the time offset
				// and the markSeen key.
				chunk.timestamp = infoPart.chunkInfo.startTime;
				chunk.useNative = false;
				chunk.bitRate = segmentInfo.videoBitRate;
				chunk.index = segmentInfo.index;
				chunk.type = Chunkinator.StreamType.Text;
				chunk.fragment = stat;

				textChunks.add(chunk);
			}

			long start = System.currentTimeMillis();

			/* Add a task into the pool */
			List<Future<Chunkinator>> taskList = new ArrayList<Future<Chunkinator>>();
			// Bails out before any task is submitted, so an interrupted caller starts no
			// downloads.
			checkInterrupted();
			// True only for a fixed quality whose bitrate matches this segment.
			boolean useSameBitrate = videoQualityFixed && segmentInfo.videoBitRate == videoQualityLevel.mBitRate;

			// 1) Video downloaders
			if (!segmentInfo.audioOnly) {
				// All video Chunkinators of this segment share one counter over the video list;
				// audio and text each get a separate counter.
				AtomicInteger counter = new AtomicInteger();
				for (int i = 0; i < numVideoChunkinators; i++) {
					Chunkinator chunkinator = new Chunkinator(manifestUrl, useSameBitrate, chunkinatorThreads);
					chunkinator.configure(segmentInfo.getNativeHandle(), barrier, videoChunks, counter, httpClient, byteCount, null);
					/* Then submit chunkinator into the thread pool */
					taskList.add(executor.submit(chunkinator));
				}
			}
			// 2) Audio downloaders
			AtomicInteger counter = new AtomicInteger();
			for (int i = 0; i < numAudioChunkinators; i++) {
				Chunkinator chunkinator = new Chunkinator(manifestUrl, useSameBitrate, chunkinatorThreads);
				// Only the audio Chunkinators receive the cache.
				chunkinator.configure(segmentInfo.getNativeHandle(), barrier, audioChunks, counter, httpClient, byteCount, cache);
				/* Then submit chunkinator into the thread pool */
				taskList.add(executor.submit(chunkinator));
			}

			// 3) Text downloaders
			if(!textChunks.isEmpty()) {
				AtomicInteger textCounter = new AtomicInteger();
				Chunkinator chunkinator = new Chunkinator(manifestUrl, useSameBitrate, chunkinatorThreads);
				// Text always gets exactly one Chunkinator, which matches the single extra barrier
				// party.
				chunkinator.configure(segmentInfo.getNativeHandle(), barrier, textChunks, textCounter, httpClient, byteCount, null);
				/* Then submit chunkinator into the thread pool */
				taskList.add(executor.submit(chunkinator));
			}


			// Wait for the chunkinators to finish their work
			DRMError error = null;
			String exceptionMessage = null;
			boolean failed = false;
			try {
				checkInterrupted();
				// If the barrier is already broken, await is skipped and the loop below blocks on
				// each future instead.
				if(!barrier.isBroken()) {
					barrier.await();
				}
				DRMUtilities.logDebug(SmoothStreamingSegmentator.class.getSimpleName(),
										"[%s] Barrier broken, evaluating chunkinator state(s)",
										downloadKey);
				// future.get blocks until each task has finished, and the first failed task's
				// error and message are the ones reported.
				for (Future<Chunkinator> task : taskList) {
					if (task.get().isFailed()) {
						DRMUtilities.logError(SmoothStreamingSegmentator.class.getSimpleName(),
												"Error occurred: " + task.get().getErrorMessage());
						failed = true;
						error = task.get().getError();
						exceptionMessage = task.get().getErrorMessage();
						break;
					}
				}

				// Only video chunks are freed here; the native error callback fires before the
				// DRMAgentException, which the outer catch rethrows unchanged.
				if (failed) {
					DRMUtilities.logError(SmoothStreamingSegmentator.class.getSimpleName(),
											"Error detected during chunkination (for download)" + exceptionMessage + " (" + error + ")");
					DRMUtilities.logError(SmoothStreamingSegmentator.class.getSimpleName(),
											"Freeing all decrypted chunks due to error");
					releaseChunks(videoChunks);
					DRMAgentNativeBridge.nativeErrorCallback(error, manifestUrl);
					throw new DRMAgentException("Error while downloading data: " + exceptionMessage, error);
				}

			} catch (BrokenBarrierException e) {
				DRMUtilities.logError(SmoothStreamingSegmentator.class.getSimpleName(),
										"Barrier broken while attempting to wait for chunkinators to complete");
				cancelFutures(taskList);
				releaseChunks(videoChunks);
				return null;
			} catch (InterruptedException e) {
				// Try to cancel other chunkinators
				cancelFutures(taskList);
				releaseChunks(videoChunks);
				throw new InterruptedException("Interrupted while waiting for threads to complete");
			}

			int bufferSize = 0;

			// With a fixed quality no estimate is made, and the segment reports a throughput of 0.
			if (!videoQualityFixed) {			
				bufferSize = computeBandwidth(segmentInfo, byteCount, start, taskList);
			}

			// handle subtitle
			final List<Subtitle> subtitles = parseSubtitles(segmentInfo, textChunks);

			TSSegmentInfo info = null;
			checkInterrupted();

			long muxStartTime = System.currentTimeMillis();
			// In this mode an empty TSSegmentInfo is returned and the downloaded chunks go
			// unmuxed.
			if (DRMUtilities.secondaryEnabled) {
				// The downloaded chunks are not muxed here
				info = new TSSegmentInfo();
			} else {
				info = muxChunks(segmentInfo, videoChunks, audioChunks, bufferSize, error);
			}
			// muxing will return null if it fails
			if (info != null) {
				// Success
				throughput.set(bufferSize);
				info._throughPut = bufferSize;
				// Mux done
				long muxActions = System.currentTimeMillis();
				long duration = muxActions - start;

				DRMUtilities.logDebug(SmoothStreamingSegmentator.class.getSimpleName(),
										"[%s] Target %s : %d byte(s) created in %d ms (muxed in %d ms) with an average throughput of %d Bps.",
										Thread.currentThread().getName(),
										segmentInfo.target,
										info._segmentSize,
										duration,
										(muxActions - muxStartTime),
										bufferSize);
				stat.mIndex = segmentInfo.index;
				stat.mBitrate = segmentInfo.videoBitRate;
				stat.mDataSize = info._segmentSize;
				stat.mDuration = duration;

				info._mediaFragment = stat;
				info._subtitles = subtitles;
			}

			return info;

		} catch (InterruptedException ie) {
			// Let this bubble up normally
			throw ie;
		} catch (DRMAgentException dae) {
			// Again, simply rethrow
			throw dae;
		} catch (Exception e) {
			DRMUtilities.logErrorWithCause(SmoothStreamingSegmentator.class.getSimpleName(),
											"Error occurred during segment preparation: " + e.getMessage(),
											e);
			throw new DRMAgentException("Error occurred during segment preparation: " + e.getMessage(),
										DRMError.UNEXPECTED_CONTENT_ERROR,
										e);
		}
	}

	/**
	 * Returns a target bandwidth in bytes per second, chosen from the bitrate ladder, or 0 when no
	 * estimate is made.
	 */
	private int computeBandwidth(SegmentInfo segmentInfo, AtomicLong byteCount, long start, List<Future<Chunkinator>> taskList)
			throws InterruptedException, ExecutionException {
		int bufferSize = 0;
		int bandwidth;
		AtomicLong bytesAmount = byteCount;
		long timeAmount = System.currentTimeMillis() - start;
		// A zero elapsed time is treated as 1 ms to avoid dividing by zero
		bandwidth = (int) (bytesAmount.get() / (timeAmount == 0 ? 1 : timeAmount) * 1000);
		checkInterrupted();
		// Audio-only manifests and single-bitrate ladders skip estimation and return 0.
		if (!manifest.hasNoVideoStreams() && bitrates.size() != 1) {
			int topBitRate = bitrates.get(bitrates.size() - 1) / 8;
			int highestAvailableQuality = this.cache.getCurrentBitrate() / 8;
			StringBuilder sb = new StringBuilder();
			sb.append("Top:").append(topBitRate).append(" Last:").append(highestAvailableQuality);
			// Skipped when already at the top bitrate and measured throughput exceeds its need:
			// with top 4000000 and audio 128000, (500000 + 16000) * 1.05 = 541800, so 600000 B/s
			// returns 0.
			if (highestAvailableQuality != topBitRate || bandwidth <= (int) ((topBitRate + audioQualityLevel.mBitRate / 8) * bandwidthReductionFactor)) {

				long avgBandwidthReal = 0;

				long avgBandwidthEff = 0; // effective bandwidth

				// Sums each Chunkinator's averages; every average object is returned to its pool
				// once read.
				for (Future<Chunkinator> task : taskList) {
					Chunkinator chunkinator = task.get();
					// pre computed average of the chunkinator's measurements
					BandwidthSegmentAverage averageBandwidths = BandwidthMonitorStatistics.computeAverage(chunkinator.getStats());

					// addition of averages
					avgBandwidthReal += averageBandwidths.realAverage;
					avgBandwidthEff += averageBandwidths.effectiveAverage;

					// return the BandwidthSegmentAverage object to its pool
					ObjectPool.getBandwidthSegmentAveragePool().release(averageBandwidths);
				}

				// Only the real average feeds the estimator; the effective average is only logged.
				long adjustedBandwidth = bandwidthEstimator.updateAverage(avgBandwidthReal);
				DRMUtilities.logDebug(SmoothStreamingSegmentator.class.getSimpleName(),
										"Target %s statistics: Data(B), Time(ms), Throughput(Bps): macro, adjusted, real, effective: %d, %d, %d, %d , %d, %d",
										segmentInfo.target,
										bytesAmount.get(),
										timeAmount,
										bandwidth,
										adjustedBandwidth,
										avgBandwidthReal,
										avgBandwidthEff);
				int target = Math.abs((int) adjustedBandwidth);

				// Walking down from the top, bufferSize ends as the smallest rung still at or
				// above target. Example with [500000, 1000000, 2000000], audio 128000 and factor
				// 1.05: the rungs are 279300, 148050 and 82425, so a target of 150000 gives
				// 279300.
				ListIterator<Integer> iterator = bitrates.listIterator(bitrates.size());
				while (iterator.hasPrevious()) {
					int bestBw =
						(int) ((iterator.previous() + audioQualityLevel.mBitRate) / 8 * bandwidthReductionFactor);
					if (bestBw < target) {
						break;
					}
					bufferSize = bestBw;
				}

				// A target above the top rung, such as 300000 in that example, is returned as is.
				if (bufferSize <= 0) {
					bufferSize = target;
				}

				StringBuilder result = new StringBuilder();
				result.append("Segment DL rate: ").append(8 * bandwidth / 1000).append(" Kbps");
				result.append(", ").append("target bandwidth: ").append(8 * bufferSize / 1000).append(" Kbps");
				DRMUtilities.logInfo(SmoothStreamingSegmentator.class.getSimpleName(), result.toString());
			}
		}
		return bufferSize;
	}

	/**
	 * Copies each text chunk into a pooled array, extracts TTML entries, converts them with the
	 * chunk timestamp divided by 10000, and marks the chunk seen; the text chunks are always
	 * released.
	 */
	private List<Subtitle> parseSubtitles(SegmentInfo segmentInfo, List<Chunk> textChunks) {
		List<Subtitle> subtitles;
		// parse subtitle
		if (!textChunks.isEmpty()) {
			try {
				final long now = System.currentTimeMillis();
				subtitles = new ArrayList<Subtitle>();
				for (Chunk chunk : textChunks) {

					final int length = chunk.getData()._dataSize;
					ByteBuffer buffer = chunk.getData()._data;
					byte[] bytes = ObjectPool.getByteArrayPool().acquireWith(length);

					try {
						// extract bytes
						if (length <= bytes.length) {
							((Buffer) buffer).rewind();
							buffer.get(bytes, 0, length);
						} else {
							// The pooled array and the chunks are still released by the finally
							// blocks, and downloadSegment wraps this exception.
							throw new IllegalArgumentException("Buffer is too small: " + bytes.length + " < " + length);
						}

						// extract subtitle entries
						List<TtmlExtractor.Chunk2> subtitleEntries = TtmlExtractor.extract(bytes);
						final List<Subtitle> parsedSubtitles =
							SubtitleConverter.convert(segmentInfo.subtitleLanguage, subtitleEntries, chunk.timestamp / 10000);

						// mark this chunk as processed in the subtitle manager
						drmContent.getSubtitleManager().markSeen(segmentInfo.subtitleLanguage, chunk.timestamp);

						subtitles.addAll(parsedSubtitles);
					} finally {
						ObjectPool.getByteArrayPool().release(bytes);
					}
				}

				DRMUtilities.logDebug(SmoothStreamingSegmentator.class.getSimpleName(),
										"Subtitles parsed in %d ms",
										(System.currentTimeMillis() - now));
			} finally {
				// Release memory allocated for chunks
				for (Chunk chunk : textChunks) {
					chunk.release();
				}
			}
		} else {
			subtitles = Collections.emptyList();
		}
		return subtitles;
	}

	/**
	 * Cancels with interruption so that running Chunkinators are interrupted too.
	 */
	private static void cancelFutures(List<Future<Chunkinator>> taskList) {
		for (Future<Chunkinator> task : taskList) {
			if (!task.isCancelled()) {
				task.cancel(true);
			}
		}
	}

	/**
	 * Frees whichever chunk list it is given, not only video chunks.
	 */
	private static void releaseChunks(List<Chunk> videoChunks) {
		for (Chunk videoChunk : videoChunks) {
			videoChunk.release();
		}
	}

	/**
	 * Under the lock, fills the shared mux request and calls the native muxer; a status of 0
	 * returns the filled result. Otherwise it frees the video chunks, reports a mux error only if
	 * none was passed in, and throws only while the feeder is running, or else returns null.
	 */
	private TSSegmentInfo muxChunks(SegmentInfo segmentInfo, List<Chunk> videoChunks, List<Chunk> audioChunks, int bufferSize, DRMError error) {
		byte[] videoData = segmentInfo.videoPrivateData;
		byte[] audioData = segmentInfo.audioPrivateData;

		TSSegmentInfo result = null;
		result = new TSSegmentInfo();

		try {
			// All shared mux state below is touched only while the lock is held.
			lock.lock();

			videoDataChunks.clear();
			audioDataChunks.clear();

			for (Chunk videoChunk : videoChunks) {
				videoDataChunks.add(videoChunk.getData());
			}

			for (Chunk audioChunk : audioChunks) {
				audioDataChunks.add(audioChunk.getData());
			}

			// The request gets fresh arrays copied from the scratch lists, together with each
			// stream's codec private data.
			muxRequest.setMuxSegmentRequest(
					segmentInfo.audioOnly,
					segmentInfo.videoStartTimeStamp,
					segmentInfo.audioStartTimeStamp,
					segmentInfo.index,
					videoDataChunks.toArray(new DataChunk[videoDataChunks.size()]),
					videoData,
					audioDataChunks.toArray(new DataChunk[audioDataChunks.size()]),
					audioData
					);

			result._throughPut = bufferSize;
			result._videoBitRate = segmentInfo.videoBitRate;

			long muxingStartTime = System.currentTimeMillis();
			// The native call fills result, including the segment size, and its status decides
			// success.
			final int status = muxSegment(muxRequest, result);
			long muxingEndTime = System.currentTimeMillis();

			if (status == 0) {
				DRMUtilities.logDebug(SmoothStreamingSegmentator.class.getSimpleName(),
										"[%s] Mux completed in %d millisecond(s) resulting in a %d byte(s) segment",
										Thread.currentThread().getName(),
										muxingEndTime - muxingStartTime,
										result._segmentSize);
				return result;
			} else {
				DRMUtilities.logError(SmoothStreamingSegmentator.class.getSimpleName(),
										"Error while muxing, will free decrypted chunks");
				releaseChunks(videoChunks);
				if (error == null) {
					DRMAgentNativeBridge.nativeErrorCallback(DRMError.SEGMENT_MUX_ERROR, manifestUrl);
				}
				// With no running feeder the failure is not thrown; the lock is released and null
				// comes back instead.
				if ((prefetchWorker != null) && prefetchWorker.isRunning()) {
					throw new DRMAgentException("Error occurred during muxing", (error == null) ? DRMError.SEGMENT_MUX_ERROR : error);
				}
			}
		} finally {
			lock.unlock();
		}
		return null;
	}

	/**
	 * Checks the interrupt status of the thread, and if interrupted, throws {@link InterruptedException}.
	 * <p>
	 * If the thread is not interrupted, this method does nothing.
	 * 
	 * @throws InterruptedException
	 */
	private static void checkInterrupted() throws InterruptedException {
		// isInterrupted leaves the flag set, so later blocking calls still see the interrupt.
		if (Thread.currentThread().isInterrupted()) {
			DRMUtilities.logDebug(SmoothStreamingSegmentator.class.getSimpleName(), "Interrupted, will bail");
			throw new InterruptedException("Interrupted during execution");
		}
	}

	/**
	 * Logs totals, wait outcomes and own downloads from counters that are read without
	 * synchronisation.
	 */
	public final void logStatistics() {
		DRMUtilities.logDebug(SmoothStreamingSegmentator.class.getSimpleName(),
								"Cache Hits/Misses/Bitrate Switches/Waits:      %d/%d/%d/%d",
								cacheHits,
								cacheMisses,
								bitrateSwitches,
								successfulWaits + uselessWaits + errorWaits + interruptedWaits);
		DRMUtilities.logDebug(SmoothStreamingSegmentator.class.getSimpleName(),
								"Successful/Useless/Errors/Interrupted Waits:   %d/%d/%d/%d",
								successfulWaits,
								uselessWaits,
								errorWaits,
								interruptedWaits);
		DRMUtilities.logDebug(SmoothStreamingSegmentator.class.getSimpleName(), "Own Downloads:                                 %d", ownDownloads);
	}


	/**
	 * Native muxer: it reads the request, writes the segment into _result and returns 0 on
	 * success.
	 */
	private static native int muxSegment(MuxSegmentRequest request , TSSegmentInfo _result);

}
