/*
 * Base for MediaPlayer implementations. It holds the content to play, the backend type, and a
 * track list that prepareTrackInfos loads on first use through MediaPlayerHelper.
 */
package com.obmelia.drmagent.v2.internal.mediaplayer;

import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.DrmBackend;
import com.obmelia.drmagent.v2.internal.nativeplayer.MediaPlayerHelper;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;

import java.util.List;

public abstract class AbstractMediaPlayer implements MediaPlayer
{
    protected DrmBackend _playerType;

    /** The DRM content */
    protected DRMContentImpl _drmContentImpl;

    /** The track information */
    protected List<TrackInfo> _trackInfos;

    /**
     * Constructor
     *
     * @param drmContentImpl The DRM content to play
     * @param playerType The player type
     */
    public AbstractMediaPlayer(DRMContentImpl drmContentImpl, DrmBackend playerType)
    {
        _playerType = playerType;
        // Throws through checkNotNull on null content, after _playerType has already been
        // assigned.
        DRMUtilities.checkNotNull("drmContent", drmContentImpl);
        _drmContentImpl = drmContentImpl;
    }

    protected void prepareTrackInfos()
    {
        // The list is fetched once and then reused; if the helper returns null, the next call
        // fetches again.
        if (_trackInfos == null)
        {
            _trackInfos = MediaPlayerHelper.getTrackInfos(_drmContentImpl);
        }
    }

}
