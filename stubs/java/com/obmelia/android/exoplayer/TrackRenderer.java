/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the base of all track renderers, with its lifecycle as the player drives it.
 */
package com.obmelia.android.exoplayer;

import com.obmelia.android.exoplayer.util.Assertions;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

  public static final long UNKNOWN_TIME_US = -1;
  public static final long MATCH_LONGEST_US = -2;
  public static final long END_OF_TRACK_US = -3;

  protected static final int STATE_IGNORE = -1;
  protected static final int STATE_UNPREPARED = 0;
  protected static final int STATE_PREPARED = 1;
  protected static final int STATE_ENABLED = 2;
  protected static final int STATE_STARTED = 3;

  private int state;

  protected final int getState() {
    return state;
  }

  /* package */ final int prepare() throws ExoPlaybackException {
    Assertions.checkState(state == STATE_UNPREPARED);
    // Whatever doPrepare returns is kept unchecked here, unlike ExoPlayer, which asserts that the
    // result is unprepared, prepared or ignore.
    state = doPrepare();
    return state;
  }

  protected abstract int doPrepare() throws ExoPlaybackException;

  /* package */ final void enable(long positionUs, boolean joining) throws ExoPlaybackException {
    Assertions.checkState(state == STATE_PREPARED);
    state = STATE_ENABLED;
    onEnabled(positionUs, joining);
  }

  protected void onEnabled(long positionUs, boolean joining) throws ExoPlaybackException {
  }

  /* package */ final void start() {
    Assertions.checkState(state == STATE_ENABLED);
    // No onStarted or onStopped hook is called here, unlike ExoPlayer, so subclasses cannot react
    // to start or stop.
    state = STATE_STARTED;
  }

  /* package */ final void stop() {
    Assertions.checkState(state == STATE_STARTED);
    state = STATE_ENABLED;
  }

  /* package */ final void disable() throws ExoPlaybackException {
    Assertions.checkState(state == STATE_ENABLED);
    state = STATE_PREPARED;
    onDisabled();
  }

  protected void onDisabled() throws ExoPlaybackException {
  }

  /* package */ final void release() throws ExoPlaybackException {
    Assertions.checkState(state != STATE_ENABLED && state != STATE_STARTED);
    state = STATE_UNPREPARED;
    onReleased();
  }

  protected void onReleased() throws ExoPlaybackException {
  }

  protected abstract boolean isEnded();

  protected abstract boolean isReady();

  protected abstract void doSomeWork(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException;

  protected abstract long getDurationUs();

  protected abstract long getCurrentPositionUs();

  protected abstract long getBufferedPositionUs();

  protected abstract void seekTo(long positionUs) throws ExoPlaybackException;

  @Override
  public void handleMessage(int what, Object object) throws ExoPlaybackException {
  }

}
