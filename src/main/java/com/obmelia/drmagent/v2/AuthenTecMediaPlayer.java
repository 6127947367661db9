/*
 * Abstract player base that adds no behaviour of its own: its constructor only forwards the
 * content and backend to AbstractMediaPlayer.
 */
package com.obmelia.drmagent.v2;

import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DrmBackend;
import com.obmelia.drmagent.v2.internal.mediaplayer.AbstractMediaPlayer;

public abstract class AuthenTecMediaPlayer extends AbstractMediaPlayer
{
    public AuthenTecMediaPlayer(DRMContentImpl drmContent, DrmBackend drmAgentBackend)
    {
        super(drmContent, drmAgentBackend);
    }
}
