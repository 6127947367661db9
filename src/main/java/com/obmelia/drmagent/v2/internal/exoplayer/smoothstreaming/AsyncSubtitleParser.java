package com.obmelia.drmagent.v2.internal.exoplayer.smoothstreaming;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obmelia.android.exoplayer.SampleHolder;
import com.obmelia.android.exoplayer.util.Assertions;
import com.obmelia.drmagent.v2.internal.exoplayer.SubtitleParser;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.util.List;

/**
 * A thread safe wrapper for {@link SubtitleParser} that allows a holder to be provided for filling
 * with subtitle data, and provides means for retrieving the parsed subtitles.
 */
public final class AsyncSubtitleParser implements Handler.Callback {

  private final Handler handler;
  private final SubtitleParser parser;

  private SampleHolder holder;
  private boolean submitted;
  private List<Subtitle> subtitles;
  private IOException ioError;

  public AsyncSubtitleParser(Looper looper, SubtitleParser parser) {
    this.handler = new Handler(looper, this);
    this.parser = parser;
    reset();
  }

  /**
   * Resets the parser. Called by the owning track renderer when it's enabled or seeks.
   */
  public synchronized void reset() {
    // A fresh holder on every reset is what lets handleMessage recognise and discard parses
    // started before the reset.
    holder = new SampleHolder(1);
    submitted = false;
    subtitles = null;
    ioError = null;
  }

  /**
   * Whether the parser is currently parsing a subtitle.
   */
  public synchronized boolean isSubmitted() {
    return submitted;
  }

  /**
   * Gets the holder into which a subtitle can be placed.
   */
  public synchronized SampleHolder getHolder() {
    return holder;
  }

  /**
   * Begins an asynchronous parse of the subtitle in the holder returned by
   * {@link #getHolder()}.
   * <p>
   * This method should only be called if {@link #isSubmitted()} returns false.
   */
  public synchronized void submit() {
    Assertions.checkState(!submitted);
    submitted = true;
    subtitles = null;
    ioError = null;
    // The parse runs on the looper's thread; submitted stays true until handleMessage publishes a
    // result for this same holder.
    handler.obtainMessage(0, holder).sendToTarget();
  }

  /**
   * Gets a list of parsed subtitles. Returns null if parsing is not yet complete.
   *
   * @throws IOException Thrown if an error occurred during the parse.
   */
  public synchronized List<Subtitle> getSubtitles() throws IOException {
    try {
      if (ioError != null) {
        throw ioError;
      }
      return subtitles;
    } finally {
      // Results are handed out once: a second call returns null until the next parse completes.
      subtitles = null;
      ioError = null;
    }
  }

  @Override
  public boolean handleMessage(Message msg) {
    SampleHolder holder = (SampleHolder) msg.obj;
    List<Subtitle> subtitles = null;
    IOException ioError = null;
    try {
      // The holder's bytes are parsed in place, but the timestamp is read from the current holder
      // field, which differs from the message's holder once reset() has swapped it.
      subtitles = parser.parseSubtitles(new ByteArrayInputStream(holder.data.array(), 0,
          holder.size), this.holder.timeUs);
    } catch (IOException e) {
      ioError = e;
    }
    synchronized (this) {
      // Only publish the result if no reset() happened since submit(); a stale parse for a
      // replaced holder is dropped and leaves the new state untouched.
      if (this.holder == holder) {
        ((Buffer) holder.data).position(0);
        this.subtitles = subtitles;
        this.ioError = ioError;
        this.submitted = false;
      }
    }
    return true;
  }

}
