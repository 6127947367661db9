/*
 * Adapts an LVMediaPlayer to the agent's MediaPlayer interface. createPlayer builds the
 * LVMediaPlayer and wraps it in a WrappedMediaPlayer tagged with the NXP_LIFEVIBES backend. Each
 * setOn...Listener2 method takes such a wrapper and pulls the underlying player back out through
 * retrieveMediaPlayer. It then casts that player to LVMediaPlayer and registers an adapter that
 * forwards each callback to the caller's listener, with the given delegator in place of the
 * platform player. A null listener clears the registration instead of installing an adapter, and
 * the error adapter also stops playback on the content before forwarding.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer;

import android.content.Context;
import android.media.TimedText;

import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DrmBackend;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;
import com.lifevibes.lvmediaplayer.LVMediaPlayer;

/**
 * Helper class to deal with the differences between the default Android MediaPlayer and the
 * LVMediaPlayer.
 */
public final class LvMediaPlayerHelper {

    /***********************************************************************************************
     * Constants
     ***********************************************************************************************/
    
    public static String logTag = "LVMediaPlayerHelper"; 
    
    /***********************************************************************************************
     * Static Methods
     ***********************************************************************************************/

    public static MediaPlayer createPlayer(Context context, DRMContentImpl drmContent) {
        // LVMediaPlayer is a subclass of android.media.MediaPlayer, because WrappedMediaPlayer's
        // constructor takes it as one and forwards platform calls to it.
        LVMediaPlayer mediaPlayer = new LVMediaPlayer(context);
        return new WrappedMediaPlayer(drmContent, DrmBackend.NXP_LIFEVIBES, mediaPlayer);
    }


    public static void setOnInfoListener2(MediaPlayer wrapper, final MediaPlayer delegator,
            final MediaPlayer.OnInfoListener listener) {

        // The cast throws ClassCastException unless the wrapper's underlying player is an
        // LVMediaPlayer, such as one made by createPlayer above.
        LVMediaPlayer mediaPlayer = (LVMediaPlayer) wrapper.retrieveMediaPlayer();

        // A null listener unregisters; otherwise the new adapter replaces whatever info listener
        // the LVMediaPlayer held before.
        mediaPlayer.setOnInfoListener(listener == null ? null : new LVMediaPlayer.OnInfoListener() {
            public final boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
                // The mp argument is dropped so the listener receives delegator, not the internal
                // LVMediaPlayer; what and extra pass through unchanged.
                return listener.onInfo(delegator, what, extra);
            }
        });
    }

    public static void setOnBufferingUpdateListener2(MediaPlayer wrapper, final MediaPlayer delegator,
                                                     final MediaPlayer.OnBufferingUpdateListener listener) {
        LVMediaPlayer mediaPlayer = (LVMediaPlayer) wrapper.retrieveMediaPlayer();

        // Same pattern as the info listener: null clears, otherwise callbacks are re-targeted at
        // delegator.
        mediaPlayer.setOnBufferingUpdateListener(listener == null ? null : new LVMediaPlayer.OnBufferingUpdateListener() {
            public final void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
                // percent is forwarded exactly as LVMediaPlayer reports it.
                listener.onBufferingUpdate(delegator, percent);
            }
        });
    }

    public static void setOnSeekCompleteListener2(MediaPlayer wrapper, final MediaPlayer delegator,
                                                  final MediaPlayer.OnSeekCompleteListener listener) {
        LVMediaPlayer mediaPlayer = (LVMediaPlayer) wrapper.retrieveMediaPlayer();

        mediaPlayer.setOnSeekCompleteListener(listener == null ? null : new LVMediaPlayer.OnSeekCompleteListener() {
            public final void onSeekComplete(android.media.MediaPlayer mp) {
                listener.onSeekComplete(delegator);
            }
        });
    }

    public static void setOnErrorListener2(final MediaPlayer wrapper, final MediaPlayer delegator,
                                           final DRMContentImpl impl, final MediaPlayer.OnErrorListener listener) {
        LVMediaPlayer mediaPlayer = (LVMediaPlayer) wrapper.retrieveMediaPlayer();

        // Of these adapters, only this one does work of its own before forwarding.
        mediaPlayer.setOnErrorListener(listener == null ? null : new LVMediaPlayer.OnErrorListener() {
            public final boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                // Stop playback.
                impl.stopPlayback();

                // Playback on the content is already stopped before the listener runs, whatever
                // the listener decides. Its boolean, whether the error counts as handled, is
                // returned to LVMediaPlayer as is.
                return listener.onError(delegator, what, extra);
            }
        });
    }

    public static void setOnCompletionListener2(MediaPlayer wrapper, final MediaPlayer delegator,
                                                final MediaPlayer.OnCompletionListener listener) {
        LVMediaPlayer mediaPlayer = (LVMediaPlayer) wrapper.retrieveMediaPlayer();

        mediaPlayer.setOnCompletionListener(listener == null ? null : new LVMediaPlayer.OnCompletionListener() {
            public final void onCompletion(android.media.MediaPlayer mp) {
                listener.onCompletion(delegator);
            }
        });
    }

    public static void setOnVideoSizeChangedListener2(MediaPlayer wrapper, final MediaPlayer delegator,
                                                      final MediaPlayer.OnVideoSizeChangedListener listener) {
        LVMediaPlayer mediaPlayer = (LVMediaPlayer) wrapper.retrieveMediaPlayer();

        mediaPlayer.setOnVideoSizeChangedListener(listener == null ? null : new LVMediaPlayer.OnVideoSizeChangedListener() {
            public final void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {
                // width and height come straight from LVMediaPlayer without scaling.
                listener.onVideoSizeChanged(delegator, width, height);
            }
        });
    }

    public static void setOnPreparedListener2(MediaPlayer wrapper, final MediaPlayer delegator, final MediaPlayer.OnPreparedListener listener) {
        LVMediaPlayer mediaPlayer = (LVMediaPlayer) wrapper.retrieveMediaPlayer();

        mediaPlayer.setOnPreparedListener(listener == null ? null : new LVMediaPlayer.OnPreparedListener() {
            public final void onPrepared(android.media.MediaPlayer mp) {
                listener.onPrepared(delegator);
            }
        });
    }

    public static void setOnTimedTextListener2(MediaPlayer wrapper, final MediaPlayer delegator,
                                               final MediaPlayer.OnTimedTextListener listener) {
        LVMediaPlayer mediaPlayer = (LVMediaPlayer) wrapper.retrieveMediaPlayer();

        // This setter uses the platform OnTimedTextListener type, which LVMediaPlayer's setter
        // accepts, unlike the nested LVMediaPlayer listener types used above.
        mediaPlayer.setOnTimedTextListener(listener == null ? null : new android.media.MediaPlayer.OnTimedTextListener() {
            @Override
            public final void onTimedText(android.media.MediaPlayer mp, TimedText text) {
                // The TimedText object is handed on exactly as received.
                listener.onTimedText(delegator, text);
            }
        });
    }
}
