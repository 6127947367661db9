/*
 * Callback contract through which a download reports its start, each finished segment, completion,
 * a stop and errors, with counts supplied by the caller.
 */
package com.obmelia.drmagent.v2.internal.download;

import com.obmelia.drmagent.v2.DRMError;

public interface DownloadListener
{
    void onStarted(int targetBitrate, int count, int unknownYet);

    void onComplete(int segmentCount, int duration);

    void onSegmentDownloaded(int now, int alreadyDownloaded, int pendingDownloads, int totalOutstandingDownloads);

    void onError(DRMError error);

    void onStopped(int downloaded, int downloadsRemaining, int retries);
}
