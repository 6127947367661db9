/*
 * Typed lookup of tunable settings: each PropertyKey pairs a string key with a default value, and
 * getProperty returns the matching entry from DRMUtilities.configuration's device property map, or
 * the default when there is none. The nested interfaces only group keys by playback area and hold
 * no logic. The cast is unchecked, so a stored value of the wrong type fails only where the caller
 * uses it.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer;

import com.obmelia.drmagent.v2.internal.DRMUtilities;

public final class NativePlayerProperties {

	/**
	 * Falls back to the default when no configuration is loaded, when the key is absent, or when
	 * it maps to null; for example, an unset "hls.bandwidth-multiplier" gives 1.0f. A Double
	 * stored under a Float key passes this generic cast and throws ClassCastException where the
	 * caller assigns or unboxes it, as AbstractNativePlayer does into a float.
	 */
	public static <T> T getProperty (PropertyKey<T> property) {
		T value;
		
		if (DRMUtilities.configuration == null) {
			value = property.value;
		} else {
			Object obj = DRMUtilities.configuration.getDeviceProperties().get(property.key);
			if (obj == null) {
				value = property.value; 
			} else {
				@SuppressWarnings("unchecked")
				T _obj = (T) obj;
				value = _obj;
			}
		}
		
		return value;
	}
	
	/**
	 * Uses containsKey, so a key mapped to null counts as present even though getProperty would
	 * return the default for it.
	 */
	public static boolean hasProperty (PropertyKey<?> property) {
		if (DRMUtilities.configuration == null) {
			return false;
		}
		
		return DRMUtilities.configuration.getDeviceProperties().containsKey(property.key);
	}
	
	public static interface ProgressiveProperties {
		public static final PropertyKey<Integer> progressiveInitialDownloadSize = new PropertyKey<Integer>("progressive-dl.initial-download-size", 1400000);
	}
	
	public static interface ExoPlayerProperties {
		public static interface ExoPlayerBufferProperties {
			public static final PropertyKey<Integer> minimalBufferSize = new PropertyKey<Integer>("exoplayer.buffers.minimal-buffer-size",  1000);
			
			public static final PropertyKey<Integer> minimalRebufferSize = new PropertyKey<Integer>("exoplayer.buffers.minimal-rebuffer-size",  5 * 1000);
		}
	}


	public static interface Mp4Properties {
		public static final PropertyKey<Integer> minFragmentLength = new PropertyKey<Integer> ("mp4.minumum-fragment-length", 0);

		public static final PropertyKey<Boolean> forceUriResolving = new PropertyKey<Boolean>("mp4.force-uri-resolving", false);
	}
	
	/**
	 * Both fields are mutable and each key is a shared static instance, so changing key or value
	 * affects every lookup through it; value has package access and is read by getProperty in this
	 * package.
	 */
	public static final class PropertyKey<T> {
		public String key;
		T value;

		public PropertyKey (String key, T value) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Keys that getProperty resolves under the smoothstreaming prefix.
	 */
	public static interface SmoothStreamingProperties {
		public static final PropertyKey<Float> variantBandwidthMultiplier = new PropertyKey<Float>("smoothstreaming.variant-playlist-bandwidth-multiplier", 1.0f);
		public static final PropertyKey<Integer> numSecondsPerSegment = new PropertyKey<Integer>("smoothstreaming.num-seconds-per-segment", 7);
		public static final PropertyKey<Integer> downloadThreadRatio = new PropertyKey<Integer>("smoothstreaming.download-thread-ratio", 100);
		public static final PropertyKey<Integer> maxHttpRetries = new PropertyKey<Integer>("smoothstreaming.max-http-retries", 3);
		public static final PropertyKey<Float> throughputMultiplier = new PropertyKey<Float>("smoothstreaming.throughput-multiplier", 1.0f);

		public static final PropertyKey<Integer> typicalInitialBandwidth = new PropertyKey<Integer>("smoothstreaming.typical-initial-bandwidth", 131072);
		public static final PropertyKey<Float> bandwidthReducingFactor = new PropertyKey<Float> ("smoothstreaming.bandwidth-reducing-factor", 0.1f);
		public static final PropertyKey<Float> spikeWeight = new PropertyKey<Float> ("smoothstreaming.spike-weight", 0.95f);
		public static final PropertyKey<Integer> spikesCount = new PropertyKey<Integer> ("smoothstreaming.spikes-count", 2);
		public static final PropertyKey<Integer> spikeDeviation = new PropertyKey<Integer> ("smoothstreaming.spike-deviation", 30);
		public static final PropertyKey<Integer> dropsCount = new PropertyKey<Integer> ("smoothstreaming.drops-count", 2);
		public static final PropertyKey<Integer> dropDeviation = new PropertyKey<Integer> ("smoothstreaming.drop-deviation", 20);
		public static final PropertyKey<Integer> floatingAverageNumSegments = new PropertyKey<Integer> ("smoothstreaming.floating-average-num-segments", 3);
		public static final PropertyKey<Integer> maximumNumCachedSegments = new PropertyKey<Integer>("smoothstreaming.maximum-num-cached-segments", 3);
	}

	public static interface HlsProperties {
		/**
		 * Read once per player in AbstractNativePlayer's constructor, so a configuration change
		 * reaches only players created after it.
		 */
		public static final PropertyKey<Float> bandwidthMultiplier = new PropertyKey<Float>("hls.bandwidth-multiplier", 1.0f);
		public static final PropertyKey<Integer> targetLiveDuration = new PropertyKey<Integer>("hls.target-live-duration", 40);
		public static final PropertyKey<Boolean> skipSegmentsInLive = new PropertyKey<Boolean>("hls.skip-segments-in-live", true);
		/**
		 * Its key string differs from GeneralProperties.useApacheHttpClient, so the two are
		 * configured separately.
		 */
		public static final PropertyKey<Boolean> useApacheHttpClient = new PropertyKey<Boolean>("hls.use-apache-http-client", false);
		
		public static interface HlsExtensionProperties {
			public static final PropertyKey<Integer> forceLicenseRenewalThreshold =
					new PropertyKey<Integer>("hls.extensions.force-license-renewal-threshold", 15 * 1000);
		}
	}

	public static interface GeneralProperties {
		public static final PropertyKey<String> selectedMediaPlayer = new PropertyKey<String>("general.selected-media-player", "NEXPLAYER");
		public static final PropertyKey<Boolean> useInMemoryMediaCache = new PropertyKey<Boolean>("general.use-in-memory-media-cache", false);

		/**
		 * The default works out to 10240.
		 */
		public static final PropertyKey<Integer> nativeBufferSize = new PropertyKey<Integer>("general.native-buffer-size", 1024 * 10);
		public static final PropertyKey<Integer> decryptBufferSizeMultiplier = new PropertyKey<Integer>("general.decrypt-buffer-size-multiplier", 1);
		public static final PropertyKey<Boolean> logClassMethodNames = new PropertyKey<Boolean>("general.log-class-method-names", false);
		
		/**
		 * A separate key from the HLS one of the same field name; setting one does not set the
		 * other.
		 */
		public static final PropertyKey<Boolean> useApacheHttpClient = new PropertyKey<Boolean>("general.use-apache-http-client", false);
								
		public static interface HttpProperties {
			public static final PropertyKey<Boolean> sendAkamaiCacheDebugHeaders = new PropertyKey<Boolean>("general.http.send-akamai-cache-debug-headers", false);
		}

		public static interface DownloadAndPlayProperties {
			public static final PropertyKey<Integer> maxRetries = new PropertyKey<Integer>("general.download-and-play.max-retries", 5);
			public static final PropertyKey<Integer> numDownloadThreads = new PropertyKey<Integer> ("general.download-and-play.num-download-threads", 5);
		}

		public static interface CacheProperties {
			/**
			 * Determines whether the cached live root media descriptors are to be cleared on player release.
			 * <p/>
			 * Defaults to {@code true}.
			 */
			public static final PropertyKey<Boolean> clearCachedLiveRootMediaDescriptorsOnRelease = new PropertyKey<Boolean>(
					"general.cache.clear-cached-live-root-media-descriptors-on-release", true);
		}

		public static interface ObjectPoolProperties {
			/**
			 * The default works out to 5120000.
			 */
			public static final PropertyKey<Integer> byteBufferDefaultSize = new PropertyKey<Integer>("general.object-pools.byte-buffer-default-size", 1024 * 1000 * 5);
			/**
			 * The default works out to 256000.
			 */
			public static final PropertyKey<Integer> byteArrayDefaultSize = new PropertyKey<Integer>("general.object-pools.byte-array-default-size", 1024 * 250);
		}
	}
}
