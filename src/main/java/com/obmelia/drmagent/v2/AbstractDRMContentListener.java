/*
 * No-op adapter for DRMContentListener: every listener method has an empty body, so a subclass
 * overrides only the playback, download, bitrate or subtitle events it cares about.
 */
package com.obmelia.drmagent.v2;

import com.obmelia.drmagent.v2.subtitles.Subtitle;

public abstract class AbstractDRMContentListener implements DRMContentListener {
    @Override
    public void complete(int nextPlayNodeId, int playlistArrayIndex) {

    }

    @Override
    public void error(DRMError error) {

    }

    @SuppressWarnings("unused")
    public void error() {

    }

    @Override
    public void segmentDownloaded(int downloadSpeedKBps, int segmentLevel, int segmentSeq, int segmentDuration) {

    }

    @Override
    public void started(int playNodeId, int playlistArrayIndex, int durationMilliseconds) {

    }

    @Override
    public void stopped(int playNodeId, int playlistArrayIndex, int positionMilliseconds) {

    }

    @Override
    public void bitrateSwitch(int fromBitrate, int toBitrate) {

    }

    @Override
    public void subtitleAvailable(Subtitle subtitle) {

    }
}
