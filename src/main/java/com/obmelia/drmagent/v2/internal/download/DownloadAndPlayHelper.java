/*
 * Fills the cache with a title's segments on one background thread while reporting progress to a
 * DownloadListener. The constructor takes the manifest from the cache or fetches it, and gets a
 * FragmentCaller from the content source. startDownload walks the video segments in order. It
 * pairs each one with the next audio and subtitle segment, sends all their parts to the
 * ConcurrentDownloader pool and waits for them. It then marks the segments cached and stores the
 * manifest. stop flags the loop and interrupts it, and awaitThreadExit waits for the thread to end
 * and shuts the pool down, after which the helper cannot start again.
 */
package com.obmelia.drmagent.v2.internal.download;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo;
import com.obmelia.drmagent.v2.qos.QOSInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads content segments into the cache on a background thread.
 *
 */
public final class DownloadAndPlayHelper {

    private static String logTag = "DownloadAndPlayHelper";

    /**
     * Read at the top of every loop pass; stop clears it and startDownload sets it again before
     * creating a thread.
     */
    private volatile boolean running = true;

    // number of consecutive failures after which caching is aborted
    private int maxRetries = 5;

    private DRMContentImpl content;
    private ContentSource cacheSource;

    private DownloadListener callback;

    /**
     * Shared with the download thread, which flips segment cached flags on it and stores it back
     * to the cache after each finished segment.
     */
    private CachedMediaInfo manifest;

    /**
     * Set once per start; getAndSet keeps onComplete from firing more than once for the same
     * completion.
     */
    public AtomicBoolean completed = new AtomicBoolean(false);

    /**
     * Called on pool threads, once per part; an exception from it fails that part's Future and so
     * the whole segment.
     */
    public interface FragmentCaller {
        void cacheFragment(CachedMediaInfo.Part part, QOSInfo.MediaFragment fragment) throws InterruptedException, IOException;
    }

    private FragmentCaller fragmentCaller;
    ConcurrentDownloader downloader;

    /**
     * createFragmentCaller and fetchContent must be overridden by the source. An IOException from
     * fetchContent propagates out of the constructor before the pool is created.
     */
    public DownloadAndPlayHelper(DRMContentImpl content, ContentSource cacheSource, TrackSelection trackSelection, DownloadListener callback, int concurrentDownloads) throws IOException {
        this.content = content;
        this.cacheSource = cacheSource;

        this.fragmentCaller = cacheSource.createFragmentCaller(trackSelection);

        // check if we already have the manifest in Cache
        CachedMediaInfo cachedContent = cacheSource.getCachedContent(trackSelection);
        if (cachedContent == null) {
            cachedContent = cacheSource.fetchContent(trackSelection);
        }
        this.manifest = cachedContent;

        this.callback = callback;

        downloader = new ConcurrentDownloader(concurrentDownloads);
    }

    /**
     * Compared with the count of consecutive failures: with 5, failures one to four are retried
     * and the fifth aborts with onError; with 1 the first failure aborts.
     */
    public final void setMaxRetries(int nb) {
        maxRetries = nb;
    }

    /**
     * Non-null while a download thread exists. The thread clears it itself when it ends, and both
     * startDownload and awaitThreadExit rely on that.
     */
    private Thread downloadThread;

    /**
     * Resets the completion guard on every call. While a thread is still running, nothing else
     * happens, so a second call never starts a second thread.
     */
    public final void startDownload() {
        completed.set(false);

        // start the download
        if (downloadThread == null) {
            DRMUtilities.logDebug(logTag, "Active download initializing for: " + manifest.rootUrl);

            if (!manifest.isComplete()) {
                DRMUtilities.logDebug(logTag, "Not all segments available, activating download process thread");

                // a stop() before this start must not end the new thread
                running = true;
                downloadThread = new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        // Progress starts from what the manifest already holds as cached, so
                        // counts carry on from an earlier session rather than from zero.
                        float completedDuration = manifest.getCachedDuration();
                        int completedSegmentIdx = manifest.getCachedSegmentCount();
                        callback.onStarted(completedSegmentIdx, manifest.getSegmentCount(), (int) completedDuration);

                        // create iterators for the video, audio and subtitle tracks
                        final Iterator<CachedMediaInfo.Segment> videoTrackIterator = manifest.getVideoTrack().getSegments().iterator();
                        // Only side tracks with at least one segment get an iterator, so an empty
                        // track never takes part in the pairing.
                        List<Iterator<CachedMediaInfo.Segment>> audioIterators = new ArrayList<>();
                        if (!manifest.getAudioTracks().isEmpty()) {
                            for (CachedMediaInfo.AudioTrack2 audioTrack : manifest.getAudioTracks().values()) {
                                Iterator<CachedMediaInfo.Segment> audioIterator = audioTrack.getSegments().iterator();
                                if (audioIterator.hasNext()) {
                                    audioIterators.add(audioIterator);
                                }
                            }
                        }

                        List<Iterator<CachedMediaInfo.Segment>> subtitleIterator = new ArrayList<>();
                        if (!manifest.getSubtitleTracks().isEmpty()) {
                            for (CachedMediaInfo.CachedSubtitleTrack subtitleTrack : manifest.getSubtitleTracks().values()) {
                                Iterator<CachedMediaInfo.Segment> subtitleSegments = subtitleTrack.getSegments().iterator();
                                if (subtitleSegments.hasNext()) {
                                    subtitleIterator.add(subtitleSegments);
                                }
                            }
                        }

                        // Reset to zero only after a pass that neither failed, completed the
                        // manifest nor saw a stop request, so failures count as consecutive across
                        // retries.
                        int consecutiveExceptionCount = 0;
                        // When true, the next pass reuses currentSegment and sideSegments instead
                        // of advancing any iterator.
                        boolean shouldRetryInLoop = false;
                        CachedMediaInfo.Segment currentSegment = null;
                        // audio and subtitle segments paired with currentSegment, taken once per video segment
                        List<CachedMediaInfo.Segment> sideSegments = null;

                        // The loop ends on interrupt, on stop, when the manifest reports itself
                        // complete, when video segments run out, or when retries are used up.
                        while (!Thread.currentThread().isInterrupted()) {
                            if (!running) {
                                break;
                            }

                            if (manifest.isComplete()) {
                                break;
                            }

                            if (!videoTrackIterator.hasNext()) {
                                break;
                            }

                            try {
                                if (shouldRetryInLoop == false) {
                                    currentSegment = videoTrackIterator.next();
                                    sideSegments = null;
                                }

                                shouldRetryInLoop = false;

                                // Take the audio and subtitle segments for this video segment once,
                                // so a retry or a skip keeps the side tracks in sync. Already cached
                                // video still advances one segment on every audio and subtitle
                                // iterator; without this the side tracks would fall behind and pair
                                // with the wrong video index. A side track shorter than the video is
                                // dropped once exhausted; the video alone decides when the loop ends.
                                if (sideSegments == null) {
                                    sideSegments = new ArrayList<>();
                                    for (Iterator<Iterator<CachedMediaInfo.Segment>> it = audioIterators.iterator(); it.hasNext(); ) {
                                        Iterator<CachedMediaInfo.Segment> audio = it.next();
                                        if (audio.hasNext()) {
                                            sideSegments.add(audio.next());
                                        } else {
                                            it.remove();
                                        }
                                    }
                                    for (Iterator<Iterator<CachedMediaInfo.Segment>> it = subtitleIterator.iterator(); it.hasNext(); ) {
                                        Iterator<CachedMediaInfo.Segment> subt = it.next();
                                        if (subt.hasNext()) {
                                            sideSegments.add(subt.next());
                                        } else {
                                            it.remove();
                                        }
                                    }
                                }

                                // Skipped only after its side segments were taken, which keeps the
                                // pairing aligned. The counter is not reset on this path.
                                if (currentSegment.cached) {
                                    continue;
                                }

                                // When CacheManager.startDownload returns false, this pass
                                // downloads nothing and the segment stays uncached. The next pass
                                // moves on to the following video segment.
                                if (CacheManager.startDownload(currentSegment.name)) {
                                    try {
                                        long downloadTimeStart = System.currentTimeMillis();

                                        QOSInfo.MediaFragment fragmentReport = new QOSInfo.MediaFragment();
                                        // The cast holds because currentSegment always comes from
                                        // the video track iterator; each side part shares this
                                        // report object and its bitrate.
                                        fragmentReport.mBitrate = ((CachedMediaInfo.VideoTrack) currentSegment.track).getQualityLevel().mBitRate;
                                        // always considered cache in that scope
                                        fragmentReport.mForCache = true;
                                        fragmentReport.mIndex = currentSegment.index;

                                        // cache the media parts (video then audios then subtitles)
                                        cacheFragments(currentSegment, fragmentReport);
                                        // cacheFragments marks the segment cached as soon as its
                                        // parts are submitted. Resetting it keeps it uncached
                                        // until awaitAll succeeds, so a failed part leaves it to
                                        // be downloaded again on retry.
                                        currentSegment.cached = false;
                                        checkInterrupted();

                                        // Fire caching for audios then subtitles
                                        for (CachedMediaInfo.Segment subSegment : sideSegments) {
                                            cacheFragments(subSegment, fragmentReport);
                                            subSegment.cached = false;
                                            checkInterrupted();
                                        }
                                        checkInterrupted();
                                        // Blocks until the video and side parts finish. A failed
                                        // part throws DRMAgentException into the retry handling
                                        // below, which skips the marking and the store.
                                        downloader.awaitAll();
                                        // report the QOS
                                        fragmentReport.mDuration = System.currentTimeMillis() - downloadTimeStart;
                                        // The duration is wall-clock milliseconds across all parts
                                        // of the segment, measured from before the first
                                        // submission.
                                        content.reportMediaFragment(fragmentReport);

                                        // Only here, after every part succeeded, are the video
                                        // segment and its side segments marked cached for the
                                        // stored manifest.
                                        currentSegment.cached = true;
                                        for (CachedMediaInfo.Segment subSegment : sideSegments) {
                                            subSegment.cached = true;
                                        }

                                        // update the manifest
                                        CacheManager.store(manifest);

                                        // One step per segment downloaded in this session: for
                                        // example, starting with 3 of 10 cached, the first
                                        // download reports 4 of 10.
                                        completedSegmentIdx++;
                                        completedDuration += currentSegment.duration;

                                        callback.onSegmentDownloaded(currentSegment.index, completedSegmentIdx, manifest.getSegmentCount(), (int) completedDuration);
                                    } finally {
                                        // Runs on success and on failure alike. It releases the
                                        // CacheManager download mark and cancels leftover tasks,
                                        // so a retry submits to an empty batch.
                                        CacheManager.finishDownload(currentSegment.name);
                                        downloader.cancelAll();
                                    }
                                }

                                if (manifest.isComplete()) {
                                    DRMUtilities.logDebug(logTag, "All entries cached for %s - exiting loop", manifest.rootUrl);
                                    // getAndSet lets only one onComplete fire per start, even if
                                    // completion is seen here and again elsewhere.
                                    if (!completed.getAndSet(true)) {
                                        if (callback != null) {
                                            callback.onComplete(manifest.getSegmentCount(), (int) completedDuration);
                                        }
                                    }
                                    // Skips the counter reset; the loop head then sees the
                                    // complete manifest and exits.
                                    continue;
                                }
                                if (!running) {
                                    DRMUtilities.logDebug(logTag, "Shutdown requested, exiting loop");
                                    // Skips the counter reset; the loop head then sees running is
                                    // false and exits.
                                    continue;
                                }

                                consecutiveExceptionCount = 0;
                            } catch (InterruptedException e) {
                                // Not counted as a failure and no retry is set; the loop head's
                                // checks of the interrupt flag and running decide whether to go
                                // on.
                                DRMUtilities.logDebug2(logTag, "Interrupted while waiting: " + e.getMessage());

                            } catch (DRMAgentException e) {
                                DRMUtilities.logErrorWithCause(logTag, "DRM Exception occurred while caching: " + e.getDRMError(), e);

                                // Each DRMAgentException counts toward maxRetries, and a retry
                                // repeats the same video and side segments.
                                consecutiveExceptionCount++;
                                if (consecutiveExceptionCount < maxRetries) {
                                    DRMUtilities.logWarning(logTag, "Max retries not reached (" + consecutiveExceptionCount + "/" + maxRetries +  "), will re-attempt cache retrieval");
                                    shouldRetryInLoop = true;

                                } else {
                                    DRMUtilities.logError(logTag, "Max retries reached, will abort cache retrieval");

                                    // A DRMAgentException without its own error code is reported
                                    // as CACHE_CONTENT_RETRIEVAL_ERROR.
                                    callback.onError(e.getDRMError() == null ? DRMError.CACHE_CONTENT_RETRIEVAL_ERROR : e.getDRMError());
                                    break;
                                }

                            } catch (Exception e) {
                                DRMUtilities.logErrorWithCause(logTag, "Error occurred while caching: " + e.getMessage(), e);

                                // Any other exception counts the same way but is always reported
                                // as CACHE_CONTENT_RETRIEVAL_ERROR.
                                consecutiveExceptionCount++;
                                if (consecutiveExceptionCount < maxRetries) {
                                    DRMUtilities.logWarning(logTag, "Max retries not reached (" + consecutiveExceptionCount + "/" + maxRetries +  "), will re-attempt cache retrieval");
                                    shouldRetryInLoop = true;

                                } else {
                                    DRMUtilities.logError(logTag, "Max retries reached, will abort cache retrieval");

                                    callback.onError(DRMError.CACHE_CONTENT_RETRIEVAL_ERROR);
                                    break;
                                }
                            }
                        }

                        if (callback != null) {
                            // Fires on every exit of the thread, so onComplete or onError is
                            // followed by onStopped.
                            callback.onStopped(completedSegmentIdx, manifest.getSegmentCount(), (int) completedDuration);
                        }
                        // Clearing this lets awaitThreadExit return and allows a later
                        // startDownload to create a new thread.
                        downloadThread = null;
                        DRMUtilities.logDebug(logTag, "Download thread completed");
                    }
                });
                // The thread is created only when the manifest is incomplete; otherwise completion
                // is reported at once on the calling thread.
                downloadThread.start();
            } else {
                DRMUtilities.logInfo(logTag, "Content is completely cached, no download started.");
                // The same guard as in the thread keeps a repeated start on fully cached content
                // from firing onComplete twice.
                if (!completed.getAndSet(true)) {
                    if (callback != null) {
                        callback.onComplete(manifest.getSegmentCount(), (int) manifest.getCachedDuration());
                    }
                }
            }

        }
    }

    /**
     * Submits every part and returns without waiting. It marks the segment cached straight away,
     * and the caller resets that until awaitAll succeeds.
     */
    private void cacheFragments(final CachedMediaInfo.Segment segment, QOSInfo.MediaFragment fragment) throws InterruptedException, IOException {
        for (CachedMediaInfo.Part partData : segment.parts) {
            downloader.submitFragment(fragmentCaller, content, partData, fragment);
            // Checked after each submission so an interrupt stops further parts from being queued;
            // parts already queued are cancelled by the caller's finally block.
            checkInterrupted();
        }

        segment.cached = true;
    }

    private static void checkInterrupted() throws InterruptedException {
        // propagate the interruption
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Interrupt detected, will throw exception as expected");
        }
    }

    /**
     * Stop the download thread.
     *
     * <p>
     * Note that this method does not just signal the download thread to stop, but also interrupts it immediately.
     * </p>
     */
    public final void stop() {
        // try to stop the download process
        DRMAgentNativeBridge.disableHTTPCachingForThread();

        // signal to exit
        running = false;

        // Read once into a local because the download thread may clear the field at any moment.
        final Thread t = downloadThread;
        if (t != null) {
            // make sure thread exits
            DRMUtilities.logDebug(logTag, "Stopping download thread ...");
            // The interrupt wakes ConcurrentDownloader.awaitAll from its sleep, which cancels the
            // running parts and rethrows, and that ends the current segment early.
            t.interrupt();
        }
    }

    /**
     * Method will block until the active download task is halted
     */
    public final void awaitThreadExit() {
        // Waits by polling until the download thread clears its own reference, then shuts the pool
        // down, also when the thread had already ended. Interrupts while waiting are swallowed, so
        // this does not return early. The helper cannot download again after this.
        if (downloader != null) {
            // Polls every 150 ms. Without a prior stop, it waits until the thread finishes the
            // content or runs out of retries.
            while (downloadThread != null) {
                DRMUtilities.logDebug(logTag, "Waiting for download thread to die ...");

                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                }
            }

            downloadThread = null;
            // shutdown accepts no new tasks, and clearing downloader, content and manifest means
            // this helper cannot start downloading again.
            downloader.executor.shutdown();
            downloader = null;
            content = null;
            manifest = null;
        }
    }
}
