/*
 * Keeps cache entries either in a static in-memory map or as files under cacheDirectory, chosen by
 * inMemoryMode, and builds the keys and file paths that address them. Writes go through store or
 * storeStream, and reads go through load into the typed getters. All of these serialize on one
 * reentrant lock that acquireLock hands out with a timeout. Storing a media-info entry also
 * records its name in an index entry called "cache.idx", which loadIndex prunes of names whose
 * entries no longer exist. A separate synchronized set, not guarded by that lock, tracks which
 * names are being downloaded.
 */
package com.obmelia.drmagent.v2.internal.cache;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMCacheInfo;
import com.obmelia.drmagent.v2.DRMCacheState;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMUtilities;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CacheManager {
   /**
    * Read by fileFor on every call, so changing it sends all later file operations to the new
    * root.
    */
   public static String cacheDirectory = "/sdcard/obmelia-cache/";
   public static boolean cacheEnabled = true;
   /**
    * When true, every operation uses memoryItems and never touches the file system; storeStream
    * refuses to work in this mode.
    */
   public static boolean inMemoryMode;
   public static String defaultKey = "__DEFAULT__";
   /**
    * A ReentrantLock, so a thread that holds it can call store, contains or load again without
    * deadlocking, as the index update in store and the pruning in loadIndex do.
    */
   private static Lock cacheLock = new ReentrantLock();
   /**
    * Copies of persistent items made by store, which load returns before looking at the file;
    * delete drops entries here.
    */
   private static Map<String, CacheItem> itemCache = new HashMap();
   /**
    * Synchronized on its own and used outside cacheLock, so download bookkeeping never waits on
    * file work.
    */
   private static Set<String> inProgressDownloads = Collections.synchronizedSet(new HashSet());
   private static Map<String, CacheItem> memoryItems = new HashMap();
   /**
    * Set by getCacheInfo and read by getCurrentCacheSize; it stays null until a media-info entry
    * has been described.
    */
   private static String lastCacheInfoName = null;

   public static void clear() {
      // The lock is taken with a plain lock(), not the 15 second timeout of acquireLock, so clear
      // waits for as long as it takes.
      cacheLock.lock();
      itemCache.clear();

      try {
         if(inMemoryMode) {
            memoryItems.clear();
         } else {
            File cacheDir = new File(cacheDirectory);
            if(cacheDir.exists()) {
               // Removes what lies under the root, including "cache.idx" and the seven-level
               // directories that fileFor builds.
               DRMUtilities.clearDirectory(cacheDir);
            }
         }
      } finally {
         cacheLock.unlock();
      }

   }

   public static boolean contains(String cacheName) {
      boolean found;
      // In memory mode the map is read without taking the lock; in file mode the answer is only
      // whether the mapped file exists, not whether it can be parsed.
      if(inMemoryMode) {
         found = memoryItems.containsKey(cacheName);
      } else {
         Lock locker = acquireLock();

         try {
            File file = fileFor(cacheName);
            found = file.exists();
         } finally {
            locker.unlock();
         }
      }

      return found;
   }

   public static boolean startDownload(String cacheName) {
      // Set.add returns false when the name is already registered, so only the first of two
      // concurrent callers gets true.
      boolean wasNotInProgress = inProgressDownloads.add(cacheName);
      if(!wasNotInProgress) {
         DRMUtilities.logWarning("CacheManager", "Attempting to download the same item again: %s.", cacheName);
      }

      return wasNotInProgress;
   }

   public static boolean finishDownload(String cacheName) {
      // Returns true only for a name that startDownload registered and that has not been finished
      // since.
      boolean wasInProgress = inProgressDownloads.remove(cacheName);
      if(!wasInProgress) {
         DRMUtilities.logWarning("CacheManager", "Attempting to mark as finished an item that was either not started, or already finished: %s.", cacheName);
      }

      return wasInProgress;
   }

   public static boolean isDownloading(String cacheName) {
      return inProgressDownloads.contains(cacheName);
   }

   public static void store(CacheItem item) {
      long start = System.currentTimeMillis();
      String name = item.cacheName;
      Lock locker = acquireLock();

      try {
         if(inMemoryMode) {
            if(item.getCacheItemType() == CacheItemType.CACHED_MEDIA_CONTENT) {
               CachedMediaContent content = (CachedMediaContent)item;
               // 500000 bytes is only a warning threshold; the item is stored anyway.
               if(content.getBodySize() > 500000) {
                  DRMUtilities.logWarning("CacheManager", "Attempting to store more than 500kb into in-memory cache - is this really what you want to do?", new Object[0]);
               }
            }

            // A second store under the same name replaces the earlier item, and only a warning is
            // logged.
            CacheItem previous = memoryItems.put(item.cacheName, item);
            if(previous != null) {
               DRMUtilities.logWarning("CacheManager", "In-memory cache put resulted in collision", new Object[0]);
            }
         } else {
            if(item.getCacheItemType().isPersistent()) {
               itemCache.put(item.cacheName, item);
            }

            File cacheFile = fileFor(item.cacheName);
            // Both early returns here pass through the finally that releases the lock, but they
            // also skip the index update and the debug log below.
            if(cacheFile.exists() && !item.allowOverwrite) {
               DRMUtilities.logWarning("CacheManager", "Cached file %s already exists, will not overwrite : ", item.cacheName, item);
               return;
            }

            if(!prepareFile(item.cacheName, cacheFile)) {
               return;
            }

            DataOutputStream out = null;

            try {
               // The buffer is sized from the item's estimate; writeHeader writes the bytes, and
               // its first int is what readItemType later reads back as the type.
               out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(cacheFile), item.getEstimatedSize()));
               item.writeHeader(out);
               out.flush();
            } finally {
               if(out != null) {
                  out.close();
               }

            }
         }
      } catch (IOException e) {
         DRMUtilities.logErrorWithCause("CacheManager", "Error while storing cache item: " + e.getMessage(), e);
         // Deletes the partly written file so that a later load does not parse a truncated entry.
         remove(item.cacheName);
         return;
      } finally {
         locker.unlock();
      }

      // The index is updated after the store lock has been released, under the lock taken again.
      // The name is added to "cache.idx" only if it was not already there, so storing the same
      // info twice does not rewrite the index.
      if(item.getCacheItemType() == CacheItemType.CACHED_MEDIA_INFO) {
         Lock indexLocker = acquireLock();

         try {
            CacheIndex index = loadIndex();
            if(index == null) {
               index = new CacheIndex();
            }

            if(index.cacheNames.add(item.cacheName)) {
               // Called while this thread still holds the reentrant lock, so the nested store
               // takes it again and releases it one level.
               store(index);
            }
         } finally {
            indexLocker.unlock();
         }
      }

      DRMUtilities.logDebug("CacheManager", "Cache data %s stored in %d ms : ", item.cacheName, Long.valueOf(System.currentTimeMillis() - start), item);
   }

   public static void storeStream(CachedMediaContent item, InputStream inputStream, int totalBytes) throws InterruptedException {
      long start = System.currentTimeMillis();
      String name = item.cacheName;
      Lock locker = acquireLock();

      try {
         if(inMemoryMode) {
            throw new UnsupportedOperationException("Storing from stream is not supported by in-memory cache");
         }

         File cacheFile = fileFor(item.cacheName);
         // Unlike store, an existing file is never overwritten here, whatever allowOverwrite says.
         if(cacheFile.exists()) {
            DRMUtilities.logWarning("CacheManager", "Cached file already exists, will not overwrite:" + item.cacheName, new Object[0]);
            return;
         }

         if(!prepareFile(item.cacheName, cacheFile)) {
            return;
         }

         try {
            // Content is copied from the input stream through a fixed buffer of 51200 bytes.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(cacheFile), 51200));

            try {
               item.writeStream(out, inputStream, totalBytes);
               out.flush();
            } finally {
               out.close();
            }
         } catch (InterruptedException e) {
            DRMUtilities.logError("CacheManager", "Interrupted while storing cached media content");
            remove(item.cacheName);
            throw e;
         } catch (DRMAgentException e) {
            DRMUtilities.logErrorWithCause("CacheManager", "Error while storing cached media content: " + e.getMessage(), e);
            remove(item.cacheName);
            throw e;
         } catch (IOException e) {
            DRMUtilities.logErrorWithCause("CacheManager", "Error while storing cached media content: " + e.getMessage(), e);
            remove(item.cacheName);
            throw new DRMAgentException("Error while storing cached media content: " + e.getMessage(), DRMError.IO_HTTP_READ_ERROR, e);
         } catch (Exception e) {
            DRMUtilities.logErrorWithCause("CacheManager", "Error while storing cached media content: " + e.getMessage(), e);
            remove(item.cacheName);
            throw new DRMAgentException("Error while storing cached media content: " + e.getMessage(), DRMError.CACHE_CONSISTENCY_ERROR, e);
         }
      } finally {
         locker.unlock();
      }

      DRMUtilities.logDebug("CacheManager", "Cached data %s stored in %d ms : %s", item.cacheName, Long.valueOf(System.currentTimeMillis() - start), item);
   }

   /**
    * Returns false only when the parent directories or the file cannot be created. An existing
    * file counts as success, and FileOutputStream then truncates it.
    */
   private static boolean prepareFile(String name, File cacheFile) {
      boolean success = true;

      try {
         if(!cacheFile.getParentFile().exists() && !cacheFile.getParentFile().mkdirs()) {
            DRMUtilities.logError("CacheManager", "Could not create parent directory structure");
            success = false;
         } else if(!cacheFile.exists() && !cacheFile.createNewFile()) {
            DRMUtilities.logError("CacheManager", "Could not create cache file");
            success = false;
         }
      } catch (IOException e) {
         DRMUtilities.logErrorWithCause("CacheManager", "Error while creating cache file " + name, e);
         success = false;
      }

      return success;
   }

   private static CacheItem load(String cacheName) {
      Lock locker = acquireLock();

      try {
         if(inMemoryMode) {
            CacheItem item = memoryItems.get(cacheName);
            if(item == null) {
               DRMUtilities.logDebug("CacheManager", "Cache file for CacheItem name %s does not exist", cacheName);
            }

            return item;
         }

         // Persistent items kept by store are returned from memory, so a file changed on disk
         // after it was stored is not reread.
         CacheItem cached = itemCache.get(cacheName);
         if(cached != null) {
            return cached;
         }

         File cacheFile = fileFor(cacheName);
         if(!cacheFile.exists()) {
            DRMUtilities.logDebug("CacheManager", "Cache file for CacheItem name %s does not exist", cacheName);
            return null;
         }

         FileInputStream inputStream = null;

         try {
            inputStream = new FileInputStream(cacheFile);
            // CacheItem.load reads the type from the stream and builds the matching subclass; the
            // stream is closed here only on failure.
            return CacheItem.load(inputStream);
         } catch (Exception e) {
            DRMUtilities.logErrorWithCause("CacheManager", "Error while loading cache item: " + e.getMessage(), e);
            if(inputStream != null) {
               try {
                  inputStream.close();
               } catch (IOException closeError) {
                  DRMUtilities.logErrorWithCause("CacheManager", "Error while closing stream: " + closeError.getMessage(), closeError);
               }
            }

            // An entry that cannot be parsed is deleted, so the next lookup finds nothing instead
            // of failing again.
            remove(cacheName);
            return null;
         }
      } finally {
         locker.unlock();
      }
   }

   /**
    * Takes no lock and leaves itemCache untouched. In file mode it logs an error, then deletes the
    * file, or marks it for deletion at JVM exit if the delete fails.
    */
   public static void remove(String cacheName) {
      if(inMemoryMode) {
         memoryItems.remove(cacheName);
      } else {
         DRMUtilities.logError("CacheManager", "Error loading CacheItem " + cacheName + " from cache, will remove cached item");
         File cacheFile = fileFor(cacheName);
         if(!cacheFile.delete()) {
            cacheFile.deleteOnExit();
         }
      }

   }

   /**
    * A name without "-" maps straight into cacheDirectory, as "cache.idx" does. Otherwise the
    * first part must have at least seven characters, or charAt throws
    * StringIndexOutOfBoundsException, and any part after the second is ignored. For example, with
    * root "/c/" the name "abcdefgh-xyz" maps to /c/a/b/c/d/e/f/g/xyz.
    */
   private static File fileFor(String cacheName) {
      String[] tempName = cacheName.split("-");
      Object cacheFile;
      if(tempName.length == 1) {
         cacheFile = new File(cacheDirectory, tempName[0]);
      } else {
         // the first seven characters of the first part become nested directories
         String dirNameInCache = tempName[0];
         String filename = tempName[1];
         // Adds a separator only when the root lacks a trailing slash, so "/c" and "/c/" give the
         // same path.
         String filePath = cacheDirectory + (cacheDirectory.endsWith("/")?"":"/");

         for(int i = 0; i <= 6; ++i) {
            filePath = filePath + dirNameInCache.charAt(i) + "/";
         }

         cacheFile = new File(filePath, filename);
      }

      return (File)cacheFile;
   }

   public static String makeKey(String name) {
      return makeKeyWithRange(name, "DEFAULT", (String)null);
   }

   /**
    * The directory half of the key hashes only the name, so every variant and range of one name
    * shares a directory; the file half hashes name, variant and Range value together. For example,
    * name "a", variant "DEFAULT" and a parsed Range value "bytes=0-99" hash the string
    * "aDEFAULTbytes=0-99".
    */
   public static String makeKeyWithRange(String name, String variant, String range) {
      List headers = DRMUtilities.parseHeaders(range);
      String keyLastBit = "";

      String[] header;
      // Keeps the value of the last header named exactly "Range". The match is case-sensitive,
      // unlike findHeader, and with no such header an empty string is appended.
      for(Iterator iterator = headers.iterator(); iterator.hasNext(); keyLastBit = "Range".equals(header[0])?header[1]:keyLastBit) {
         header = (String[])iterator.next();
      }

      String key = name + (variant == null?"":variant) + keyLastBit;
      String nameHash = DRMUtilities.md5Hex(name.getBytes());
      key = DRMUtilities.md5Hex(key.getBytes());
      return nameHash + "-" + key;
   }

   public static DRMCacheInfo getCacheInfo(String cacheName) {
      try {
         CacheItem item = load(cacheName);
         Object ret = null;
         // Returns null for any other item type. A missing item makes item null, and the resulting
         // NullPointerException is caught below and rethrown as IO_ERROR.
         if(item.getCacheItemType() == CacheItemType.CACHED_MEDIA_INFO) {
            CachedMediaInfo cci = (CachedMediaInfo)item;
            // COMPLETE wins even with no segments cached; otherwise one or more cached segments
            // gives PARTIAL, and zero gives NONE.
            DRMCacheState cacheState = cci.isComplete()?DRMCacheState.COMPLETE:(cci.getCachedSegmentCount() > 0?DRMCacheState.PARTIAL:DRMCacheState.NONE);
            ArrayList audioTracks = new ArrayList();
            Iterator audioIterator = cci.getAudioTracks().values().iterator();

            CachedMediaInfo.AudioTrack2 at;
            while(audioIterator.hasNext()) {
               at = (CachedMediaInfo.AudioTrack2)audioIterator.next();
               audioTracks.add(at.getTrack());
            }

            ArrayList subtitleTracks = new ArrayList();
            Iterator subtitleIterator = cci.getSubtitleTracks().values().iterator();

            while(subtitleIterator.hasNext()) {
               CachedMediaInfo.CachedSubtitleTrack track = (CachedMediaInfo.CachedSubtitleTrack)subtitleIterator.next();
               subtitleTracks.add(track.getTrack());
            }

            // Recorded only for a media-info entry that reached this point, and later used by
            // getCurrentCacheSize.
            lastCacheInfoName = cacheName;
            ret = new DRMCacheInfo(cci.rootUrl.toURI(), cacheState, cci.getVideoTrack().getQualityLevel(), audioTracks, subtitleTracks, 0L, (long)cci.getTotalDuration(), (long)cci.getCachedDuration(), cci.getLastRead(), cci.getLastWrite());
         }

         return (DRMCacheInfo)ret;
      } catch (Exception e) {
         throw new DRMAgentException("Unable to load cache information: " + e.getMessage(), DRMError.IO_ERROR, e);
      }
   }

   public static CachedMediaContent createMediaContent(String cacheName, String contentType, int bodySize, byte[] body) {
      List headers = DRMUtilities.parseHeaders((String)null);
      CachedMediaContent mediaContent = new CachedMediaContent();
      mediaContent.cacheName = cacheName;
      // Always reports a 200 response with no header text.
      mediaContent.responseCode = 200;
      mediaContent.responseHeaders = null;
      mediaContent.totalBytes = bodySize;
      mediaContent.setBodySize(bodySize);
      mediaContent.setData(body);
      mediaContent.contentType = contentType;
      // A non-empty header list takes the byte range and total from the headers; otherwise the
      // total is the body length, and a null body leaves the value set just above.
      if(!headers.isEmpty()) {
         applyRangeHeaders(mediaContent, headers);
      } else if(body != null) {
         mediaContent.totalBytes = body.length;
      }

      return mediaContent;
   }

   /**
    * Content-Range takes precedence over Content-Length, and a header list with neither throws
    * RuntimeException. For "bytes 0-99/1000" the result is from 0, to 99, total 1000.
    * Content-Length 1000 gives from 0, to 1000 and total 1000, so in that case to equals the
    * length, not the last index.
    */
   private static void applyRangeHeaders(CachedMediaContent mediaContent, List<String[]> headers) {
      String[] rangeHeader = findHeader("Content-Range", headers);
      long from = -1L;
      long to = -1L;
      long totalBytes = -1L;
      if(rangeHeader == null) {
         rangeHeader = findHeader("Content-Length", headers);
         if(rangeHeader == null) {
            throw new RuntimeException("Could not find any usable headers");
         }

         totalBytes = Long.parseLong(rangeHeader[1]);
         from = 0L;
         to = totalBytes;
      } else {
         Pattern pattern = Pattern.compile("bytes (\\d{1,20})-(\\d{1,20})/(\\d{1,20})");
         Matcher matcher = pattern.matcher(rangeHeader[1]);
         // A Content-Range value that does not match leaves from, to and total at -1. The pattern
         // admits up to 20 digits, so a value above Long.MAX_VALUE makes parseLong throw
         // NumberFormatException.
         if(matcher.matches()) {
            from = Long.parseLong(matcher.group(1));
            to = Long.parseLong(matcher.group(2));
            totalBytes = Long.parseLong(matcher.group(3));
         }
      }

      mediaContent.totalBytes = totalBytes;
      mediaContent.from = from;
      mediaContent.to = to;
   }

   /**
    * Returns the first header whose name matches ignoring case, or null when none matches.
    */
   private static String[] findHeader(String name, List<String[]> headers) {
      Iterator iterator = headers.iterator();

      String[] header;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         header = (String[])iterator.next();
      } while(!name.equalsIgnoreCase(header[0]));

      return header;
   }

   /**
    * Returns the shared lock already held, so the caller must unlock it in a finally. Both a
    * timeout after 15000 ms and an interrupt are reported as DRMAgentException with IO_ERROR.
    */
   private static Lock acquireLock() {
      long start = System.currentTimeMillis();

      try {
         if(!cacheLock.tryLock(15000L, TimeUnit.MILLISECONDS)) {
            DRMUtilities.logError("CacheManager", "Could not obtain cache locker lock before timeout");
            throw new DRMAgentException("Could not obtain cache locker lock before timeout", DRMError.IO_ERROR);
         }
      } catch (InterruptedException e) {
         DRMUtilities.logErrorWithCause("CacheManager", "Interrupted while obtaining cache locker lock", e);
         throw new DRMAgentException("Interrupted while obtaining cache locker lock", DRMError.IO_ERROR);
      }

      return cacheLock;
   }

   /**
    * Any failure gives 0, such as a null name, a missing or empty file, or an unreadable type, and
    * a type other than the two below also gives 0. Content entries count their own file length.
    */
   public static long calculateSize(String cacheName) {
      long size = 0L;
      long start = System.currentTimeMillis();

      try {
         final File cacheFile = fileFor(cacheName);
         CacheItemType type = readItemType(cacheFile);
         switch(type) {
         case CACHED_MEDIA_CONTENT:
            size = cacheFile.length();
            break;
         case CACHED_MEDIA_INFO:
            // A media-info entry is sized as the sum of the lengths of the other files in its
            // directory, which fileFor shares among all keys of the same name. Only direct entries
            // are counted, and the info file itself is left out.
            File[] files = cacheFile.getParentFile().listFiles(new FileFilter() {
               @Override
               public final boolean accept(File file) {
                  return !file.equals(cacheFile);
               }
            });
            if(files != null) {
               long t = 0L;

               for(int i = 0; i < files.length; ++i) {
                  File partFile = files[i];
                  t += partFile.length();
               }

               size = t;
            }
         }
      } catch (Exception e) {
         DRMUtilities.logErrorWithCause("CacheManager", "Error occurred while calculating space occupied: " + e.getMessage(), e);
         return 0L;
      }

      long finish = System.currentTimeMillis();
      DRMUtilities.logInfo("CacheManager", "Calculated space occupied by %s completed in %d ms", cacheName, Long.valueOf(finish - start));
      return size;
   }

   public static long getCurrentCacheSize() {
      // Before any successful getCacheInfo the name is null, fileFor fails, and calculateSize
      // returns 0.
      return calculateSize(lastCacheInfoName);
   }

   private static CacheItemType readItemType(File cacheFile) throws Exception {
      DataInputStream inputStream = null;

      CacheItemType type;
      try {
         inputStream = new DataInputStream(new FileInputStream(cacheFile));
         // The type is the first four bytes of the file, read as a big-endian int; an empty file
         // throws EOFException.
         int typeValue = inputStream.readInt();
         type = CacheItemType.fromOrdinal(typeValue);
      } finally {
         if(inputStream != null) {
            inputStream.close();
         }

      }

      return type;
   }

   /**
    * Works in two locked phases, and the lock is released between them.
    */
   public static void delete(String cacheName) {
      Lock locker = acquireLock();
      File cacheFile = null;

      try {
         if(inMemoryMode) {
            memoryItems.remove(cacheName);
         } else {
            if(itemCache.containsKey(cacheName)) {
               itemCache.remove(cacheName);
            }

            cacheFile = fileFor(cacheName);
            if(cacheFile.exists() && !cacheFile.delete()) {
               cacheFile.deleteOnExit();
            }
         }
      } finally {
         locker.unlock();
      }

      // The second phase empties the directory holding the deleted file, which in the keyed layout
      // removes every other entry made from the same name.
      Lock locker2 = acquireLock();

      try {
         if(inMemoryMode) {
            // Returning here keeps cacheFile, which stays null in memory mode, from being
            // dereferenced.
            return;
         }

         File parentDir = cacheFile.getParentFile();
         if(parentDir.exists()) {
            DRMUtilities.clearDirectory(parentDir);
         }
      } finally {
         locker2.unlock();
      }

   }

   /**
    * Returns null both when nothing is stored under the name and when the stored item has another
    * type; the two cases differ only in the logged text.
    */
   public static CachedMediaContent getMediaContent(String cacheName) {
      CachedMediaContent result = null;
      CacheItem item = load(cacheName);
      if(item instanceof CachedMediaContent) {
         result = (CachedMediaContent)item;
      } else {
         DRMUtilities.logWarning("CacheManager", "Loaded CacheItem %s, expected CachedMediaContent but it is %s", cacheName, item == null?"null":item.getCacheItemType().name());
      }

      return result;
   }

   public static CachedMediaInfo getContentInfo(String cacheName) {
      CachedMediaInfo result = null;
      CacheItem item = load(cacheName);
      if(item instanceof CachedMediaInfo) {
         result = (CachedMediaInfo)item;
      } else {
         DRMUtilities.logWarning("CacheManager", "Loaded CacheItem %s, expected CachedContentInfo but it is %s", cacheName, item == null?"null":item.getCacheItemType().name());
      }

      return result;
   }

   public static CacheIndex loadIndex() {
      CacheIndex result = null;
      DRMUtilities.logDebug("CacheManager", "Loading cache index");
      // The name has no "-", so the index file sits directly in cacheDirectory.
      CacheItem item = load("cache.idx");
      if(item instanceof CacheIndex) {
         result = (CacheIndex)item;
         DRMUtilities.logDebug("CacheManager", "Cache index loaded: " + result);
         // prune names whose cache entries no longer exist, at most once an hour
         if(result.getLastWrite() < System.currentTimeMillis() - 3600000L) {
            Lock locker = acquireLock();

            try {
               boolean removed = false;
               ArrayList removedItems = new ArrayList();
               Iterator iterator = result.cacheNames.iterator();

               while(iterator.hasNext()) {
                  String itemName = (String)iterator.next();
                  // contains takes the same lock again, which works only because the lock is
                  // reentrant.
                  if(!contains(itemName)) {
                     removedItems.add(itemName);
                     removed = true;
                  }
               }

               if(removed) {
                  if(result.cacheNames.removeAll(removedItems)) {
                     // Writes the shortened index back through store, which in file mode
                     // overwrites the existing file only if the index allows it.
                     store(result);
                  }

                  // Set after the store, so the new time is held only on this object unless it is
                  // stored again.
                  result.setLastWrite(System.currentTimeMillis());
               }
            } finally {
               locker.unlock();
            }
         }
      } else {
         DRMUtilities.logWarning("CacheManager", "Loaded CacheItem %s, expected CachedItemNames but it is %s", "cache.idx", item == null?"null":item.getCacheItemType().name());
      }

      return result;
   }

   public static CachedMediaContent createMediaContentFromBuffer(String cacheName, String contentType, int responseCode, String responseHeaders, int contentLength, ByteBuffer data) {
      // Unlike createMediaContent, the real response headers are parsed, so a Content-Range or
      // Content-Length in them sets the range and total.
      List headers = DRMUtilities.parseHeaders(responseHeaders);
      CachedMediaContent mediaContent = new CachedMediaContent();
      mediaContent.cacheName = cacheName;
      mediaContent.responseCode = responseCode;
      mediaContent.responseHeaders = responseHeaders;
      mediaContent.setBodySize(contentLength);
      mediaContent.setDataBuffer(data);
      mediaContent.contentType = contentType;
      if(!headers.isEmpty()) {
         applyRangeHeaders(mediaContent, headers);
      } else if(data != null) {
         // With no headers the total is the declared contentLength, not the size of the buffer.
         mediaContent.totalBytes = contentLength;
      }

      return mediaContent;
   }
}
