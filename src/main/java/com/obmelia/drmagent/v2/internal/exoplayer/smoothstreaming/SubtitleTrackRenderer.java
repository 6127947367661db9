/*
 * Shows subtitles from one track of a SampleSource in step with playback. Each sample is read into
 * the holder of an AsyncSubtitleParser and parsed on a private thread. The resulting list is kept
 * until no subtitle in it is left to start, and then the next sample is read. doSomeWork drives
 * all of this. It tracks the index of the next subtitle to start and an outputNeeded flag that
 * tells it to show the active subtitle or clear the display. The parser thread exists only between
 * onEnabled and onDisabled.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.smoothstreaming;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.obmelia.android.exoplayer.ExoPlaybackException;
import com.obmelia.android.exoplayer.MediaFormatHolder;
import com.obmelia.android.exoplayer.SampleHolder;
import com.obmelia.android.exoplayer.SampleSource;
import com.obmelia.android.exoplayer.TrackRenderer;
import com.obmelia.android.exoplayer.util.Assertions;
import com.obmelia.drmagent.v2.internal.exoplayer.SubtitleParser;
import com.obmelia.drmagent.v2.internal.subtitle.SubtitleManager;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.io.IOException;
import java.util.List;

/**
 * A {@link TrackRenderer} for subtitles.
 */
public final class SubtitleTrackRenderer extends TrackRenderer implements Handler.Callback {

  /**
   * A listener for changes to the subtitle text.
   */
  public interface TextOutput {
    void onText(String text);
  }

  /**
   * Null when no looper was given; text is then shown on the calling thread.
   */
  private final Handler handler;
  private final SampleSource sampleSource;
  private final SubtitleParser parserFactory;
  private final TextOutput textOutput;
  private final MediaFormatHolder formatHolder;

  /**
   * Set by doPrepare to the first track whose MIME type the parser supports.
   */
  private int trackIndex;

  private AsyncSubtitleParser parser;
  private HandlerThread parserThread;

  private boolean inputEnded;
  private boolean outputNeeded;

  /**
   * The current parsed batch; null means a new sample must be read and parsed.
   */
  private List<Subtitle> subtitles;
  /**
   * Index of the first subtitle that starts after the last position checked, or -1 when none does.
   */
  private int subtitleIndex;
  private long positionUs;

  private SubtitleManager subtitleListener;

  /**
   * @param sampleSource The upstream source of subtitle data.
   * @param parser A parser factory for converting sample data to subtitles.
   * @param textOutput A text output.
   * @param subtitleListener The object to notify when subtitles are parsed.
   * @param textOutputLooper The looper associated with the thread on which textOutput should be
   *     called. If null, textOutput is called directly.
   */
  public SubtitleTrackRenderer(SampleSource sampleSource, SubtitleParser parser,
      TextOutput textOutput, Looper textOutputLooper, SubtitleManager subtitleListener) {

    this.sampleSource = Assertions.checkNotNull(sampleSource);
    this.parserFactory = Assertions.checkNotNull(parser);
    this.textOutput = Assertions.checkNotNull(textOutput);
    this.subtitles = null;
    this.handler = textOutputLooper == null ? null : new Handler(textOutputLooper, this);
    this.subtitleListener = subtitleListener;

    formatHolder = new MediaFormatHolder();
  }

  @Override
  protected int doPrepare() throws ExoPlaybackException {
    try {
      // Returns unprepared until the source is ready; when no track is supported the renderer is
      // ignored.
      if (!sampleSource.prepare()) {
        return TrackRenderer.STATE_UNPREPARED;
      }
      for (int i = 0; i < sampleSource.getTrackCount(); i++) {
        if (parserFactory.isSupported(sampleSource.getTrackInfo(i).mimeType)) {
          trackIndex = i;
          return TrackRenderer.STATE_PREPARED;
        }
      }
      return TrackRenderer.STATE_IGNORE;
    } catch (IOException e) {
      throw new ExoPlaybackException(e);
    }
  }

  @Override
  protected void onEnabled(long positionUs, boolean joining) {
    sampleSource.enable(trackIndex, positionUs);
    // A new parsing thread is started on each enable and quit in onDisabled.
    parserThread = new HandlerThread("textParser");
    parserThread.start();
    parser = new AsyncSubtitleParser(parserThread.getLooper(), parserFactory);
    seekInternal(positionUs);
  }

  @Override
  protected void seekTo(long positionUs) {
    sampleSource.seekToUs(positionUs);
    seekInternal(positionUs);
  }

  // Seek logic.

  private void seekInternal(long positionUs) {
    inputEnded = false;
    this.positionUs = positionUs;
    sampleSource.seekToUs(positionUs);
    // Interval bounds are multiplied by 1000 to compare with microsecond positions. A batch
    // spanning 2000 to 5000 is kept for seeks from 2,000,000 up to but not including 5,000,000.
    if (subtitles != null && !subtitles.isEmpty() && (positionUs < subtitles.get(0).getInterval().getStart() * 1000L
    	        || subtitles.get(subtitles.size() - 1).getInterval().getEnd() * 1000L <= positionUs)) {
      // We've seeked out of range of the subtitles.
      subtitles = null;
    }
    // Resetting gives the parser a new holder, so a parse still running for the old holder stores
    // no result.
    parser.reset();
    clearSubtitle();
    updateSubtitleIndex(positionUs);
    // A kept batch must be shown again at the new position; otherwise the cleared display stays.
    outputNeeded = subtitles != null;
  }

  // Internal logic.

  @Override
  protected void doSomeWork(long timeUs, long elapsedRealtimeUs)
      throws ExoPlaybackException {
    this.positionUs = timeUs;
    try {
      sampleSource.continueBuffering(timeUs);
    } catch (IOException e) {
      throw new ExoPlaybackException(e);
    }

    // While the parser is idle, retrieve newly parsed subtitles if they're available
    List<Subtitle> subtitles = null;
    if (!parser.isSubmitted()) {
      // Results are taken only when no batch is held; getSubtitles clears them once it has
      // returned them.
      if (this.subtitles == null) {
        try {
          subtitles = parser.getSubtitles();
        } catch (IOException e) {
          throw new ExoPlaybackException(e);
        }
      }

      // A null or empty result is dropped, which leaves subtitles null so that another sample is
      // read.
      if (this.subtitles == null && subtitles != null && !subtitles.isEmpty()) {
        // We've just parsed new subtitles.
        this.subtitles = subtitles;
        updateSubtitleIndex(timeUs);
        outputNeeded = true;
      } else if (this.subtitles != null) {
        // We're waiting for the subtitle at subtitleIndex to be displayed.
        long subtitleTimeUs = getNextSubtitleTimeUs();
        // Skips every subtitle whose start has passed. With starts 1000, 3000 and 6000 at timeUs
        // 4,000,000, the index moves from 0 to 2.
        while (subtitleTimeUs <= timeUs) {
          subtitleIndex++;
          subtitleTimeUs = getNextSubtitleTimeUs();
          outputNeeded = true;
        }
      }

      // A new sample is read only while no batch is held, and parsing starts only when a sample
      // was actually read.
      if (!inputEnded && this.subtitles == null) {
        try {
          SampleHolder sampleHolder = parser.getHolder();
          int result = sampleSource.readData(trackIndex, timeUs, formatHolder, sampleHolder, false);
          if (result == SampleSource.SAMPLE_READ) {
            parser.submit();
          } else if (result == SampleSource.END_OF_STREAM) {
            inputEnded = true;
          }
        } catch (IOException e) {
          throw new ExoPlaybackException(e);
        }
      }

      // Output waits until the renderer is started; outputNeeded stays set until then.
      if (outputNeeded && getState() == TrackRenderer.STATE_STARTED) {
        outputNeeded = false;
        if (this.subtitles == null) {
          clearSubtitle();
        } else {
          // Show the first subtitle that is active at the current position.
          int subtitleIndex = findActiveSubtitleIndex(timeUs);
          if (subtitleIndex != -1) {
            Subtitle subtitle = this.subtitles.get(subtitleIndex);
            if (handler != null) {
              handler.obtainMessage(0, subtitle).sendToTarget();
            } else {
              showSubtitle(subtitle);
            }
          }
        }
      }

      // Once no subtitle is left to start, the batch is dropped so that the next call reads the
      // following sample; the text on screen stays until output is next needed.
      if( getNextSubtitleTimeUs() == Long.MAX_VALUE) {
      	this.subtitles = null;
      }
    }
  }

  @Override
  protected void onDisabled() {
    subtitles = null;
    // The thread is quit and parser nulled, so doSomeWork must not run again until onEnabled.
    parserThread.quit();
    parserThread = null;
    parser = null;
    clearSubtitle();
    sampleSource.disable(trackIndex);
  }

  @Override
  protected void onReleased() {
    sampleSource.release();
  }

  @Override
  protected long getCurrentPositionUs() {
    return positionUs;
  }

  @Override
  protected long getDurationUs() {
    return sampleSource.getTrackInfo(trackIndex).durationUs;
  }

  @Override
  protected long getBufferedPositionUs() {
    return -3L;
  }

  @Override
  protected boolean isEnded() {
    // Ends only after end of stream was read and the last batch has been dropped.
    return inputEnded && subtitles == null;
  }

  @Override
  protected boolean isReady() {
    return true;
  }

  // Subtitle logic.

  private void updateSubtitleIndex(long timeUs) {
    int subtitleIndex = -1;

    if (subtitles != null) {
      int i = 0;
      for (Subtitle subtitle : subtitles) {
        // A subtitle starting exactly at timeUs counts as already started, so it is not chosen.
        if (subtitle.getInterval().getStart() * 1000L > timeUs) {
          subtitleIndex = i;
          break;
        }
        i++;
      }
    }

    this.subtitleIndex = subtitleIndex;
  }

  private long getNextSubtitleTimeUs() {
    return subtitleIndex == -1 || subtitles == null || subtitleIndex >= subtitles.size()
        ? Long.MAX_VALUE : subtitles.get(subtitleIndex).getInterval().getStart() * 1000L;
  }

  private int findActiveSubtitleIndex(long timeUs) {
    int subtitleIndex = -1;

    int i = 0;
    for (Subtitle subtitle : subtitles) {
      // The start is inclusive and the end exclusive; when intervals overlap, the first match
      // wins.
      if (subtitle.getInterval().getStart() * 1000L <= timeUs
          && subtitle.getInterval().getEnd() * 1000L > timeUs) {
        subtitleIndex = i;
        break;
      }
      i++;
    }

    return subtitleIndex;
  }

  private void clearSubtitle() {
    if (handler != null) {
      handler.obtainMessage(0, null).sendToTarget();
    } else {
      showSubtitle(null);
    }
  }

  // Handler.Callback implementation.
  
  @Override
  public boolean handleMessage(Message msg) {
    // Message 0 carries the subtitle to show, or null to clear, from clearSubtitle and doSomeWork.
    switch (msg.what) {
      case 0:
        showSubtitle((Subtitle) msg.obj);
        return true;
    }
    return false;
  }

  private void showSubtitle(Subtitle subtitle) {
	  // The subtitle listener hears only about subtitles being shown, never about clearing.
	  if( subtitle != null ) {
		    textOutput.onText(subtitle.getFullText());
		    subtitleListener.show(subtitle);
	  } else {
		  textOutput.onText(null);
	  }
  }
}
