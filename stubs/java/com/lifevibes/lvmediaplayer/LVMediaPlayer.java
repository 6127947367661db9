// Stand-in for the LifeVibes player (com.lifevibes.lvmediaplayer.LVMediaPlayer), which no registry
// serves: the platform MediaPlayer plus audio-track selection by name. Only the members the code calls.
package com.lifevibes.lvmediaplayer;

import android.content.Context;
import android.media.MediaPlayer;

public class LVMediaPlayer extends MediaPlayer {

    public LVMediaPlayer(Context context) {
        super();
    }

    /** Selects the audio track whose language is the given name; other names change nothing. */
    public void setAudioTrack(String name) {
        TrackInfo[] tracks = getTrackInfo();
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO && name.equals(tracks[i].getLanguage())) {
                selectTrack(i);
                return;
            }
        }
    }
}
