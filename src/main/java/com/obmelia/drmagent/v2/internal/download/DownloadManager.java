/*
 * Keeps a registry of download tasks keyed by random UUIDs and drives their lifecycle.
 * prepareDownload checks the content, builds a format-specific helper and track selection, and
 * wraps them in a DownloadAndPlayHelper configured from NativePlayerProperties. It registers that
 * helper without starting it. resumeDownload starts a registered task, and startDownload prepares
 * and then resumes. pauseDownload, removeDownload and cancelAll stop tasks, and the last two also
 * wait for their threads to exit. downloadAndPlay takes a separate path: it chains a forwarding
 * listener onto the content, opens the content on a worker thread and blocks until that thread
 * hands back success or failure.
 */
package com.obmelia.drmagent.v2.internal.download;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMContentListener;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.download.hls.HlsDownloadHelper;
import com.obmelia.drmagent.v2.internal.download.hls.HlsDownloadInfo;
import com.obmelia.drmagent.v2.internal.download.mp4.Mp4DownloadHelper;
import com.obmelia.drmagent.v2.internal.download.mp4.Mp4DownloadInfo;
import com.obmelia.drmagent.v2.internal.download.smooth.ManifestDownloadInfo;
import com.obmelia.drmagent.v2.internal.download.smooth.SmoothStreamingDownloadHelper;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayerProperties;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingHelper;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingManifest2;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Exchanger;

/**
 * Internal class, do not use.
 */
public final class DownloadManager
{
    /**
     * Created lazily by the first prepareDownload, so it is null until then. Entries leave it
     * through removeDownload, cancelAll, or the completion callback installed by downloadAndPlay.
     */
    private Map<UUID, PendingDownload> activeDownloads;


    /**
     * Builds and registers a task but does not start it, and returns the UUID to pass to
     * resumeDownload, pauseDownload or removeDownload. Null arguments and content that fails
     * validateDownloadContent are rejected before anything is created.
     */
    public final UUID prepareDownload(final DRMContent.DownloadAndPlayRequest downloadAndPlayRequest,
        final DRMContentImpl drmContent, DownloadListener listener)
    {
        DRMUtilities.checkNotNull("downloadAndPlayRequest", downloadAndPlayRequest);
        DRMUtilities.checkNotNull("nativeDownloadNotificationListener", listener);
        DRMUtilities.checkNotNull("drmContent", drmContent);

        validateDownloadContent(drmContent);

        try {
            // The request's quality, audio and subtitle choices are gathered into one
            // TrackSelection, and each format-specific info object is built from it.
            TrackSelection stuff = new TrackSelection();
            stuff.quality = downloadAndPlayRequest.mVideoQualityLevel;
            stuff.audioTracks = downloadAndPlayRequest.mAudioTracks;
            stuff.subtitleTracks = downloadAndPlayRequest.mSubtitleTracks;
            DRMContentFormat format = drmContent.getDRMContentFormat();

            ContentSource helper;
            TrackSelection downloadInfo;
            switch (format) {
                // CFF and PIFF share the MP4 helper and take their info from the content's MP4
                // manifest.
                case CFF:
                case PIFF: {
                    helper = new Mp4DownloadHelper();

                    downloadInfo = new Mp4DownloadInfo(stuff, drmContent.getMP4Manifest());
                    break;
                }
                case SMOOTH_STREAMING: {
                    helper = new SmoothStreamingDownloadHelper();

                    SmoothStreamingManifest2 manifest = drmContent.getSmoothManifest();
                    ManifestDownloadInfo ametuer = new ManifestDownloadInfo(
                        stuff, manifest);

                    // The configured seconds per segment, together with the chosen stream, decides
                    // how many chunks are grouped into one download segment.
                    Integer numSecondsPerSegment = NativePlayerProperties
                        .getProperty(NativePlayerProperties.SmoothStreamingProperties.numSecondsPerSegment);

                    // Audio-only downloads size their chunk groups from the audio stream
                    SmoothStreamingManifest2.StreamIndex streamIndex;
                    // Either condition is enough: content without video streams, or a request
                    // asking for the audio-only quality level.
                    if (manifest.hasNoVideoStreams() || downloadAndPlayRequest.mVideoQualityLevel == DRMContent.AUDIO_ONLY_VIDEO_QUALITY_LEVEL)
                        streamIndex = manifest.getFirstAudioStream();
                    else
                        streamIndex = manifest.getFirstVideoStream();
                    ametuer.chunkGroupSize = SmoothStreamingHelper
                        .calculateChunksPerSegment(streamIndex, numSecondsPerSegment);
                    downloadInfo = ametuer;
                    break;
                }
                case HTTP_LIVE_STREAMING: {
                    helper = new HlsDownloadHelper();
                    // HLS needs no manifest here; its info is built from the content's cache
                    // controller.
                    downloadInfo = new HlsDownloadInfo(stuff, drmContent.getCacheController());
                    break;
                }

                default: {
                    throw new DRMAgentException("Unsupported DRM content format: " + format,
                        DRMError.NOT_SUPPORTED);
                }
            }

            // Thread count and retry limit are read from NativePlayerProperties once for each
            // preparation and handed to the new task.
            Integer numDownloadThreads = NativePlayerProperties.getProperty(
                NativePlayerProperties.GeneralProperties.DownloadAndPlayProperties.numDownloadThreads);

            DownloadAndPlayHelper andPlayHelper = new DownloadAndPlayHelper(drmContent, helper,
                downloadInfo, listener, numDownloadThreads);
            andPlayHelper.setMaxRetries(NativePlayerProperties.getProperty(
                NativePlayerProperties.GeneralProperties.DownloadAndPlayProperties.maxRetries));

            // Each call draws a fresh random UUID, so preparing the same content twice registers
            // two independent tasks.
            UUID uuid = UUID.randomUUID();

            PendingDownload downloadStructure = new PendingDownload();
            downloadStructure.task = andPlayHelper;
            downloadStructure.identifier = uuid;
            downloadStructure.content = drmContent;

            // This is the only place the map is allocated.
            if (activeDownloads == null) {
                activeDownloads = new HashMap<UUID, PendingDownload>();
            }

            activeDownloads.put(uuid, downloadStructure);

            return uuid;
        }

        catch (DRMAgentException dae) {
            // A DRMAgentException passes through unchanged, including the NOT_SUPPORTED one thrown
            // for an unlisted format. Any other exception is wrapped as GENERAL_DRM_ERROR, keeping
            // the original as its cause.
            throw dae;
        }

        catch (Exception e) {
            throw new DRMAgentException(e.getMessage(), DRMError.GENERAL_DRM_ERROR, e);
        }
    }


    /**
     * Starts the registered task for the UUID. A registry that is empty or was never created is
     * reported as an IllegalArgumentException naming the identifier.
     */
    public final void resumeDownload(UUID downloadAndPlayIdentifier)
    {
        if (activeDownloads == null || activeDownloads.isEmpty()) {
            throw new IllegalArgumentException("No prepared downloads found for " +
                                               downloadAndPlayIdentifier);
        }

        activeDownloads.get(downloadAndPlayIdentifier).task.startDownload();
    }

    /**
     * Registers a download task for the content and starts it; returns its UUID.
     */
    public final UUID startDownload(final DRMContent.DownloadAndPlayRequest downloadAndPlayRequest,
        final DRMContentImpl drmContent, DownloadListener listener)
    {
        // Preparing first means any validation error is thrown before anything starts, and the
        // task is already registered when resumeDownload looks it up.
        UUID identifier = prepareDownload(downloadAndPlayRequest, drmContent, listener);
        resumeDownload(identifier);
        return identifier;
    }

    /**
     * Stops the task registered under the given UUID, keeping it registered.
     */
    public final void pauseDownload(final UUID uuid)
    {
        // Unknown UUIDs are ignored. The entry stays in the map, so resumeDownload can find the
        // same task again.
        PendingDownload download = activeDownloads.get(uuid);
        if (download != null) {
            download.task.stop();
        }
    }


    /**
     * Returns true only when the UUID was registered. The entry is taken out of the map first,
     * then the task is stopped and its thread awaited, so this call blocks until the download
     * thread has exited.
     */
    public final boolean removeDownload(final UUID uuid)
    {
        DRMUtilities.checkNotNull("uuid", uuid);

        boolean anyDownloadsRemoved = false;
        if (activeDownloads.containsKey(uuid)) {
            PendingDownload download = activeDownloads.remove(uuid);
            download.task.stop();
            download.task.awaitThreadExit();
            download.task = null;
            download.content = null;
            anyDownloadsRemoved = true;
        }

        return anyDownloadsRemoved;
    }


    /**
     * Returns how many tasks were cancelled, or 0 when none are registered. Unlike removeDownload,
     * each content is also released after its thread exits.
     */
    public final int cancelAll()
    {
        int num = 0;
        if (activeDownloads == null || activeDownloads.isEmpty()) {
            DRMUtilities.logDebug("DownloadManager", "No downloads to cancel");
        }

        else {
            DRMUtilities.logDebug("DownloadManager", "Cancelling all pending downloads");

            // Iteration runs over a copy and the live map is emptied first, so the registry is
            // already empty while tasks are stopped and awaited one after another. For example,
            // three tasks give three sequential stop-and-wait rounds and a result of 3.
            Map<UUID, PendingDownload> map = new HashMap<UUID, PendingDownload>(activeDownloads);

            activeDownloads.clear();

            for (PendingDownload download : map.values()) {
                download.task.stop();
                download.task.awaitThreadExit();
                // Release comes only after awaitThreadExit, so content is never released while its
                // download thread is still running.
                download.content.release();
                download.task = null;
                download.content = null;
                num++;
            }

            map.clear();
        }

        return num;
    }


    /**
     * Returns the content of each registered task in HashMap order, which is unspecified. Before
     * any registration it returns an immutable empty list; otherwise it returns a new mutable
     * list.
     */
    public final List<DRMContent> getDownloads()
    {
        List<DRMContent> downloads;
        if (activeDownloads == null) {
            downloads = Collections.emptyList();
        }

        else {
            downloads = new ArrayList<DRMContent>();
            for (PendingDownload download : activeDownloads.values()) {
                downloads.add(download.content);
            }
        }

        return downloads;
    }


    /**
     * Validates the content, installs a forwarding listener, then opens the content through
     * prepare on a new thread and waits for the result. The value returned is the content's own
     * download-and-play identifier, and no PendingDownload is registered by this method.
     */
    public final UUID downloadAndPlay(final DRMContent content)
    {
        validateDownloadContent(content);

        // The listener already set on the content is captured so that every callback can be
        // forwarded to it. If there was none, each callback does nothing beyond its logging.
        final DRMContentListener previous = content.getDRMContentListener();
        final DRMContent content1 = content;
        content1.setDRMContentListener(new DRMContentListener()
        {
            @Override
            public final void bitrateSwitch(int from, int to)
            {
                if (previous != null)
                    previous.bitrateSwitch(from, to);
            }

            @Override
            public final void subtitleAvailable(Subtitle subtitle)
            {
                if (previous != null)
                    previous.subtitleAvailable(subtitle);
            }

            @Override
            public final void error(DRMError drmError)
            {
                DRMUtilities
                    .logDebug("DownloadManager", "Error signaled, will propagate: " + previous + " : " + drmError);
                if (previous != null)
                    previous.error(drmError);
            }

            @Override
            public final void started(int segmentBitrate, int numSegments, int mediaBitrate)
            {
                DRMUtilities
                    .logDebug("DownloadManager", "Download start signaled, will propagate: " + previous);
                if (previous != null)
                    previous.started(segmentBitrate, numSegments, mediaBitrate);
            }

            @Override
            public final void segmentDownloaded(int downloadedNow, int downloadedAlready,
                int downloadRemaining, int totalDownload)
            {
                DRMUtilities
                    .logDebug("DownloadManager",
                        "Segment downloaded signaled, will propagate: " + previous);
                if (previous != null)
                    previous.segmentDownloaded(downloadedNow, downloadedAlready,
                        downloadRemaining, totalDownload);
            }

            @Override
            public final void complete(int mediaBitrate, int numSegments)
            {
                DRMUtilities
                    .logDebug("DownloadManager", "Download complete signaled, will propagate: " +
                                                 previous);
                if (previous != null)
                    previous.complete(mediaBitrate, numSegments);

                // Completion is the only callback with an effect of its own: after forwarding, it
                // drops the registry entry stored under the content's download-and-play
                // identifier.
                activeDownloads.remove(content1.getDownloadAndPlayIdentifier());
            }

            @Override
            public final void stopped(int downloaded, int missing, int total)
            {
                DRMUtilities
                    .logDebug("DownloadManager", "Download stopped signaled, will propagate: " +
                                                 previous);
                if (previous != null)
                    previous.stopped(downloaded, missing, total);
            }

        });

        // The content is opened on a separate thread; the outcome is handed back through the exchanger
        final Exchanger<Exception> exchanger = new Exchanger<Exception>();
        new Thread(new Runnable()
        {
            @Override
            public final void run()
            {
                DRMUtilities.logDebug("DownloadManager",
                    "Initiating download of content: " + content.getOriginalContentURI());

                // Null stands for success; a failure is kept so it can be rethrown on the caller's
                // thread rather than ending with the worker.
                Exception exceptionToThrow = null;
                try {
                    ((DRMContentImpl) content1).prepare();
                    DRMUtilities.logDebug("DownloadManager",
                        "Download of content initiated: " + content.getOriginalContentURI());
                } catch (Exception e) {
                    exceptionToThrow = e;

                    DRMUtilities.logErrorWithCause("DownloadManager",
                        "Error occurred while initiating opening of content for download: " +
                        e.getMessage(), e);
                    // On failure the content is released on the worker thread before the outcome
                    // is handed over.
                    content1.release();
                }

                try {
                    // Reached after both success and failure of prepare, so the caller's matching
                    // exchange receives either null or the failure.
                    exchanger.exchange(exceptionToThrow);
                }
                catch (InterruptedException e) {
                    DRMUtilities.logError("DownloadManager", "Error while exchanging");
                }
            }
        }).start();

        try {
            // Blocks until the worker exchanges. A DRMAgentException is rethrown as it is, and any
            // other failure is wrapped as UNEXPECTED_CONTENT_ERROR. An interrupted wait is only
            // logged, and the identifier is still returned.
            Exception value = exchanger.exchange(null);
            if (value != null) {
                if (value instanceof DRMAgentException)
                    throw (DRMAgentException) value;

                throw new DRMAgentException(value.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR,
                    value);
            }
        }
        catch (InterruptedException e) {
            DRMUtilities.logError("DownloadManager", "Error while waiting to exchange");
        }

        return content1.getDownloadAndPlayIdentifier();
    }


    /**
     * Rejects null content, content not flagged for download-and-play (INVALID_STATE), and any
     * format other than HLS, Smooth Streaming, CFF or PIFF (NOT_SUPPORTED). prepareDownload and
     * downloadAndPlay call it before doing any work.
     */
    private static void validateDownloadContent(DRMContent content)
    {
        DRMUtilities.checkNotNull("drmContent", content);

        if (!content.isDownloadAndPlay()) {
            throw new DRMAgentException(
                "Only 'download & play' enabled content may be registered to complete download",
                DRMError.INVALID_STATE);
        }

        switch (content.getDRMContentFormat()) {
            case HTTP_LIVE_STREAMING:
            case SMOOTH_STREAMING:
            case CFF:
            case PIFF: {
                break;
            }
            default: {
                throw new DRMAgentException(
                    "'Download & Play' is only supported for PIFF, CFF, HTTP_LIVE_STREAMING and " +
                    "SMOOTH_STREAMING content formats", DRMError.NOT_SUPPORTED);
            }
        }
    }


    /**
     * One registry entry per prepared task. identifier repeats the map key, and removeDownload and
     * cancelAll null out task and content once the task has stopped.
     */
    @SuppressWarnings("NullableProblems")
    private static final class PendingDownload
    {
        UUID identifier;
        DRMContent content;
        DownloadAndPlayHelper task;
    }
}
