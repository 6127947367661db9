/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the manifest fetcher: an HTTP GET of the manifest URL, parsed on a thread of its own; a single load calls back through a Handler on the given looper, a refresh keeps the result for getManifest().
 */
package com.obmelia.android.exoplayer.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ManifestFetcher<T> {

  public interface ManifestCallback<T> {

    void onManifest(String contentId, T manifest);

    void onManifestError(String contentId, IOException e);

  }

  private final ManifestParser<T> parser;
  private final String contentId;
  private final String manifestUrl;
  private final String userAgent;

  private int enabledCount;
  private boolean loading;
  private int loadExceptionCount;
  private IOException loadException;
  private T manifest;
  private long manifestLoadTimestamp;

  public ManifestFetcher(ManifestParser<T> parser, String contentId, String manifestUrl, String userAgent) {
    this.parser = parser;
    this.contentId = contentId;
    this.manifestUrl = manifestUrl;
    this.userAgent = userAgent;
  }

  /** Loads the manifest once and hands it, or the error, to the callback on the given looper. */
  public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
    final Handler callbackHandler = new Handler(callbackLooper);
    new Thread("ManifestFetcher:singleLoad") {
      @Override
      public void run() {
        try {
          final T result = load();
          callbackHandler.post(new Runnable() {
            @Override
            public void run() {
              callback.onManifest(contentId, result);
            }
          });
        } catch (final IOException e) {
          callbackHandler.post(new Runnable() {
            @Override
            public void run() {
              callback.onManifestError(contentId, e);
            }
          });
        }
      }
    }.start();
  }

  public synchronized T getManifest() {
    return manifest;
  }

  public synchronized long getManifestLoadTimestamp() {
    return manifestLoadTimestamp;
  }

  /** The last load error, once loading has failed more than once in a row. */
  public synchronized IOException getError() {
    return loadExceptionCount > 1 ? loadException : null;
  }

  public synchronized void enable() {
    if (enabledCount++ == 0) {
      loadExceptionCount = 0;
      loadException = null;
    }
  }

  public synchronized void disable() {
    // Nothing is released at zero, where ExoPlayer's fetcher releases its loader.
    enabledCount--;
  }

  /** Starts loading the manifest on a thread of its own, unless a load is under way. */
  public synchronized void requestRefresh() {
    // No back-off after failed loads, where ExoPlayer's fetcher waits longer after each failure.
    if (loading) {
      return;
    }
    loading = true;
    new Thread("ManifestFetcher:refresh") {
      @Override
      public void run() {
        try {
          T result = load();
          synchronized (ManifestFetcher.this) {
            manifest = result;
            manifestLoadTimestamp = SystemClock.elapsedRealtime();
            loadExceptionCount = 0;
            loadException = null;
          }
        } catch (IOException e) {
          synchronized (ManifestFetcher.this) {
            loadExceptionCount++;
            loadException = e;
          }
        } finally {
          synchronized (ManifestFetcher.this) {
            loading = false;
          }
        }
      }
    }.start();
  }

  private T load() throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(manifestUrl).openConnection();
    if (userAgent != null) {
      connection.setRequestProperty("User-Agent", userAgent);
    }
    try {
      InputStream inputStream = connection.getInputStream();
      try {
        String url = connection.getURL().toString();
        return parser.parse(inputStream, connection.getContentEncoding(), contentId,
            Uri.parse(url.substring(0, url.lastIndexOf('/'))));
      } finally {
        inputStream.close();
      }
    } finally {
      connection.disconnect();
    }
  }

}
