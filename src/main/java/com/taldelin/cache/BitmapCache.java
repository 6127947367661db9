/*
 * Keeps decoded bitmaps in memory under string keys, as a process-wide singleton reached through
 * getInstance. The backing store is chosen by SDK level: below Honeycomb it is a map of soft
 * references that the collector may clear. From Honeycomb on it is an LruCache whose budget is an
 * eighth of the app's memory class, counted in pixel bytes. A second soft-reference map, reached
 * through putIndexed, getIndexed and clearIndexed, sits beside the main store in both modes. A
 * missing store is rebuilt on demand, and the clear and remove paths recycle soft-referenced
 * bitmaps, which leaves them unusable to anyone still holding them.
 */
package com.taldelin.cache;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.taldelin.HBOApplication;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BitmapCache {
	
	//----------------------------------------------------
	// Attributes
	//----------------------------------------------------
	
	public static final int MODE_LRU = 0;
	public static final int MODE_SOFT = 1;
	
	@SuppressWarnings("unused")
	private static final String TAG = "BitmapCache";
	
	private static volatile BitmapCache instance = null;
	/**
	 * indexedReferences serves the indexed methods in both modes, while softReferences is created
	 * only below Honeycomb and lruCache only from Honeycomb on, so one of those two stays null for
	 * the life of the process.
	 */
	private HashMap<String, SoftReference<Bitmap>> indexedReferences, softReferences;
	private LruCache<String, Bitmap> lruCache;
	
	//----------------------------------------------------
	// Constructor(s)
	//----------------------------------------------------
	
	private BitmapCache() {
		
		// initCache picks the backing store once, from the device's SDK level.
		initCache();
	}
	
	//----------------------------------------------------
	// Creational
	//----------------------------------------------------
	
	public static BitmapCache getInstance() {
		
		if (instance == null) {
			instance = new BitmapCache();
		}
		
		return instance;
	}
	
	//----------------------------------------------------
	// Initialization
	//----------------------------------------------------
	
	private void initCache() {
		
		// getMemoryClass returns the per-app heap limit in megabytes; with 64 the budget computed
		// below is 64*1024*1024/8 = 8,388,608 bytes.
		final ActivityManager am = (ActivityManager)HBOApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		// The LRU budget is an eighth of the app's memory class, in bytes.
		final int cacheBytes = am.getMemoryClass() * 1024 * 1024 / 8;
		
		// Below Honeycomb soft references back the main cache; from Honeycomb on an LRU bounded by
		// the bytes of its bitmaps is used instead.
		if (!usesSoftReferences()) {
			
			// The LRU cache holds at most cacheBytes of bitmap pixels
			lruCache = new LruCache<String, Bitmap>(cacheBytes) {

				@Override
				protected int sizeOf(String key, Bitmap value) {
					// Size is counted in bytes to match the byte budget: a 100x100 ARGB_8888
					// bitmap has 400 row bytes, so it counts 400*100 = 40,000.
					return value.getRowBytes() * value.getHeight();
				}

				// LruCache calls this whenever an entry leaves the cache, whether by eviction,
				// remove, replacement or evictAll.
				@Override
				protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
					
					if (usesSoftReferences()) {
						oldValue.recycle();
					}
				}
			};
		}
		else {
			
			softReferences = new HashMap<String, SoftReference<Bitmap>>();
			// The indexed map is created here only in soft mode; in LRU mode putIndexed or
			// getIndexed create it on first use.
			initIndexedCache();
		}
	}

	//----------------------------------------------------
	// Public Methods
	//----------------------------------------------------
	
	public void put(final String key, final Bitmap bitmap) {
		
		// Null keys or bitmaps are ignored without any signal to the caller.
		if (bitmap == null || key == null) {
			return;
		}
		
		if (usesSoftReferences()) {
			
			if (softReferences == null) {
				initCache();
			}
			
			// An existing live entry wins, so a put for a key whose bitmap is still reachable is
			// dropped. A cleared soft reference or, in LRU mode, a recycled bitmap reads as a miss
			// and gets overwritten.
			if (get(key) == null) {
				softReferences.put(key, new SoftReference<Bitmap>(bitmap));
			}
		}
		else {
			
			if (lruCache == null) {
				initCache();
			}
			
			if (get(key) == null) {
				lruCache.put(key, bitmap);
			}
		}
	}
	
	/**
	 * Returns null for a null key, a missing key, a soft reference the collector has cleared, or,
	 * in LRU mode, a recycled bitmap.
	 */
	public Bitmap get(final String key) {
				
		Bitmap rval = null;
		
		if (key == null) {
			return null;
		}
		
		// get and clearAll share this class-level lock; put and remove do not take it.
		synchronized (BitmapCache.class) {
			
			if (usesSoftReferences()) {
				
				if (softReferences == null) {
					// A missing store is rebuilt, and the lookup reports a miss because the new
					// store is empty.
					initCache();
					return null;
				}
				
				final SoftReference<Bitmap> softRef = softReferences.get(key);
				if (softRef != null) {
					rval = softRef.get();
				}
			}
			else {
				
				if (lruCache == null) {
					initCache();
					return null;
				}
				
				rval = lruCache.get(key);
				// LruCache.get also marks the entry as most recently used, which protects it from
				// the next eviction.
				if (rval != null && rval.isRecycled()) {
					rval = null;
				}
			}
		}
		
		return rval;
	}
	
	/**
	 * In soft mode every reachable, not yet recycled bitmap is recycled before the map is emptied,
	 * and the indexed map is cleared too; in LRU mode entries are dropped through evictAll.
	 */
	@SuppressFBWarnings("DM_GC")
	public void clearAll() {
		
		synchronized (BitmapCache.class) {
			
			if (usesSoftReferences()) {
				
				if (softReferences != null) {
				
					final Set<Map.Entry<String, SoftReference<Bitmap>>> drawableEntrySet = softReferences.entrySet();
					for (final Map.Entry<String, SoftReference<Bitmap>> entry : drawableEntrySet) {
						final SoftReference<Bitmap> drawableRef = entry.getValue();
						if (drawableRef != null) {
							final Bitmap drawableToDispose = drawableRef.get();
							if (drawableToDispose != null && !drawableToDispose.isRecycled()) {
								drawableToDispose.recycle();
							}
						}
					}
					
					softReferences.clear();
					// Requests a collection once the references are dropped; the DM_GC suppression
					// above covers this call.
					System.gc();
				}
				
				// Clearing the main store also clears the indexed store, but only in soft mode.
				clearIndexed();
			}
			else {
				
				if (lruCache != null) {
					lruCache.evictAll();
				}
			}
		}
	}
	
	// ---------------------------------------------------------
	// Methods
	// ---------------------------------------------------------
	
	private boolean usesSoftReferences() {
				
		// Checked on every call, but the SDK level is fixed for a process, so the mode never
		// changes at runtime.
		return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB;
	}
	
	public void remove(final String key) {
		
		if (key == null) {
			return;
		}
		if (usesSoftReferences()) {
			
			if (softReferences == null) {
				return;
			}
			
			// Removal in soft mode also recycles the bitmap, so a caller still holding it must not
			// draw it afterwards.
			final SoftReference<Bitmap> softRef = softReferences.remove(key);
			if (softRef != null) {
				
				final Bitmap drawableToDispose = softRef.get();
				if (drawableToDispose != null && !drawableToDispose.isRecycled()) {
					drawableToDispose.recycle();
				}
			}
		}
		else {
			// LRU mode only drops the entry; this path does not recycle the bitmap.
			lruCache.remove(key);
		}
	}
	
	/**
	 * Repeated calls keep the existing indexed map and its contents.
	 */
	public void initIndexedCache() {
		
		if (indexedReferences == null) {
		
			indexedReferences = new HashMap<String, SoftReference<Bitmap>>();
		}
	}
	
	//----------------------------------------------------
	// Public Methods
	//----------------------------------------------------
	
	public void putIndexed(final String key, final Bitmap bitmap, final int dataSetSize) {
		
		if (bitmap == null || key == null) {
			return;
		}
		
		if (indexedReferences == null) {
			initIndexedCache();
		}
		
		// As in put, an existing live entry for the key is kept; the map's own monitor guards the
		// write.
		if (getIndexed(key, dataSetSize) == null) {
			synchronized (indexedReferences) {
				indexedReferences.put(key, new SoftReference<Bitmap>(bitmap));
			}
		}
	}
	
	public Bitmap getIndexed(final String key, final int dataSetSize) {
				
		if (key == null) {
			return null;
		}
		if (indexedReferences == null) {
			// A missing map is created and the lookup reports a miss.
			initIndexedCache();
			return null;
		}
		else {
			synchronized (indexedReferences) {
				
				final SoftReference<Bitmap> softRef = indexedReferences.get(key);
				if (softRef != null) {
					return softRef.get();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Recycles every reachable bitmap in the indexed map before emptying it, so bitmaps handed out
	 * earlier by getIndexed become unusable.
	 */
	@SuppressFBWarnings("DM_GC")
	public void clearIndexed() {
				
		if (indexedReferences != null) {
			
			final Set<Map.Entry<String, SoftReference<Bitmap>>> drawableEntrySet = indexedReferences.entrySet();
			for (final Map.Entry<String, SoftReference<Bitmap>> entry : drawableEntrySet) {
				final SoftReference<Bitmap> drawableRef = entry.getValue();
				if (drawableRef != null) {
					final Bitmap drawableToDispose = drawableRef.get();
					if (drawableToDispose != null && !drawableToDispose.isRecycled()) {
						drawableToDispose.recycle();
					}
				}
			}
			
			indexedReferences.clear();
			System.gc();
		}
	}
	
}
