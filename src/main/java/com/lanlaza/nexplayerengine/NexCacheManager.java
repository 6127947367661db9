package com.lanlaza.nexplayerengine;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages cache information for the NexPlayer predownload function. The NexPlayer engine requires an absolute local path and, for this reason, 
 * local cache entries have to be managed by the application and indicated to it. Rules for the local cache path are application dependent and should take in 
 * consideration whether the data should only be accessed by the application itself.
 */
@SuppressWarnings("WeakerAccess")
public class NexCacheManager {
	private static final String TAG = "NexCacheManager";
    /**
	 * Root cache directory in which every cache entry gets its own sub-directory.
	 * 
	 */
	public static String sCacheDirectory;

	/**
	 * Generates the name to be used for local caching by the Cache Manager, as a SHA-1 hash of the given content URL. 
	 * 
	 * @param uri A URL instance representing the content to be cached.
	 * @return The cache name
	 * 
	 */
	public static String makeCacheName (URL uri) {
		// The cache name depends only on the URL text, so the same URL always maps to the same
		// entry.
		return NexUtils.sha1 (uri.toString().getBytes());
	}


	/**
	 * Internal cache manager helper structure, used to manage locally cached resources as caching and retrieval are delegated to the application. 
	 * 
	 */
	public static class NexCacheInfo {

		/**
		 * Source asset URL of the cached asset.
		 * 
		 */
		public URL mURL;

		/**
		 * Local caching path of the cached data.
		 * 
		 */
		public String mCachedDataFile;

		/**
		 * Cache entry name used by the application. 
		 * 
		 */
		public String mCacheName;

		/**
		 * Total size of the original asset. Used to determine the caching status (partially or completely cached).
		 * 
		 */
		public long mTotalSize;

		/**
		 * Amount of data currently present in the local cache. Used to determine the caching status (partially or completely cached).
		 * 
		 */
		public long mReceivedSize;

		/**
		 * Determines the asset full availability in local cache. Uses the mCachedDataFile, mReceivedSize and mTotalSize class fields to determine whether the full asset is cached or not.
		 *    
		 * @return true when the content is fully cached.
		 */
		public boolean isFullyCached () {
			boolean isFullyCached = false;				
			// A null mCachedDataFile throws here.
			File dataFile = new File (mCachedDataFile);
			Log.d(TAG, "Evaluating cache status for: " + mURL);
			Log.d(TAG, "Cache data file: " + mCachedDataFile);
			if (! dataFile.exists()) {
				Log.d(TAG, "Data file " + dataFile.getAbsolutePath() + " does not exist");
			} else {
				long currentDataSize = dataFile.length ();
				Log.v(TAG, "Cached data file sizes: " + mReceivedSize + "/" + mTotalSize + "/" + currentDataSize);
				// Only the stored sizes decide the result; the file length on disk is logged but
				// not compared, and a zero size never counts as cached.
				if (mReceivedSize != 0 && mReceivedSize == mTotalSize) {
					Log.d(TAG, "Received vs total size matches, suggesting a fully cached file");				 
					isFullyCached = true;
				}
			}
			return isFullyCached;

		}		

		/**
		 * Returns the local cached data file.
		 * 
		 * @return The file pointed by this class cached data file. 
		 * @throws URISyntaxException
		 */
		public File getCachedDataFile () throws URISyntaxException {
			return new File (mCachedDataFile);
		}

		@Override
		public String toString() {
			return "NexCacheInfo{" +
				"mCachedDataFile='" + mCachedDataFile + '\'' +
				", mCacheName='" + mCacheName + '\'' +
				", mURL=" + mURL +
				", mTotalSize=" + mTotalSize +
				", mReceivedSize=" + mReceivedSize +
				'}';
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof NexCacheInfo)) return false;
            
			NexCacheInfo that = (NexCacheInfo) o;
                
			// All five fields take part, matching hashCode, so two entries at different progress
			// are not equal.
			if (mReceivedSize != that.mReceivedSize) return false;
			if (mTotalSize != that.mTotalSize) return false;
			if (mCacheName != null ? !mCacheName.equals(that.mCacheName) : that.mCacheName != null)
				return false;
			if (mCachedDataFile != null ? !mCachedDataFile.equals(that.mCachedDataFile) : that.mCachedDataFile != null)
				return false;
			return !(mURL != null ? !mURL.equals(that.mURL) : that.mURL != null);

		}

		@Override
		public int hashCode() {
			int result = mCacheName != null ? mCacheName.hashCode() : 0;
			result = 31 * result + (mURL != null ? mURL.hashCode() : 0);
			result = 31 * result + (int) (mTotalSize ^ (mTotalSize >>> 32));
			result = 31 * result + (int) (mReceivedSize ^ (mReceivedSize >>> 32));
			result = 31 * result + (mCachedDataFile != null ? mCachedDataFile.hashCode() : 0);
			return result;
		}
	}


	/**
	 * Resolves the physical cache file, located at &lt;sCacheDirectory&gt;/&lt;cacheName&gt;/&lt;cacheName&gt;.info.
	 * 
	 * @param cacheName Cache name.
	 * @return A file handle to the corresponding cache name. 
	 */
	private static File createCacheFile (String cacheName) {
		// A separator is added only when the root lacks a trailing slash, so "/c" and "/c/" give
		// the same path; a null sCacheDirectory throws.
		String fullPath = sCacheDirectory + (sCacheDirectory.endsWith("/") ? "" : "/") + cacheName + "/" + cacheName + ".info";
		return new File  (fullPath);
	}

	/**
	 * Retrieves a list of disk cached assets based on the physical .info files located in cache directory indicated by {@link com.lanlaza.nexplayerengine.NexCacheManager#sCacheDirectory NexCacheManager.sCacheDirectory}   
     * 
	 * @return A List of NexCacheInfo instances, or null on error.
	 */
	@SuppressWarnings("TryWithIdenticalCatches")
	public static List<NexCacheInfo> retrieveNexCacheInfo () {
		try {
			List<NexCacheInfo> cached = new ArrayList<NexCacheInfo> ();
			Log.d (TAG, "retrieveNexCacheInfo with cache root (sCacheDirectory)= " +  sCacheDirectory);
			File cacheDir = new File (sCacheDirectory);
			if (cacheDir.exists()) {
				if (! cacheDir.isDirectory()) {
					Log.e (TAG, "Cache root directory is actually a file! (" +  sCacheDirectory + ")");

				}
				// listFiles returns null if the root is a file, which throws and ends in the null
				// return below.
				for (File f: cacheDir.listFiles()) {
					if (! f.isDirectory()) {
						continue;
					}
					Log.d (TAG, "Found cached directory: " +  f.getName());
					// Each sub-directory name is taken as a cache name; directories without a
					// readable .info file are skipped, and unreadable ones have their .info
					// deleted by the loader.
					NexCacheInfo info = NexCacheManager.loadNexCacheInfo (f.getName());
					if (info != null) {
						Log.d (TAG, "Adding Cached content " + f.getName() + " to cache!");
						cached.add (info);
					} else {
						Log.d (TAG, "Cached directory " + f.getName() + " discarded!");
					}
				}
				Log.d (TAG, "Found total cached content = " +  cached.size());
			}

			// Returns an empty list, not null, when the cache root does not exist.
			return cached;
		} catch (Exception e) {
			Log.e (TAG, e.getMessage(), e);
			try {
				return null;
			} catch (Exception ex) {
				Log.e (TAG, e.getMessage(), ex);
				return null;
			}
		}
	}
 
	/**
	 * Checks whether a cached entry already exists or not. 
	 * 
	 * @param cacheName NexCacheInfo's cache name
	 * 
	 * @return true if file already exists, false otherwise.
	 */
	public static boolean isCached (String cacheName) {
		final File cached = NexCacheManager.createCacheFile (cacheName);
		// Only the .info file is checked, not the data file or its size.
		return cached.exists();
	}

	/**
	 * A factory method building a valid (populated) NexCacheInfo object.
	 * 
	 * @param cacheName A cache name, usually obtained by the {@link com.lanlaza.nexplayerengine.NexCacheManager#makeCacheName(URL) NexCacheManager.makeCacheName} method.
	 * @param mediaURL Source URL for the content being cached.
	 * @return A valid NexCacheInfo instance.
	 */
	public static NexCacheInfo createNexCacheInfo (String cacheName, URL mediaURL) {
		Log.d (TAG, "Creating NexCacheInfo: " + cacheName + "; URL: " + mediaURL.toString());
		NexCacheInfo cached = new NexCacheInfo ();
		cached.mURL = mediaURL;
		cached.mCacheName = cacheName;
		final File cachedDataFile = NexCacheManager.createCacheFile (cacheName);      
		// The data file sits next to the .info file, as <name>.info.data in the same directory.
		cached.mCachedDataFile = cachedDataFile.getAbsolutePath() + ".data";
		
		// Both sizes start at zero, so a new entry never reads as fully cached.
		cached.mReceivedSize = 0;
		cached.mTotalSize = 0;
		return cached;
	}

	/**
	 * Deletes a cached entry from disk. 
	 * 
	 * @param cacheName Cache name for the cached asset. 
	 */
	public static void clearNexCacheInfo (String cacheName) {
		Log.d (TAG, "Deleting NexCacheInfo: " + cacheName);
		 File cacheInfoFile = NexCacheManager.createCacheFile (cacheName);
		 File cacheDirectory = null;
		 if (cacheInfoFile.exists()) {
			 // The directory is remembered only when one of its files exists, so a directory with
			 // neither file is left in place.
			 cacheDirectory = new File (cacheInfoFile.getParent());
			 if (! cacheInfoFile.delete()) {
			    	cacheInfoFile.deleteOnExit();
			    }			 
		 }
		 // Logged even if deletion was deferred to process exit.
		 Log.v (TAG, ".info file deleted for " + cacheName);

	    File dataFile = new File (NexCacheManager.createCacheFile (cacheName).getAbsolutePath() + ".data");
	    if (dataFile.exists()) {
	    	cacheDirectory = new File (dataFile.getParent());
	    	if (!dataFile.delete()) {
	    		dataFile.deleteOnExit();
	    	}    	
	    }
	    Log.v (TAG, ".data file deleted for " + cacheName);

	    if (cacheDirectory != null && cacheDirectory.exists()) {
	    	// Fails, and is deferred, while other files remain in the directory.
	    	if (! cacheDirectory.delete()) {
 				cacheDirectory.deleteOnExit();
 	    	}	
	    }
	    Log.v (TAG, "Directory file deleted for " + cacheName);
	}

	/**
	 * Serializes a NexCacheInfo object to a disk file. If writing fails, the cache file is removed. 
	 * 
	 * @param cacheName Cache name.
	 * @param nexCacheInfo Instance of a NexCacheInfo.
	 */
	@SuppressWarnings("TryFinallyCanBeTryWithResources")
	public static void storeNexCacheInfo (String cacheName, NexCacheInfo nexCacheInfo) {         
		Log.d (TAG, "Store NexCacheInfo in cache: " + nexCacheInfo.mCacheName);   
		Log.v (TAG, "Entry: " + nexCacheInfo);   
		DataOutputStream out = null;
		final File cacheFile = NexCacheManager.createCacheFile (cacheName);
		try {
			// Creates the per-entry directory first, since the .info file lives inside it.
			cacheFile.getParentFile ().mkdirs ();
			cacheFile.createNewFile ();
		} catch (IOException e) {
			Log.e (TAG, "Error while creating cache file " + cacheName) ;
			return;
		}           
		try {
			// Field order must match loadNexCacheInfo: name, data file, URL, total size, received
			// size.
			out = new DataOutputStream (new BufferedOutputStream (new FileOutputStream (cacheFile))); 
			out.writeUTF (nexCacheInfo.mCacheName);
			out.writeUTF (nexCacheInfo.mCachedDataFile);
			// A null URL or string field throws here, and the partly written file is removed.
			out.writeUTF (nexCacheInfo.mURL.toString ());
			out.writeLong (nexCacheInfo.mTotalSize);
			out.writeLong (nexCacheInfo.mReceivedSize);
			out.flush ();
			out.close ();
			// Nulled so the finally block does not close the stream a second time.
			out = null;
			Log.v (TAG, "NexCacheInfo cached : " + cacheName);
		} catch (Exception ex) {
			Log.e (TAG, "Error while writing out NexCacheInfo (clearing item): " + ex.getMessage(), ex);
			if (!cacheFile.delete()) {
				cacheFile.deleteOnExit();
			}
		} finally {
			if (out != null) {
				try {
					out.close ();
				} catch (IOException e) {}
			}
		}    
	}

	/**
	 * Load a NexCacheInfo from a cache disk file.
	 * 
	 * @param cacheName Cache name unique identifier referencing a cached disk file.
	 * @return Instance of a NexCacheInfo object, null if the corresponding cache disk file isn't located (or corrupted).  
	 */
	@SuppressWarnings("TryFinallyCanBeTryWithResources")
	public static NexCacheInfo loadNexCacheInfo (String cacheName) {         
		Log.d (TAG, "Loading NexCacheInfo for directory: " + cacheName);   
		final File cacheFile = NexCacheManager.createCacheFile (cacheName);
		if (! cacheFile.exists()) {
			Log.w (TAG, "Cache file for directory "  + cacheName + " does not exist!!!");
			return null;
		} 
		DataInputStream input = null;
		try {
			NexCacheInfo cacheInfo = new NexCacheInfo ();
			input = new DataInputStream (new BufferedInputStream (new FileInputStream (cacheFile)));         
			cacheInfo.mCacheName = input.readUTF ();
			cacheInfo.mCachedDataFile = input.readUTF ();
			// A malformed URL is handled like a truncated file: the .info file is deleted and null
			// returned.
			cacheInfo.mURL = new URL (input.readUTF ());
			cacheInfo.mTotalSize = input.readLong ();
			cacheInfo.mReceivedSize = input.readLong ();
			input.close ();
			input = null;
			Log.v (TAG, "NexCacheInfo " + cacheName + "loaded!!!");          
			return cacheInfo;
		} catch (Exception e) {
			// Any read failure deletes the .info file but leaves the data file and directory.
			Log.e (TAG, "Error loading HttpCacheEntry " + cacheName + " from cache, will remove cached item");
			if (!cacheFile.delete()) {
				cacheFile.deleteOnExit();
			}
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) { /* NOP */}
			}
		}
		return null;

	}
}
