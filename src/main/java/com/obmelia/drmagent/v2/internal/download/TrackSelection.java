/*
 * Holds the chosen video quality, audio tracks and subtitle tracks for one download. The copy
 * constructor copies references, so both objects share the same lists.
 */
package com.obmelia.drmagent.v2.internal.download;

import com.obmelia.drmagent.v2.DRMContent;

import java.util.List;

public class TrackSelection
{
    public DRMContent.VideoQualityLevel quality;
    public List<DRMContent.AudioTrack> audioTracks;
    public List<DRMContent.SubtitleTrack> subtitleTracks;

    public TrackSelection()
    {
    }

    public TrackSelection(TrackSelection other)
    {
        this.quality = other.quality;
        this.audioTracks = other.audioTracks;
        this.subtitleTracks = other.subtitleTracks;
    }
}
