/*
 * Stand-in for the ExoPlayer r1 API as repackaged by the SDK, which no registry serves:
 * the HTTP data source, on HttpURLConnection: a ranged GET with the user agent, checked response code and content type, byte counts to the transfer listener.
 */
package com.obmelia.android.exoplayer.upstream;

import com.obmelia.android.exoplayer.util.Predicate;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDataSource implements DataSource {

  public static class HttpDataSourceException extends IOException {

    public final DataSpec dataSpec;

    public HttpDataSourceException(String message, DataSpec dataSpec) {
      super(message);
      this.dataSpec = dataSpec;
    }

    public HttpDataSourceException(IOException cause, DataSpec dataSpec) {
      super(cause);
      this.dataSpec = dataSpec;
    }

  }

  public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000;
  public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8000;

  private final String userAgent;
  private final Predicate<String> contentTypePredicate;
  private final TransferListener listener;
  private final int connectTimeoutMillis;
  private final int readTimeoutMillis;

  private DataSpec dataSpec;
  private HttpURLConnection connection;
  private InputStream inputStream;

  public HttpDataSource(String userAgent, Predicate<String> contentTypePredicate, TransferListener listener) {
    this(userAgent, contentTypePredicate, listener, DEFAULT_CONNECT_TIMEOUT_MILLIS, DEFAULT_READ_TIMEOUT_MILLIS);
  }

  public HttpDataSource(String userAgent, Predicate<String> contentTypePredicate, TransferListener listener,
      int connectTimeoutMillis, int readTimeoutMillis) {
    this.userAgent = userAgent;
    this.contentTypePredicate = contentTypePredicate;
    this.listener = listener;
    this.connectTimeoutMillis = connectTimeoutMillis;
    this.readTimeoutMillis = readTimeoutMillis;
  }

  @Override
  public long open(DataSpec dataSpec) throws HttpDataSourceException {
    this.dataSpec = dataSpec;
    try {
      connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
      connection.setConnectTimeout(connectTimeoutMillis);
      connection.setReadTimeout(readTimeoutMillis);
      if (userAgent != null) {
        connection.setRequestProperty("User-Agent", userAgent);
      }
      if (dataSpec.position != 0 || dataSpec.length != -1) {
        String range = "bytes=" + dataSpec.position + "-"
            + (dataSpec.length == -1 ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1));
        connection.setRequestProperty("Range", range);
      }
      int responseCode = connection.getResponseCode();
      if (responseCode < 200 || responseCode > 299) {
        closeConnection();
        // This stub throws a plain HttpDataSourceException that carries the code only in its
        // message; ExoPlayer throws its InvalidResponseCodeException subclass, which keeps the
        // code in a field.
        throw new HttpDataSourceException("Response code: " + responseCode, dataSpec);
      }
      String contentType = connection.getContentType();
      if (contentTypePredicate != null && !contentTypePredicate.evaluate(contentType)) {
        closeConnection();
        // Here too ExoPlayer throws a subclass, InvalidContentTypeException, which keeps the
        // content type in a field; this stub puts it only in the message.
        throw new HttpDataSourceException("Invalid content type: " + contentType, dataSpec);
      }
      inputStream = connection.getInputStream();
    } catch (HttpDataSourceException e) {
      throw e;
    } catch (IOException e) {
      closeConnection();
      throw new HttpDataSourceException(e, dataSpec);
    }
    if (listener != null) {
      listener.onTransferStart();
    }
    long contentLength = connection.getContentLengthLong();
    return dataSpec.length != -1 ? dataSpec.length : contentLength;
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
    int read;
    try {
      read = inputStream.read(buffer, offset, readLength);
    } catch (IOException e) {
      throw new HttpDataSourceException(e, dataSpec);
    }
    if (read > 0 && listener != null) {
      listener.onBytesTransferred(read);
    }
    return read;
  }

  @Override
  public void close() throws HttpDataSourceException {
    try {
      if (inputStream != null) {
        inputStream.close();
      }
    } catch (IOException e) {
      throw new HttpDataSourceException(e, dataSpec);
    } finally {
      if (inputStream != null) {
        inputStream = null;
        if (listener != null) {
          listener.onTransferEnd();
        }
      }
      closeConnection();
    }
  }

  private void closeConnection() {
    if (connection != null) {
      connection.disconnect();
      connection = null;
    }
  }

}
