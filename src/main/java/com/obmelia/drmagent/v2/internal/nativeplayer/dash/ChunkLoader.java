package com.obmelia.drmagent.v2.internal.nativeplayer.dash;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.HTTPConnectionHelper;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.DRMUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

final class ChunkLoader {
  
  /**
   * Up to three chunks download at once; the pool is shut down after one waitFor2 or cancel2, so
   * each loader serves one load call.
   */
  private ExecutorService executor = Executors.newFixedThreadPool(3);
  
  private long startTime;
  private long endTime;
  private AtomicInteger bytesLoaded = new AtomicInteger(0);
  private DRMError error;
  private URL errorUrl;
  
  private HttpClient httpClient;
  

  private final AtomicInteger pendingTasks = new AtomicInteger(0);
  
  public ChunkLoader(HttpClient client) {
    httpClient = client;
  }
  
  /**
   * Loads all specified chunks.
   * 
   * @param targets list of chunks to load.
   */
  public final void load(List<? extends Loadable> targets) {
    startTime = System.currentTimeMillis();
    for (Loadable chunk : targets) {
      // Counted before submission, so a task's decrement always follows its own increment and the
      // task that finishes last sets endTime.
      pendingTasks.incrementAndGet();
      executor.execute(new LoadTask(chunk));
    }
  }

  /**
   * Loads one chunk synchronously.
   * @param chunk the chunk to load
   */
  public final void loadSync(Chunk chunk)
  {
    // Runs on the caller's thread and does not touch pendingTasks or the pool.
    new LoadTask(chunk).loadChunk();
    throwIfFailed();
  }

  /**
   * Waits for all pending chunks to be loaded.
   *
   * @return the elapsed loading time in milliseconds, at least 1
   */
  public final int waitFor2(){
    synchronized (pendingTasks) {
      try {
        // Loop guards against spurious wakeups; the notify comes from the task that takes the
        // count to 0.
        while (pendingTasks.get() > 0) {
          pendingTasks.wait();
        }
        
        executor.shutdown();
        executor.awaitTermination(2000, TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException e) {
        cancel2();
        DRMUtilities.logDebug("dash.ChunkLoader", "waitFor() was interrupted");
        // An interrupt turns into a load failure, so throwIfFailed below throws.
        error = DRMError.GENERAL_DRM_ERROR; 
      }
    }
    
    throwIfFailed();
    
    int elapsed = (int)(endTime - startTime);
    // Never returns 0, so callers may divide by it.
    if (elapsed == 0) {
      elapsed = 1;
    }
    return elapsed;
  }

  /** 
   * Throws {@link DRMAgentException} if has any fatal errors occurred during loading
   */
  private void throwIfFailed(){
    
    // Once set, error stays; any later call on this loader throws again.
    if (error != null){
      DRMUtilities.logDebug("dash.ChunkLoader", "load chunks failed");
      DRMAgentNativeBridge.nativeErrorCallback(error, errorUrl);
      // throw java exception
      throw new DRMAgentException("loading of chunks failed");
    }
  }
  
  /**
   * The number of bytes loaded
   */
  public final int getBytesLoaded(){
    return bytesLoaded.get();
  }
  
  /**
   * Cancels all pending chunk loading task in background.
   */
  public final void cancel2() {
    try {
      // shutdown lets queued and running tasks finish; it does not interrupt them, it only waits
      // up to 2 seconds.
      executor.shutdown();
      executor.awaitTermination(2000, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      DRMUtilities.logDebug("dash.ChunkLoader", "cancel() was interrupted");
    }
  }  
  
  /**
   * The runnable to load chunk.
   */
  private final class LoadTask implements Runnable {
    private Loadable chunk;

    private LoadTask(Loadable chunk) {
      this.chunk = chunk;
    }
     
    @Override
    public final void run() {
      loadChunk();
     
      // Only the last task to finish records endTime and wakes waitFor2.
      if (pendingTasks.decrementAndGet() == 0) {
        endTime = System.currentTimeMillis();
        synchronized (pendingTasks) {
          pendingTasks.notifyAll();
        }
      }
    }
    
    public final void loadChunk(){
      try {
        // Returns false when another loader already holds the data, so shared init chunks are
        // downloaded once.
        if (chunk.startLoading()) {
          RangedUrl location = chunk.getLoadUrl();
          byte[] data = download(location);
          chunk.storeData(data);
        }
      } catch (Exception e) {
        DRMUtilities.logErrorWithCause("dash.ChunkLoader", "loading failed", e);
        // Stores null to end the in-progress state and wake threads blocked in startLoading.
        chunk.storeData(null);
        // Only the first failure is kept; this path does not set errorUrl.
        if (error == null){
          error = DRMError.IO_HTTP_ERROR;
        }
      }
    }

    private byte[] download(RangedUrl location) throws IOException {
      
      // When this flag is set, every download fails at once with the offline error.
      if (DRMUtilities.offlineMode) {
        DRMUtilities.logWarning("dash.ChunkLoader", "In offline mode, will not download required data");
        throw new DRMAgentException("In offline mode, can not download data", DRMError.IO_HTTP_OFFLINE_MODE_ERROR);
      }

      // rewrite locations using the helper if any
      URL originalUrl = (URL)location.url;
      URL url = DRMUtilities.connectionHelper == null ? originalUrl :
        DRMUtilities.connectionHelper.rewriteURL(HTTPConnectionHelper.RequestType.MEDIA_SEGMENT, originalUrl);

      HttpGet httpGet = new HttpGet(url.toString());

      boolean isOffsetSpan = false;
      // A byte range is sent as an HTTP Range header, and then 206 Partial Content is also
      // accepted.
      if (location.range != null) {
        httpGet.addHeader("Range", "bytes=" + location.range);
        isOffsetSpan = true;
      }
      
      if (DRMUtilities.connectionHelper != null) {
        DRMUtilities.connectionHelper.setupRequest(httpGet, url);
      }
      
      HttpResponse response = httpClient.execute(httpGet);

      if (DRMUtilities.connectionHelper != null) {
        DRMUtilities.connectionHelper.processResponse(response, url);
      }

      int responseCode = response.getStatusLine().getStatusCode(); 
      HttpEntity entity = response.getEntity();
      InputStream data = entity.getContent();
      try {
        // Without a range only 200 is accepted; with one, 200 or 206.
        if ((responseCode != HttpStatus.SC_OK) && (!isOffsetSpan || (responseCode != HttpStatus.SC_PARTIAL_CONTENT))) {
          DRMUtilities.logError("dash.ChunkLoader", "received non-OK status " + responseCode + ":" + url);
          if (error == null){
            error = DRMError.IO_HTTP_ERROR;
            errorUrl = url;
          }
          return null;
        }

        long length = entity.getContentLength();
        // Bodies larger than a Java array can hold are refused up front.
        if (length > Integer.MAX_VALUE) {
          DRMUtilities.logError("dash.ChunkLoader", "content length too large " + length + ":" + url);
          if (error == null){
            error = DRMError.IO_HTTP_ERROR;
            errorUrl = url;
          }
          return null;
        }
        // A negative content length means it is unknown and the body is read to end of stream.
        boolean lengthKnown = length >= 0;
        ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
        byte[] readBuffer = new byte[8192];
        long contentLength = length;
        while (!lengthKnown || contentLength > 0) {
          // With a known length no more than the remaining bytes are read, e.g. 10,000 left reads
          // 8192, then 1808.
          int toRead = lengthKnown ? (int)Math.min(readBuffer.length, contentLength) : readBuffer.length;
          int readBytes = data.read(readBuffer, 0, toRead);
          if (readBytes == -1){
            // A stream ending before the declared length is a failure, not a short chunk.
            if (!lengthKnown) {
              break;
            }
            // end of stream returned, but didn't read expected amount of bytes
            // consider this as an error
            if (error == null){
              error = DRMError.IO_HTTP_ERROR;
              errorUrl = url;
            }
            return null;
          }
          
          // Counted as bytes arrive, so a chunk that later fails still adds to the total.
          bytesLoaded.getAndAdd(readBytes);
          dataBuffer.write(readBuffer, 0, readBytes);
          if (lengthKnown) {
            contentLength -= readBytes;
          }
        }

        return dataBuffer.toByteArray();
      } finally {
        // Runs on every return path, including non-OK status, so the connection is released.
        data.close();
        entity.consumeContent();
      }
    }
  }

  /**
   * A loadable chunk with a specified location URL.
   */
  public interface Loadable {
    /**
     * @return the URL of the chunk
     */
    RangedUrl getLoadUrl();

    /**
     * Checks and blocks for the completion of the current load if any. When the method returns the
     * chunk is either ready for loading, or has been loaded. If the chunk has been loaded, the
     * method returns whether the caller should attempt to reload it.
     *
     * @return whether the caller should attempt to load this chunk.
     */
    boolean startLoading() throws InterruptedException;

    /**
     * Stores the loaded data. To be called once the chunk is loaded.
     *
     * @param data an array containing the data, or null if the data was not loaded successfully.
     */
    void storeData(byte[] data);
  }
}
