/*
 * Runs segment-part downloads on a fixed-size thread pool and lets one caller wait for, or cancel,
 * the whole batch. submitFragment queues a task that calls the given FragmentCaller for one part
 * and records its Future. awaitAll polls those Futures until every one is done, then rethrows the
 * first failure. awaitAll and cancelAll both empty the recorded list, so each batch starts fresh.
 * The list is a plain ArrayList, so submitting, awaiting and cancelling are meant to come from the
 * same thread.
 */
package com.obmelia.drmagent.v2.internal.download;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo;
import com.obmelia.drmagent.v2.qos.QOSInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Wrapper for the download process.
 */
public final class ConcurrentDownloader {
    public final String tag = "ConcurrentDownloader";

    /**
     * Futures submitted since the last awaitAll or cancelAll; both methods empty it.
     */
    private List<Future> futures = new ArrayList<Future>();

    ExecutorService executor;
    public ConcurrentDownloader(int concDownload) {
        // The pool size caps how many parts download at once; Executors.newFixedThreadPool rejects
        // a size of zero or less with IllegalArgumentException.
        executor = Executors.newFixedThreadPool(concDownload);
    }

    public final void submitFragment(final DownloadAndPlayHelper.FragmentCaller caller, final DRMContentImpl content, final CachedMediaInfo.Part part, final QOSInfo.MediaFragment fragment) {
        // The task only calls cacheFragment, so its exceptions surface later as ExecutionException
        // from Future.get in awaitAll.
        Future f = executor.submit(new Callable<Object>() {
            @Override
            public final Object call() throws Exception {
                caller.cacheFragment(part, fragment);
                return null;
            }
        });
        futures.add(f);
    }

    public final void awaitAll() throws DRMAgentException, InterruptedException {
        while (true) {
            boolean done = true;

            for (Future future : futures) {
                // One unfinished Future is enough to keep waiting, so the scan stops at the first
                // one found.
                if (future.isDone() == false) {
                    done = false;
                    break;
                }
            }

            if (done) {
                break;
            } else {
                try {
                    // Waits by polling every 100 ms rather than blocking on a single Future, so an
                    // interrupt is noticed between checks.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    for (Future future : futures) {
                        // On interrupt every task is cancelled with interruption and the list
                        // emptied before the InterruptedException is rethrown.
                        future.cancel(true);
                    }

                    futures.clear();
                    throw e;
                }
            }
        }

        try {
            for (Future future : futures) {
                try {
                    // Every Future is done at this point, so get returns at once with a result or
                    // a failure.
                    future.get();
                } catch (InterruptedException e) {
                    //do nothing...
                } catch (ExecutionException e) {
                    if (e.getCause() instanceof  DRMAgentException) {
                        // A DRMAgentException from the task is rethrown unchanged; any other cause
                        // is wrapped with CACHE_CONTENT_RETRIEVAL_ERROR. Either way the remaining
                        // Futures are not checked.
                        throw (DRMAgentException)e.getCause();
                    }
                    throw new DRMAgentException("Error while downloading content: " + e.getMessage(), DRMError.CACHE_CONTENT_RETRIEVAL_ERROR, e);
                }
            }

        } finally {
            futures.clear();
        }
    }

    public final void cancelAll() {
        for (Future future : futures) {
            // Cancelling with interruption stops running tasks; finished tasks are unaffected.
            future.cancel(true);
        }

        futures.clear();
    }
}
