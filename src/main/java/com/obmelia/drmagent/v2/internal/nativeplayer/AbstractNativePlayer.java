/*
 * Base class for player helpers that can send playback through a local proxy by registering HLS
 * playlist URLs in URLMapper under this instance's UUID. The expected order is: construct,
 * optionally configureProxy, then initialize, which runs prepareProxy before the onInitialize
 * hook. A subclass then calls loadPlaylist, startProxy returns the proxied root URL, and stop and
 * shutdown tear everything down. loadPlaylist walks the root playlist, its variants and its
 * renditions, and creates one mapped entry for each. The audio, subtitle and video-quality
 * selections held here shape that walk through the parser delegate built by createPlaylistRequest.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer;

import static com.obmelia.drmagent.v2.internal.DRMUtilities.checkNotNull;
import static com.obmelia.drmagent.v2.internal.DRMUtilities.logDebug;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContent.AudioQualityLevel;
import com.obmelia.drmagent.v2.DRMContent.AudioTrack;
import com.obmelia.drmagent.v2.DRMContent.SubtitleTrack;
import com.obmelia.drmagent.v2.DRMContent.VideoQualityLevel;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMContentType;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMHeaderInfo;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.playlist.DelegatingParserCallback;
import com.obmelia.drmagent.v2.internal.playlist.HlsPlaylist2;
import com.obmelia.drmagent.v2.internal.playlist.MediaType;
import com.obmelia.drmagent.v2.internal.playlist.PlaylistParserCallback;
import com.obmelia.drmagent.v2.internal.nativeplayer.URLMapper.MappedEntry;
import com.obmelia.drmagent.v2.internal.nativeplayer.URLMapper.MappedEntryType;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.ProxyClass;
import com.obmelia.drmagent.v2.internal.ocsic.KeyExtensionManager;
import com.obmelia.drmagent.v2.internal.ocsic.KeyExtensionsParserCallback;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public abstract class AbstractNativePlayer {

	public static String logTag = "AbstractNativePlayerHelper";

	/**
	 * Resolved from rootPlaylist by the first getRootUrl call, then reused on later calls.
	 */
	private URL rootUrl;
	/**
	 * Holds the mapped target string returned by URLMapper for the root playlist, not the source
	 * URL; loadPlaylist sets it.
	 */
	protected String rootPlaylist;

	protected DRMContentImpl contentImpl;

	/**
	 * The protected constructor replaces this with the configured HLS multiplier;
	 * createPlaylistRequest passes it to the delegate as the bitrate scale.
	 */
	private float bandwidthMultiplier = 1.0F;

	/**
	 * Null means not loaded yet, and getVideoQualityLevels fills it on first use; null or empty
	 * makes isBitrateExcluded keep every variant.
	 */
	private ArrayList<VideoQualityLevel> videoQualityLevels;

	/**
	 * When true, mapPlaylist recurses into every variant and rendition it maps, parsing each one
	 * as well.
	 */
	protected boolean activelyMapping = false;

	private AudioTrack selectedAudioTrack = DRMContent.DEFAULT_AUDIO_TRACK;
	private AudioQualityLevel selectedAudioQualityLevel = DRMContent.DEFAULT_AUDIO_QUALITY_LEVEL;
	private SubtitleTrack selectedSubtitleTrack = DRMContent.NO_SUBTITLE_TRACK;

	protected URL url;
	protected UUID uuid;
	private boolean keyExtensionsEnabled;
	protected ProxyClass proxy;

	protected boolean useProxy = false;
	protected boolean initialized = false;
	protected List<DRMHeaderInfo> headerInfos;

	/**
	 * Once set, it is never cleared in this class; later mapPlaylist calls skip audio renditions
	 * other than the selected track.
	 */
	boolean streamEnded = false;

	/**
	 * Rejects a null url, uuid or header list; it is reached only through the protected
	 * constructor.
	 */
	private AbstractNativePlayer (URL url, List<DRMHeaderInfo> drmHeaderInfos, UUID uuid) {
		checkNotNull("url", url);
		checkNotNull("uuid", uuid);
		checkNotNull("drmHeaderInfos", drmHeaderInfos);

		logDebug(logTag, "URL: " + url);
		logDebug(logTag, "Handles: " + drmHeaderInfos);
		logDebug(logTag, "UUID: " + uuid);

		this.url = url;
		this.headerInfos = drmHeaderInfos;
		this.uuid = uuid;

	}

	/**
	 * A null proxy leaves useProxy false, and setUseProxy can later change useProxy without
	 * touching proxy.
	 */
	protected AbstractNativePlayer (URL url, List<DRMHeaderInfo> drmHeaderInfos, UUID uuid, ProxyClass proxy, boolean keyExtensionsEnabled) {
		this(url, drmHeaderInfos, uuid);
		this.keyExtensionsEnabled = keyExtensionsEnabled;
		this.proxy = proxy;

		useProxy = (proxy != null);
		bandwidthMultiplier = NativePlayerProperties.getProperty(NativePlayerProperties.HlsProperties.bandwidthMultiplier);
	}

	public final void setUseProxy (boolean useProxy) {
		this.useProxy = useProxy;
	}

	/**
	 * Calls proxy directly whatever useProxy says, so it needs a non-null proxy.
	 */
	public final void configureProxy (boolean proxyPause, int nativeBufferSize, int decryptionBufferSize, boolean detailLogging, boolean connectionLogging, boolean errorsLogging) {
		proxy.setFeatureData(proxyPause, nativeBufferSize, decryptionBufferSize, detailLogging, connectionLogging, errorsLogging);
	}

	/**
	 * prepareProxy runs before onInitialize, so the subclass hook sees a prepared proxy;
	 * initialized is set only if both return normally, otherwise stop and shutdown stay no-ops.
	 */
	public final synchronized void initialize () throws Exception {
		long timestamp = System.currentTimeMillis();

		if (useProxy) {
			prepareProxy();
		}

		onInitialize();

		if (DRMUtilities.isDetailLogging()) {
			logDebug(logTag, "Initialization completed in %d ms", System.currentTimeMillis() - timestamp);
			logDebug(logTag, "  Using Proxy:         %s.", useProxy);
		}

		initialized = true;
	}

	protected void onInitialize () throws Exception { }

	protected abstract void prepareProxy ();

	/**
	 * Stops in two phases: proxy.shutdown starts the stop, the subclass onStop runs, then
	 * proxy.stop finishes it; initialized stays true, so shutdown can still follow.
	 */
	public final void stop () {
		if (!initialized) {
			return;
		}

		long timestamp = System.currentTimeMillis();

		if (useProxy) {
			logDebug(logTag, "Initiating stopping of proxy");
			proxy.shutdown();
			logDebug(logTag, "Stopping of proxy initiated");
		}

		onStop();

		if (useProxy) {
			long proxyStopTimestamp = System.currentTimeMillis();
			logDebug(logTag, "Stopping proxy proper");
			proxy.stop();
			logDebug(logTag, "Proxy properly stopped (" + (System.currentTimeMillis() - proxyStopTimestamp) + "ms)");
		}

		logDebug(logTag, "Stop completed in " + (System.currentTimeMillis() - timestamp));
	}

	protected void onStop () { }

	/**
	 * Clears this UUID's URLMapper entries before onRelease, then drops the cached state;
	 * afterwards getAudioTrack and getAudioQualityLevel return null, and useProxy keeps its value
	 * while proxy becomes null.
	 */
	public final void shutdown () {
		if (!initialized) {
			return;
		}

		logDebug(logTag, "Shutdown requested");

		// Clear all the mapped entries for this uuid.
		URLMapper.clearMappings(uuid);

		onRelease();

		logDebug(logTag, "Shutdown complete");

		selectedAudioTrack = null;
		selectedAudioQualityLevel = null;
		proxy = null;
		videoQualityLevels = null;
		contentImpl = null;
		initialized = false;
	}

	public void onQualityLevelSelected (int videoBitRate) { }

	public final void selectAudio (AudioTrack track, AudioQualityLevel level) {
		selectedAudioTrack = track;
		selectedAudioQualityLevel = level;
		onAudioSelected(track, level);
	}

	protected void onAudioSelected (AudioTrack track, AudioQualityLevel level) { }

	public final void selectSubtitle (SubtitleTrack track) {
		selectedSubtitleTrack = track;
		onSubtitleSelected(track);
	}

	protected void onSubtitleSelected (SubtitleTrack track) { }

	public final AudioQualityLevel getAudioQualityLevel () {
		return selectedAudioQualityLevel;
	}

	public final AudioTrack getAudioTrack () {
		return selectedAudioTrack;
	}

	public final SubtitleTrack getSubtitleTrack () {
		return selectedSubtitleTrack;
	}

	/**
	 * Unlike getVideoQualityLevels, this reloads on every call and does not store the result.
	 */
	public final List<VideoQualityLevel> fetchVideoQualityLevels () throws Exception {
		return loadVideoQualityLevels();
	}

	protected List<VideoQualityLevel> loadVideoQualityLevels () throws Exception {
		return Collections.emptyList();
	}

	protected List<AudioTrack> loadAudioTracks () throws Exception {
		// Arrays.asList gives a fixed-size one-element list, so callers cannot add or remove from
		// it.
		return Arrays.asList(DRMContent.SINGLE_AUDIO_TRACK);
	}

	protected List<SubtitleTrack> loadSubtitleTracks () throws Exception {
		return Collections.emptyList();
	};

	public final void setOption (String key, String value) {
		onOptionSet(key, value);
	}

	protected void onOptionSet (String key, String value) { }

	/**
	 * Stores a copy, so later changes to the caller's list do not affect mapping; a null argument
	 * throws from the ArrayList constructor.
	 */
	public final void setVideoQualityLevels (List<VideoQualityLevel> videoQualityLevels) {
		this.videoQualityLevels = new ArrayList<VideoQualityLevel>(videoQualityLevels);
	}

	/**
	 * Loads once and returns the internal list itself, so a caller that changes it changes the
	 * levels later used by mapPlaylist and createPlaylistRequest.
	 */
	public final List<VideoQualityLevel> getVideoQualityLevels () throws Exception {
		if (videoQualityLevels == null) {
			videoQualityLevels = new ArrayList<DRMContent.VideoQualityLevel>(loadVideoQualityLevels());
		}

		return videoQualityLevels;
	}

	public final List<AudioTrack> getAudioTracks () throws Exception { return loadAudioTracks(); };

	public final List<SubtitleTrack> getSubtitleTracks () throws Exception { return loadSubtitleTracks(); };

	public final void disableProxyRequests () {
		if (useProxy) {
			proxy.setPaused(false);
		}
	}

	public final void enableProxyRequests () {
		if (useProxy) {
			proxy.setPaused(true);
		}
	}

	protected void onRelease () {

	}

	/**
	 * Keeps a variant only when its bandwidth exactly equals some level's mBitRate; with levels
	 * 800000 and 1500000, a 1200000 variant is excluded and a 1500000 one is kept.
	 */
	public static boolean isBitrateExcluded (List<VideoQualityLevel> videoQualityLevels, HlsPlaylist2 playlist) {
		logDebug(logTag, "Evaluating playlist with bitrate %d", playlist.getBandwidth());
		logDebug(logTag, "Video Quality Levels: " + videoQualityLevels);

		if (videoQualityLevels == null || videoQualityLevels.isEmpty()) {
			return false;
		}

		for (VideoQualityLevel level : videoQualityLevels) {
			if (playlist.getBandwidth() == level.mBitRate) {
				return false;
			}
		}

		return true;
	}

	/**
	 * onStart always runs; without a proxy the result is null, otherwise the root URL, which needs
	 * rootPlaylist already set by loadPlaylist.
	 */
	public final URL startProxy () throws Exception {
		onStart();

		URL url = null;
		if (useProxy) {
			logDebug(logTag, "Starting proxy");
			proxy.start();

			url = getRootUrl();
		}

		return url;
	}

	protected final boolean isProxyEnabled() {
		return useProxy;
	}

	/**
	 * Override to execute something before the proxy starts...
	 */
	protected void onStart () throws Exception {
	
	}

	public boolean needsProxy () {
		return false;
	}

	/**
	 * Dereferences proxy, so it needs a non-null proxy the first time it is called.
	 */
	public final URL getRootUrl () {
		if (rootUrl == null) {
			rootUrl = proxy.resolveUrl(rootPlaylist);
		}

		return rootUrl;
	}

	protected final void loadPlaylist (HlsPlaylist2 rootPlaylist) throws Exception {
		this.rootPlaylist = mapPlaylist(rootPlaylist);
	}

	/**
	 * Returns the mapped target for the given playlist. Only this playlist's parser output bytes
	 * are stored with its entry; variants and renditions are registered with null content, and the
	 * delegate's rewriting is set up in createPlaylistRequest.
	 */
	private String mapPlaylist (HlsPlaylist2 rootPlaylist) throws Exception {
		DelegatingParserCallback parserCallback = createPlaylistRequest(uuid);

		// The levels must be set before parse so the parse can see the current selection.
		rootPlaylist.setQualityLevels(videoQualityLevels);

		rootPlaylist.parse(parserCallback);

		byte[] originalBytes = parserCallback.getOutputBytes();

		// A variant playlist is registered as PLAYLIST and any other as ROOT_PLAYLIST; the
		// cacheable flag is the inverse of isLive.
		String mappedPlaylist = rootPlaylist.getUrl().toString();
		String mappedTarget = URLMapper.mapUrl(uuid,
				mappedPlaylist,
				rootPlaylist.isVariant ? MappedEntryType.PLAYLIST : MappedEntryType.ROOT_PLAYLIST,
				"m3u8",
				!rootPlaylist.isLive(),
				originalBytes,
				DRMContentType.DRM_MIMETYPE_M3U8_APPLE.getContentType(),
				rootPlaylist.getBandwidth()).target;

		for (HlsPlaylist2 variantPlaylist : rootPlaylist.getVariants()) {

			// Bitrate filtering applies only to HTTP Live Streaming content; for other formats
			// every variant is mapped.
			if (contentImpl.getDRMContentFormat() == DRMContentFormat.HTTP_LIVE_STREAMING) {

				logDebug(logTag, "Looking at playlist with bitrate: %d", variantPlaylist.getBandwidth());

				if (isBitrateExcluded(videoQualityLevels, variantPlaylist)) {
					logDebug(logTag, "Omitting not selected video quality level %d", variantPlaylist.getBandwidth());
					continue;
				}

				logDebug(logTag, "Including selected video quality level %d", variantPlaylist.getBandwidth());
			}

			logDebug(logTag, "Mapping variant playlist");
			String mappedVariant = variantPlaylist.getUrl().toString();
			MappedEntry mappedEntry = URLMapper.mapUrl(uuid,
									  mappedVariant,
									  variantPlaylist.isVariant ? MappedEntryType.PLAYLIST : MappedEntryType.ROOT_PLAYLIST,
									  "m3u8",
									  !variantPlaylist.isLive(),
									  null,
									  DRMContentType.DRM_MIMETYPE_M3U8_APPLE.getContentType(),
									  variantPlaylist.getBandwidth());
			// Stores the measured bitrate on the returned entry next to the declared bandwidth
			// used as the mapping key.
			mappedEntry.actualBandwidth = variantPlaylist.getActualBitrate();
			String variantTarget = mappedEntry.target;
	
			logDebug(logTag, "Variant playlist mapped: %s -> %s", variantTarget, variantPlaylist.getUrl().toString());

			if (activelyMapping) {
				logDebug(logTag, "Actively mapping variant playlist as well");
				mapPlaylist(variantPlaylist);
			}
		}

		logDebug(logTag, "Done mapping variant playlists");

		for (HlsPlaylist2 mediaPlaylist : rootPlaylist.getRenditions()) {

			boolean process = true;
			// Media types other than audio are always mapped; audio is filtered only after
			// markStreamEnded.
			if (streamEnded && mediaPlaylist.getMediaType() == MediaType.AUDIO) {
				AudioTrack audioTrack = mediaPlaylist.getAudioTrack();
				// getAudioTrack must be non-null for audio renditions here, because equals is
				// called on it.
				if (!audioTrack.equals(selectedAudioTrack)) {
					process = false;
				}
			}

			if (!process) {
				continue;
			}

			logDebug(logTag, "Mapping media playlist");
			String mappedMedia = mediaPlaylist.getUrl().toString();
			MappedEntry mappedEntry = URLMapper.mapUrl(uuid,
					                     mappedMedia,
					                     mediaPlaylist.isVariant ? MappedEntryType.PLAYLIST : MappedEntryType.ROOT_PLAYLIST,
					                     "m3u8",
					                     !mediaPlaylist.isLive(),
					                     null,
					                     DRMContentType.DRM_MIMETYPE_M3U8_APPLE.getContentType(),
					                     mediaPlaylist.getBandwidth());
			mappedEntry.actualBandwidth = mediaPlaylist.getActualBitrate();
			String mediaTarget = mappedEntry.target;
			logDebug(logTag, "Media playlist mapped: %s -> %s", mediaTarget, mediaPlaylist.getUrl().toString());

			if (activelyMapping) {
				logDebug(logTag, "Actively mapping media playlist as well");
				mapPlaylist(mediaPlaylist);
			}
		}

		logDebug(logTag, "Done mapping media playlists");

		return mappedTarget;
	}

	protected abstract PlaylistParserCallback createPlaylistParser ();

	public abstract String buildPlaylistUrl (MappedEntry mappedEntry, PlaylistParserCallback baseCallback) throws Exception;

	public void onMappedPlaylist (MappedEntry rootPlaylist) throws Exception {
	}

	public int getCurrentPosition () {
		return 0;
	}

	/**
	 * Needs contentImpl set by the subclass; shutdown clears it.
	 */
	public final void setDimensions (int width, int height) {
		contentImpl.reportBitrateSwitch(width, height);
	}

	public final void enableActiveMapping () {
		activelyMapping = true;
	}

	/**
	 * Uses only the first header info's pointer, and returns 0 when the list is empty.
	 */
	public final int getNativeHandle () {
		int nativeHandle = 0;
		if (headerInfos != null && headerInfos.size() > 0) {
			nativeHandle = headerInfos.get(0).getNativeHandlePointer();
		}

		return nativeHandle;
	}

	public final boolean isStreamEnded () {
		return streamEnded;
	}

	/**
	 * Only sets the flag, which filters audio renditions on the next mapPlaylist.
	 */
	public final void markStreamEnded () throws IOException {
		streamEnded = true;
	}

	/**
	 * The delegate wraps a new KeyExtensionsParserCallback when key extensions are on, otherwise
	 * the subclass parser; quality levels are passed only for HTTP Live Streaming.
	 */
	public final DelegatingParserCallback createPlaylistRequest (UUID uuid) {
		PlaylistParserCallback baseCallback = createPlaylistParser();

		DelegatingParserCallback delegate;
		if (keyExtensionsEnabled) {
			delegate = new DelegatingParserCallback(uuid, new KeyExtensionsParserCallback());
		} else {
			delegate = new DelegatingParserCallback(uuid, baseCallback);
		}
		delegate.setKeyRotationEnabled(isKeyRotationEnabled());

		if (contentImpl.getDRMContentFormat() == DRMContentFormat.HTTP_LIVE_STREAMING) {
			delegate.setQualityLevels(videoQualityLevels);
		}

		delegate.setBitrateScale(bandwidthMultiplier);

		return delegate;
	}

	/**
	 * The cast needs a delegate built by createPlaylistRequest while keyExtensionsEnabled is true;
	 * KeyExtensionManager is updated for the UUID only when entries were parsed.
	 */
	public final void updateKeyExtensions (UUID uuid, DelegatingParserCallback delegatingCallback) {
		if (keyExtensionsEnabled) {
			logDebug(logTag, "Using key extensions, will evaluate update of key extension information");

			KeyExtensionsParserCallback callback = (KeyExtensionsParserCallback)delegatingCallback.getDelegate();
			if (callback.hasEntries()) {
				logDebug(logTag, "Found key extensions, will update key extension manager");
				KeyExtensionManager.update(uuid, callback.getEntries());
			} else {
				logDebug(logTag, "Found key extensions, will update key extension manager");
			}
		} else {
			logDebug(logTag, "Key extensions are not used: no update required.");
		}
	}

	protected abstract boolean isKeyRotationEnabled ();
}
