/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the player engine. It drives the renderers' lifecycle on its own thread (prepare, enable,
 * start, doSomeWork, seek, disable, release), runs a wall clock as the playback position, moves
 * through the states idle, preparing, buffering, ready and ended, and reports them, errors included,
 * to its listeners on the event looper. It decodes and outputs nothing.
 */
package com.obmelia.android.exoplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;

/* package */ final class ExoPlayerImpl implements ExoPlayer, Handler.Callback {

  private static final String TAG = "ExoPlayerImpl";

  private static final int MSG_PREPARE = 1;
  private static final int MSG_DO_SOME_WORK = 2;
  private static final int MSG_SET_PLAY_WHEN_READY = 3;
  private static final int MSG_SEEK_TO = 4;
  private static final int MSG_STOP = 5;
  private static final int MSG_RELEASE = 6;
  private static final int MSG_CUSTOM = 7;
  private static final int MSG_SET_RENDERER_ENABLED = 8;

  private static final int WORK_INTERVAL_MS = 10;

  private final Handler eventHandler;
  private final HandlerThread internalThread;
  private final Handler handler;
  private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();
  private final boolean[] rendererEnabledFlags;

  private boolean playWhenReady;
  private volatile int playbackState = STATE_IDLE;
  private volatile long positionUs;
  private volatile long durationUs = TrackRenderer.UNKNOWN_TIME_US;
  private volatile long bufferedPositionUs = TrackRenderer.UNKNOWN_TIME_US;

  private int customMessagesSent;
  private int customMessagesProcessed;
  private boolean released;

  // Playback thread only.
  private TrackRenderer[] renderers;
  private boolean internalPlayWhenReady;
  private int internalState = STATE_IDLE;
  private boolean clockRunning;
  private long clockBaseUs;
  private long clockStartElapsedUs;

  /* package */ ExoPlayerImpl(int rendererCount, Looper eventLooper) {
    rendererEnabledFlags = new boolean[rendererCount];
    Arrays.fill(rendererEnabledFlags, true);
    eventHandler = new Handler(eventLooper);
    internalThread = new HandlerThread("ExoPlayerImplInternal:Handler");
    internalThread.start();
    handler = new Handler(internalThread.getLooper(), this);
  }

  @Override
  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  @Override
  public int getPlaybackState() {
    return playbackState;
  }

  @Override
  public void prepare(TrackRenderer... renderers) {
    handler.obtainMessage(MSG_PREPARE, renderers).sendToTarget();
  }

  @Override
  public void setRendererEnabled(int index, boolean enabled) {
    if (rendererEnabledFlags[index] != enabled) {
      rendererEnabledFlags[index] = enabled;
      handler.obtainMessage(MSG_SET_RENDERER_ENABLED, index, enabled ? 1 : 0).sendToTarget();
    }
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    if (this.playWhenReady != playWhenReady) {
      this.playWhenReady = playWhenReady;
      handler.obtainMessage(MSG_SET_PLAY_WHEN_READY, playWhenReady ? 1 : 0, 0).sendToTarget();
      for (Listener listener : listeners) {
        listener.onPlayerStateChanged(playWhenReady, playbackState);
      }
    }
  }

  @Override
  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  @Override
  public void seekTo(long positionMs) {
    handler.obtainMessage(MSG_SEEK_TO, positionMs).sendToTarget();
  }

  @Override
  public void stop() {
    handler.sendEmptyMessage(MSG_STOP);
  }

  @Override
  public synchronized void release() {
    handler.sendEmptyMessage(MSG_RELEASE);
    while (!released) {
      try {
        wait();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    eventHandler.removeCallbacksAndMessages(null);
  }

  @Override
  public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
    synchronized (this) {
      customMessagesSent++;
    }
    handler.obtainMessage(MSG_CUSTOM, messageType, 0, Pair.create(target, message)).sendToTarget();
  }

  @Override
  public synchronized void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
    int messageNumber = customMessagesSent++;
    handler.obtainMessage(MSG_CUSTOM, messageType, 0, Pair.create(target, message)).sendToTarget();
    while (customMessagesProcessed <= messageNumber && !released) {
      try {
        wait();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  @Override
  public long getDuration() {
    long durationUs = this.durationUs;
    return durationUs == TrackRenderer.UNKNOWN_TIME_US ? UNKNOWN_TIME : durationUs / 1000;
  }

  @Override
  public long getCurrentPosition() {
    return positionUs / 1000;
  }

  @Override
  public int getBufferedPercentage() {
    long bufferedUs = bufferedPositionUs;
    long durationUs = this.durationUs;
    if (bufferedUs == TrackRenderer.UNKNOWN_TIME_US || durationUs == TrackRenderer.UNKNOWN_TIME_US) {
      return 0;
    }
    return durationUs == 0 ? 100 : (int) (bufferedUs * 100 / durationUs);
  }

  // Playback thread.

  @Override
  @SuppressWarnings("unchecked")
  public boolean handleMessage(Message msg) {
    try {
      switch (msg.what) {
        case MSG_PREPARE:
          resetInternal();
          renderers = (TrackRenderer[]) msg.obj;
          positionUs = 0;
          setState(STATE_PREPARING);
          doSomeWork();
          break;
        case MSG_DO_SOME_WORK:
          doSomeWork();
          break;
        case MSG_SET_PLAY_WHEN_READY:
          setPlayWhenReadyInternal(msg.arg1 != 0);
          break;
        case MSG_SEEK_TO:
          seekToInternal((Long) msg.obj);
          break;
        case MSG_STOP:
          resetInternal();
          setState(STATE_IDLE);
          break;
        case MSG_RELEASE:
          resetInternal();
          setState(STATE_IDLE);
          synchronized (this) {
            released = true;
            notifyAll();
          }
          internalThread.quit();
          break;
        case MSG_CUSTOM:
          try {
            Pair<ExoPlayerComponent, Object> target = (Pair<ExoPlayerComponent, Object>) msg.obj;
            target.first.handleMessage(msg.arg1, target.second);
          } finally {
            synchronized (this) {
              customMessagesProcessed++;
              notifyAll();
            }
          }
          break;
        case MSG_SET_RENDERER_ENABLED:
          setRendererEnabledInternal(msg.arg1, msg.arg2 != 0);
          break;
        default:
          return false;
      }
    } catch (ExoPlaybackException e) {
      onError(e);
    } catch (RuntimeException e) {
      onError(new ExoPlaybackException(e));
    }
    return true;
  }

  private void onError(final ExoPlaybackException error) {
    Log.e(TAG, "Internal error", error);
    eventHandler.post(new Runnable() {
      @Override
      public void run() {
        for (Listener listener : listeners) {
          listener.onPlayerError(error);
        }
      }
    });
    resetInternal();
    setState(STATE_IDLE);
  }

  private void setState(final int state) {
    if (internalState != state) {
      internalState = state;
      eventHandler.post(new Runnable() {
        @Override
        public void run() {
          playbackState = state;
          for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
          }
        }
      });
    }
  }

  private void doSomeWork() throws ExoPlaybackException {
    handler.removeMessages(MSG_DO_SOME_WORK);
    if (renderers == null) {
      return;
    }
    if (internalState == STATE_PREPARING && !prepareRenderers()) {
      handler.sendEmptyMessageDelayed(MSG_DO_SOME_WORK, WORK_INTERVAL_MS);
      return;
    }
    // The position is computed here only from the system clock that startRenderers starts,
    // whatever the renderers report. ExoPlayer can instead take the position from a renderer that
    // acts as the time source, such as its audio renderer.
    long elapsedRealtimeUs = SystemClock.elapsedRealtime() * 1000;
    if (clockRunning) {
      positionUs = clockBaseUs + elapsedRealtimeUs - clockStartElapsedUs;
    }
    boolean allEnded = true;
    boolean allReady = true;
    long bufferedUs = durationUs;
    for (TrackRenderer renderer : renderers) {
      if (isEnabled(renderer)) {
        renderer.doSomeWork(positionUs, elapsedRealtimeUs);
        allEnded &= renderer.isEnded();
        allReady &= renderer.isReady();
        long rendererBufferedUs = renderer.getBufferedPositionUs();
        if (rendererBufferedUs == TrackRenderer.UNKNOWN_TIME_US) {
          bufferedUs = TrackRenderer.UNKNOWN_TIME_US;
        } else if (rendererBufferedUs >= 0 && bufferedUs != TrackRenderer.UNKNOWN_TIME_US) {
          bufferedUs = Math.min(bufferedUs, rendererBufferedUs);
        }
      }
    }
    bufferedPositionUs = bufferedUs;
    if (allEnded && (durationUs == TrackRenderer.UNKNOWN_TIME_US || positionUs >= durationUs)) {
      stopRenderers();
      setState(STATE_ENDED);
      return;
    }
    // In this stub, buffering turns to ready as soon as every enabled renderer reports ready.
    // ExoPlayer also checks how much is buffered against the minimum buffer and rebuffer durations
    // given to the factory, which this class never receives.
    if (internalState == STATE_BUFFERING && allReady) {
      setState(STATE_READY);
      if (internalPlayWhenReady) {
        startRenderers();
      }
    } else if (internalState == STATE_READY && !allReady) {
      stopRenderers();
      setState(STATE_BUFFERING);
    }
    handler.sendEmptyMessageDelayed(MSG_DO_SOME_WORK, WORK_INTERVAL_MS);
  }

  private boolean prepareRenderers() throws ExoPlaybackException {
    boolean prepared = true;
    for (TrackRenderer renderer : renderers) {
      if (renderer != null && renderer.getState() == TrackRenderer.STATE_UNPREPARED
          && renderer.prepare() == TrackRenderer.STATE_UNPREPARED) {
        prepared = false;
      }
    }
    if (!prepared) {
      return false;
    }
    long durationUs = 0;
    for (int i = 0; i < renderers.length; i++) {
      TrackRenderer renderer = renderers[i];
      if (renderer == null || renderer.getState() != TrackRenderer.STATE_PREPARED) {
        continue;
      }
      long rendererDurationUs = renderer.getDurationUs();
      if (rendererDurationUs == TrackRenderer.UNKNOWN_TIME_US) {
        durationUs = TrackRenderer.UNKNOWN_TIME_US;
      } else if (rendererDurationUs >= 0 && durationUs != TrackRenderer.UNKNOWN_TIME_US) {
        durationUs = Math.max(durationUs, rendererDurationUs);
      }
      if (rendererEnabledFlags[i]) {
        renderer.enable(positionUs, false);
      }
    }
    this.durationUs = durationUs;
    setState(STATE_BUFFERING);
    return true;
  }

  private void setPlayWhenReadyInternal(boolean playWhenReady) throws ExoPlaybackException {
    internalPlayWhenReady = playWhenReady;
    if (!playWhenReady) {
      stopRenderers();
    } else if (internalState == STATE_READY) {
      startRenderers();
      doSomeWork();
    }
    eventHandler.post(new Runnable() {
      @Override
      public void run() {
        for (Listener listener : listeners) {
          listener.onPlayWhenReadyCommitted();
        }
      }
    });
  }

  private void seekToInternal(long positionMs) throws ExoPlaybackException {
    stopRenderers();
    positionUs = positionMs * 1000;
    if (renderers == null || internalState == STATE_PREPARING) {
      return;
    }
    for (TrackRenderer renderer : renderers) {
      if (isEnabled(renderer)) {
        renderer.seekTo(positionUs);
      }
    }
    setState(STATE_BUFFERING);
    doSomeWork();
  }

  private void setRendererEnabledInternal(int index, boolean enabled) throws ExoPlaybackException {
    if (renderers == null || renderers[index] == null || internalState == STATE_PREPARING) {
      return;
    }
    TrackRenderer renderer = renderers[index];
    int state = renderer.getState();
    if (enabled && state == TrackRenderer.STATE_PREPARED) {
      renderer.enable(positionUs, false);
      if (clockRunning) {
        renderer.start();
      }
    } else if (!enabled && isEnabled(renderer)) {
      if (state == TrackRenderer.STATE_STARTED) {
        renderer.stop();
      }
      renderer.disable();
    }
  }

  private void startRenderers() {
    for (TrackRenderer renderer : renderers) {
      if (renderer != null && renderer.getState() == TrackRenderer.STATE_ENABLED) {
        renderer.start();
      }
    }
    clockBaseUs = positionUs;
    clockStartElapsedUs = SystemClock.elapsedRealtime() * 1000;
    clockRunning = true;
  }

  private void stopRenderers() {
    if (renderers != null) {
      for (TrackRenderer renderer : renderers) {
        if (renderer != null && renderer.getState() == TrackRenderer.STATE_STARTED) {
          renderer.stop();
        }
      }
    }
    if (clockRunning) {
      positionUs = clockBaseUs + SystemClock.elapsedRealtime() * 1000 - clockStartElapsedUs;
      clockRunning = false;
    }
  }

  private void resetInternal() {
    handler.removeMessages(MSG_DO_SOME_WORK);
    stopRenderers();
    if (renderers != null) {
      for (TrackRenderer renderer : renderers) {
        if (renderer == null) {
          continue;
        }
        try {
          if (isEnabled(renderer)) {
            renderer.disable();
          }
          renderer.release();
        } catch (ExoPlaybackException | RuntimeException e) {
          Log.e(TAG, "Stop failed", e);
        }
      }
    }
    renderers = null;
  }

  private static boolean isEnabled(TrackRenderer renderer) {
    return renderer != null && (renderer.getState() == TrackRenderer.STATE_ENABLED
        || renderer.getState() == TrackRenderer.STATE_STARTED);
  }

}
