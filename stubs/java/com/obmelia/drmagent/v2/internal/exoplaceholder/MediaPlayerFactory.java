// TEMPORARY placeholder for src/main/java/com/obmelia/drmagent/v2/internal/exoplayer/MediaPlayerFactory.java,
// which stays excluded until the ExoPlayer stand-in is in (branch exo). It sits outside the
// package folder so the pom exclude of internal/exoplayer/** does not drop it. Delete this file
// (and its folder) when that branch brings internal/exoplayer into the build.
package com.obmelia.drmagent.v2.internal.exoplayer;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;

public final class MediaPlayerFactory {

    public static MediaPlayer createPlayer(DRMContentImpl content) throws DRMAgentException {
        throw new DRMAgentException("ExoPlayer backend not in this build", DRMError.NOT_SUPPORTED);
    }
}
