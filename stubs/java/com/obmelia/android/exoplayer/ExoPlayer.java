/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the player interface, its factory, listener and component types, and its playback states.
 */
package com.obmelia.android.exoplayer;

import android.os.Looper;

public interface ExoPlayer {

  int STATE_IDLE = 1;
  int STATE_PREPARING = 2;
  int STATE_BUFFERING = 3;
  int STATE_READY = 4;
  int STATE_ENDED = 5;

  long UNKNOWN_TIME = -1;

  final class Factory {

    private Factory() {}

    /**
     * Creates a player whose listeners are called on the looper of the calling thread, or on the
     * main looper when the calling thread has none.
     */
    public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
      // Both buffer durations are ignored here; ExoPlayer uses them to decide when enough media is
      // buffered to play.
      return new ExoPlayerImpl(rendererCount,
          Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

  }

  interface Listener {

    void onPlayerStateChanged(boolean playWhenReady, int playbackState);

    void onPlayWhenReadyCommitted();

    void onPlayerError(ExoPlaybackException error);

  }

  interface ExoPlayerComponent {

    void handleMessage(int messageType, Object message) throws ExoPlaybackException;

  }

  void addListener(Listener listener);

  int getPlaybackState();

  void prepare(TrackRenderer... renderers);

  void setRendererEnabled(int index, boolean enabled);

  void setPlayWhenReady(boolean playWhenReady);

  boolean getPlayWhenReady();

  void seekTo(long positionMs);

  void stop();

  void release();

  void sendMessage(ExoPlayerComponent target, int messageType, Object message);

  void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message);

  long getDuration();

  long getCurrentPosition();

  int getBufferedPercentage();

}
