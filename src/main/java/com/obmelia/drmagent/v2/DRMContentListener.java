/*
 * Callbacks about a content item's playback: bit rate switches, start, stop and completion,
 * downloaded segments, errors and newly available subtitles.
 */
package com.obmelia.drmagent.v2;

import com.obmelia.drmagent.v2.subtitles.Subtitle;

public interface DRMContentListener {
    void bitrateSwitch(int oldBitRate, int newBitRate);

    void complete(int bitRate, int position);

    void error(DRMError drmError);

    void segmentDownloaded(int segment, int segmentCount, int bitRate, int size);

    void started(int bitRate, int width, int height);

    void stopped(int bitRate, int width, int height);

    void subtitleAvailable(Subtitle subtitle);
}
