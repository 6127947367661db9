/*
 * Represents one media content item, either DRM-protected or cleartext. It binds the content's DRM
 * headers to native handles and reports rights and metadata. It opens the content for playback
 * either through a native-player proxy or through nativeSetContent, and it drives Download & Play,
 * track and quality selection, subtitles and QoS reporting. Most protected operations call
 * ensureInitialized first, which binds handles under the class-wide contentLock, and call
 * finishAccess last, which unbinds them again unless prepare, open or retrieveMediaPlayer marked
 * the content initialized. The format-specific native player is built lazily by ensureNativePlayer
 * and then answers track, quality-level and URL questions. State moves from CLOSED through
 * INITIALIZED to OPEN, DOWNLOADING or OPEN_AND_DOWNLOADING, release tears it down towards
 * RELEASED, and download events reach the listener through a dedicated handler thread.
 */
package com.obmelia.drmagent.v2.internal;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.obmelia.drmagent.v2.AcquireLicenseRequest;
import com.obmelia.drmagent.v2.AuthenTecMediaPlayer;
import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMCacheInfo;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMContentListener;
import com.obmelia.drmagent.v2.DRMContentState;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMLicenseAcquisitionHandler;
import com.obmelia.drmagent.v2.DRMMetaData;
import com.obmelia.drmagent.v2.DRMPermission;
import com.obmelia.drmagent.v2.DRMRights;
import com.obmelia.drmagent.v2.DRMRights.DRMRightsType;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.HDMIControl;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.download.DownloadListener;
import com.obmelia.drmagent.v2.internal.subtitle.SubtitleManager;
import com.obmelia.drmagent.v2.internal.playlist.HlsPlaylist2;
import com.obmelia.drmagent.v2.internal.nativeplayer.AbstractNativePlayer;
import com.obmelia.drmagent.v2.internal.nativeplayer.MediaPlayerHelper;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayerProperties;
import com.obmelia.drmagent.v2.internal.nativeplayer.URLMapper;
import com.obmelia.drmagent.v2.internal.nativeplayer.dash.DashNativePlayer;
import com.obmelia.drmagent.v2.internal.nativeplayer.hls.HlsNativePlayerHelper;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.MP4Manifest;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.MP4NativeBridge;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.MP4NativePlayerHelper;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothNativePlayer;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingManifest2;
import com.obmelia.drmagent.v2.internal.ocsic.KeyExtensionManager;
import com.obmelia.drmagent.v2.internal.qos.QOSEvent;
import com.obmelia.drmagent.v2.internal.qos.QOSManagerImpl;
import com.obmelia.drmagent.v2.internal.streams.StreamBufferUtils;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;
import com.obmelia.drmagent.v2.qos.QOSInfo;
import com.obmelia.drmagent.v2.subtitles.Subtitle;
import com.obmelia.drmagent.v2.utils.VideoQualityLevelHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class DRMContentImpl implements DRMContent {

    private static final String TAG = "DRMContent";

    /**
     * Fair lock that is static, so every content instance serializes its native and state work
     * through this one lock. acquireLock waits at most 30 seconds for it, and each successful
     * acquire is paired with contentLock.unlock in a finally block. Because it is reentrant,
     * methods such as retrieveMediaPlayer can hold it while calling getDRMRights and openContent,
     * which lock again.
     */
    private static Lock contentLock = new ReentrantLock(true);

    /**
     * Count of native handles created. It is incremented before each nativeInitialize or
     * nativeInitializeFromBytes call and decremented once per distinct handle freed in unbindAll.
     * Headers that reuse a handle by key identifier do not add to it.
     */
    private static AtomicInteger nativeHandleCounter = new AtomicInteger();

    /**
     * Source location of the content. It stays null when the header-bytes constructor is used, and
     * setContentUri can replace it. It feeds the cache keys, the native player factories,
     * openContent and equals/hashCode.
     */
    protected URI contentUri;
    /**
     * When set, initializeHeader reads the header from this file's path instead of the content URI
     * path.
     */
    private File protectedHeaderFile;
    private DRMContentFormat format;
    private DRMScheme scheme;

    /**
     * True once prepare, open or retrieveMediaPlayer has run ensureInitialized with initialize
     * set. While it is false, finishAccess frees the handles that a one-off query bound. release
     * resets it.
     */
    private boolean initialized = false;
    /**
     * Guards mediaPlayer only. retrieveMediaPlayer takes it while already holding contentLock;
     * clearPlayer and getCurrentPlaybackPosition take it on its own.
     */
    private Lock playerLock = new ReentrantLock();
    /**
     * Player created by retrieveMediaPlayer. Later calls return this same instance until
     * clearPlayer resets it.
     */
    private AuthenTecMediaPlayer mediaPlayer;

    /**
     * Session key used for URL mappings, native content setup, key extension registration and QoS
     * events. openContent passes its string form down, so it must be set before the non-native
     * open path runs.
     */
    protected UUID sessionID;
    /**
     * Set by enableDownloadAndPlay and not cleared by release. openContent and release branch on
     * it, and stopPlayback uses it to choose DOWNLOADING over CLOSED.
     */
    private boolean downloadAndPlay;
    /**
     * Identifier returned by the download manager. It stays null in offline mode, because no
     * download is started then.
     */
    private UUID downloadAndPlayId;

    private String customData;

    /**
     * Selected playback backend. DrmBackend.isSupportedBackend decides between the native-player
     * path and the nativeSetContent path. The same test also sets the exporter flag passed to
     * native initialization and decides whether cleartext is rejected in prepare.
     */
    protected DrmBackend playerType = DrmBackend.NEXPLAYER;
    /**
     * Built lazily by ensureNativePlayer for the content format and shut down in release. Track,
     * quality-level and liveness queries go through it.
     */
    protected AbstractNativePlayer nativePlayer;
    /**
     * Proxy root URL stored by openContent for native backends other than EXOPLAYER.
     * resolveContentUri requires it on that path, and release clears it.
     */
    protected URI nativeUrl;

    /**
     * DRM headers, one per key, each bound to a native handle by ensureInitialized. Entry 0
     * supplies the primary handle used for rights, metadata, metering and challenges. The list
     * starts empty for the protected-header-file constructor, until the first initialization
     * appends one entry.
     */
    private List<DRMHeaderInfo> headerInfos;
    /**
     * Passed to every native player factory in ensureNativePlayer.
     */
    protected int bufferSize = 1024;
    /**
     * Passed only to the HTTP_LIVE_STREAMING player helper.
     */
    protected int qualitySelectionMode = 1;
    /**
     * When true, getDRMRights reports VALID without asking the native store, and release
     * unregisters the session from KeyExtensionManager.
     */
    protected boolean keyExtensionEnabled;

    /**
     * Receives subtitle, bitrate-switch and download events. It may be null, and each callback
     * path checks it before use.
     */
    private DRMContentListener listener;

    /**
     * Lifecycle state, starting at CLOSED. Some methods read it without taking contentLock: the
     * getter, stopPlayback's early check, open and setVideoQualityLevels.
     */
    private DRMContentState state = DRMContentState.CLOSED;

    /**
     * Started by enableDownloadAndPlay so that EventForwarder can post listener callbacks onto its
     * looper. release quits it.
     */
    private HandlerThread dispatchThread;
    private Handler dispatchHandler;

    /**
     * Result of the last getDRMRights call that consulted the native store, reused by
     * getCachedDRMRights.
     */
    private DRMRights cachedRights = null;

    /**
     * Set by startConsumption so that stopConsumption only undoes metering and proxy changes that
     * were actually made.
     */
    private boolean consuming = false;

    /**
     * Receives bitrate-switch and media-fragment events and is asked to dump the session on
     * release. It is set through setQosReporter and must be present before any of those calls.
     */
    private QOSManagerImpl qosReporter;
    /**
     * Playlist controller handed to the HTTP_LIVE_STREAMING native player. It is refreshed by
     * clearCachedData, and by release when the live-cache property is on.
     */
    private HlsPlaylist2 hlsPlaylist;

    protected SmoothStreamingManifest2 smoothManifest;

    private MP4Manifest mp4Manifest;
    /**
     * Null until isLive has asked the native player; after that the stored answer is reused.
     */
    private Boolean isLiveCache;

    /**
     * First non-empty-format result of getVideoQualityLevels. Callers receive copies of it.
     */
    private List<VideoQualityLevel> videoQualityLevelCache;

    /**
     * Created on demand by ensureSubtitleManager. setSubtitleTrack with NO_SUBTITLE_TRACK stops it
     * and sets it back to null.
     */
    private SubtitleManager subtitleManager;
    /**
     * Built once by attachSubtitleListener and reattached each time a new subtitle source is
     * started.
     */
    private SubtitleManager.PlaybackListener subtitleListener;

    /**
     * Builds content from raw header bytes with no URI, so contentUri stays null. The single
     * header is wrapped in a fixed-size list. That is workable because the headerless path, which
     * appends to headerInfos, is only taken when the list is empty, and this list holds one
     * element.
     */
    protected DRMContentImpl(DRMContentFormat format, DRMScheme scheme, byte[] drmheader) {
        DRMUtilities.checkNotNull("drmheader", drmheader);
        DRMUtilities.checkNotNull("drmScheme", scheme);
        DRMUtilities.checkNotNull("drmContentFormat", format);

        this.scheme = scheme;
        this.format = format;
        this.headerInfos = Arrays.asList(new DRMHeaderInfo(drmheader));
    }

    /**
     * Shared null checks for the URI-based constructors. It leaves headerInfos unset, so each
     * constructor that chains to it assigns the list.
     */
    private DRMContentImpl(URI uri, DRMScheme scheme, DRMContentFormat format) {
        DRMUtilities.checkNotNull("drmContentFormat", format);
        DRMUtilities.checkNotNull("drmScheme", scheme);
        DRMUtilities.checkNotNull("uri", uri);

        this.contentUri = uri;
        this.scheme = scheme;
        this.format = format;
    }

    /**
     * Uses headers already parsed by the caller and keeps the list by reference. If the list is
     * empty, the first ensureInitialized takes the headerless path and appends to it, so the list
     * must then be modifiable.
     */
    protected DRMContentImpl(URI uri, DRMScheme scheme, DRMContentFormat format, List<DRMHeaderInfo> metaDatas) {
        this(uri, scheme, format);

        DRMUtilities.checkNotNull("drmContentMetadata", metaDatas);

        this.headerInfos = metaDatas;
    }

    /**
     * Starts with an empty modifiable header list. The first ensureInitialized then initializes
     * natively from protectedHeaderFile's path and appends the resulting header.
     */
    protected DRMContentImpl(URI uri, DRMScheme scheme, DRMContentFormat format, File protectedHeaderFile) {
        this(uri, scheme, format);

        this.headerInfos = new ArrayList<DRMHeaderInfo>();

        DRMUtilities.checkNotNull("protectedHeaderFile", protectedHeaderFile);
        this.protectedHeaderFile = protectedHeaderFile;
    }

    /**
     * ensureInitialized, openContent, ensureNativePlayer and the public open methods all branch on
     * this value, so it takes effect for every later call.
     */
    final void setPlayerType(DrmBackend playerType) {
        this.playerType = playerType;
    }

    /**
     * Binds the headers and marks the content initialized, then runs openContent without asking
     * for a URI. That only pauses any online download, builds the native player on native backends
     * and sets the state. Cleartext content is rejected here only on non-native backends, where
     * failIfCleartext is true.
     */
    public final void prepare() throws Exception {
        ensureInitialized(!DrmBackend.isSupportedBackend(this.playerType), true);

        openContent(false);
    }

    public final void disableKeyExtension() {
        this.keyExtensionEnabled = false;
    }

    /**
     * Forwards straight to the native player, which must already exist; this method does not
     * create it.
     */
    public final void applyNativeSetting(int nativeResourceQuality) {
        nativePlayer.onQualityLevelSelected(nativeResourceQuality);
    }

    final void setQualitySelectionMode(int qualitySelectionMode) {
        this.qualitySelectionMode = qualitySelectionMode;
    }

    final void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    @Override
    public final UUID getSessionID() {
        return sessionID;
    }

    @Override
    public final void setSessionID(UUID uuid) {
        DRMUtilities.checkNotNull("uuid", uuid);

        this.sessionID = uuid;
    }

    @Override
    public final UUID getDownloadAndPlayIdentifier() {
        return downloadAndPlayId;
    }

    final void setKeyExtensionEnabled(boolean keyExtensionEnabled) {
        this.keyExtensionEnabled = keyExtensionEnabled;
    }

    /**
     * Replaces the source URI. This also changes equals, hashCode and the cache keys derived from
     * the URI string.
     */
    public final void setContentUri(URI nativeUrl2) {
        this.contentUri = nativeUrl2;
    }

    public final void setSmoothManifest(SmoothStreamingManifest2 smoothManifest) {
        this.smoothManifest = smoothManifest;
    }

    @Override
    public final void setCustomData(String customData) {
        // The value is also passed to KeyExtensionManager through a static call.
        this.customData = customData;
        KeyExtensionManager.setCustomData(this.customData);
    }

    /**
     * Picks the URI a player should use. For native backends other than EXOPLAYER it is the proxy
     * URL stored by openContent, and INVALID_STATE is thrown while that URL is unset. For every
     * other backend it is the original content URI.
     */
    private URI resolveContentUri() {
        if (DrmBackend.isSupportedBackend(this.playerType) && DrmBackend.isNotExoPlayer(this.playerType)) {
            if (this.nativeUrl == null) {
                throw new DRMAgentException("Native player in use, please use 'open' to prepare for play before retrieving the content URI", DRMError.INVALID_STATE);
            }

            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB) {
                try {
                    URI newURI = URI.create(this.nativeUrl.toURL().toString().replace("http://", "httplive://"));

                    DRMUtilities.logDebug(TAG, "Honeycomb 3.0 detected, rewritten URL: " + newURI);

                    return newURI;

                } catch (MalformedURLException e) {
                }
            }

            return this.nativeUrl;

        } else {
            return this.contentUri;
        }
    }

    @Override
    public final URI getOriginalContentURI() {
        return contentUri;
    }

    @Override
    public final DRMContentFormat getDRMContentFormat() {
        return format;
    }

    @Override
    public final DRMScheme getDRMScheme() {
        return scheme;
    }

    /**
     * Queries the native constraint for the PLAY permission on the primary handle and turns it
     * into a DRMRights with an optional start and end date. Cleartext content is rejected by
     * ensureInitialized. finishAccess frees the handles again when the content was not initialized
     * by an open.
     */
    @Override
    public final DRMRights getDRMRights() {
        ensureInitialized(true, false);

        try {
            // With key extension the native store is not consulted and cachedRights is left as it
            // was.
            if (this.keyExtensionEnabled) {
                return new DRMRights(DRMRightsType.VALID);
            }

            DRMRightsType type = DRMRightsType.VALID;
            Date startDate = null;
            Date endDate = null;

            if (scheme != DRMScheme.CLEARTEXT) {
                DRMConstraint constraint = new DRMConstraint();
                DRMPermission drmPermissionType = DRMPermission.PLAY;

                // The permission is passed one-based, as ordinal plus one, so the first constant
                // of DRMPermission maps to 1. The native call fills constraint in place and
                // returns -1 when rights cannot be read.
                int result = nativeGetConstraint(getPrimaryHandle(), (drmPermissionType.ordinal() + 1), constraint);

                if (result == -1) {
                    // Could not retrieve rights
                    constraint = null;

                } else {
                    // Translates the native status number into a DRMRightsType; the mapping lives
                    // in DRMConstraint.setRightsStatus.
                    constraint.setRightsStatus();
                }

                if (constraint != null) {
                    // Retrieved rights
                    type = constraint.rightsStatus;

                    // -1 marks an absent date, so open-ended rights keep a null start or end date.
                    if (constraint.startDate != -1) {
                        startDate = new Date(constraint.startDate);
                    }

                    if (constraint.endDate != -1) {
                        endDate = new Date(constraint.endDate);
                    }

                } else {
                    DRMUtilities.logError(TAG, "Failed to retrieve rights status!");

                    // A failed query yields UNKNOWN rather than an exception. Callers such as
                    // open() without a handler then refuse the content, because UNKNOWN is neither
                    // VALID nor RIGHTS_ON_DEMAND.
                    type = DRMRightsType.UNKNOWN;
                }
            }

            // Each native query overwrites the value read by getCachedDRMRights, including an
            // UNKNOWN result.
            cachedRights = new DRMRights(type, startDate, endDate);

            return cachedRights;

        } finally {
            finishAccess();
        }
    }

    @Override
    public final DRMRights getCachedDRMRights() {
        // The native store is reached only while no native rights query has completed yet. With
        // key extension, cachedRights is never filled, so each call goes through getDRMRights and
        // returns VALID.
        return (cachedRights == null) ? getDRMRights() : cachedRights;
    }

    @Override
    public final String getContentType() {
        ensureInitialized(true, false);

        try {
            // The metadata type is passed as ordinal plus one, the same one-based convention as
            // the rights query.
            return nativeGetMetaData(getPrimaryHandle(), (DRMMetaData.CONTENT_TYPE.ordinal() + 1));

        } finally {
            finishAccess();
        }
    }

    private int getPrimaryHandle() {
        // The first header's handle stands for the whole content in single-handle native calls. It
        // needs a non-empty, bound headerInfos list, which ensureInitialized arranges for
        // protected content before these calls.
        return headerInfos.get(0).getNativeHandlePointer();
    }

    @Override
    public final String getMetaData(DRMMetaData metaData) {
        ensureInitialized(true, false);

        try {
            // Headerless CFF has no license URL in a header, so the silent initiator URL comes
            // from the MP4 manifest base URL. The manifest answers the headerless check directly.
            if ((format == DRMContentFormat.CFF) && metaData.equals(DRMMetaData.WEB_INITIATOR_URL_SILENT) && mp4Manifest.isHeaderless()) {
                // The manifest's base URL string is returned instead of native metadata. For CFF
                // content, mp4Manifest must have been set through setMP4Manifest before this call.
                return mp4Manifest.getLicenseAcquisitionLocationBaseURL().toString();
            }

            return nativeGetMetaData(getPrimaryHandle(), (metaData.ordinal() + 1));

        } finally {
            finishAccess();
        }
    }

    @Override
    public final DRMContentState getDRMContentState() {
        return state;
    }

    public final void setCacheController(HlsPlaylist2 c) {
        hlsPlaylist = c;
    }

    public final void setMP4Manifest(MP4Manifest manifest) {
        mp4Manifest = manifest;
    }

    /**
     * Creates the manager on first use, so the returned value is not null.
     */
    public final SubtitleManager getSubtitleManager() {
        ensureSubtitleManager();
        return subtitleManager;
    }

    public final HlsPlaylist2 getCacheController() {
        return hlsPlaylist;
    }

    public final SmoothStreamingManifest2 getSmoothManifest() {
        return smoothManifest;
    }

    public final MP4Manifest getMP4Manifest() {
        return mp4Manifest;
    }

    public final List<DRMHeaderInfo> getHeaderInfos() {
        return headerInfos;
    }

    @Override
    public final void stopPlayback() {
        // Content that is already closed, closing, released or being released is left untouched,
        // and the lock is not taken.
        if ((state == DRMContentState.CLOSED) || (state == DRMContentState.CLOSING) || (state == DRMContentState.RELEASED) || (state == DRMContentState.RELEASING)) {
            return;
        }

        acquireLock();

        try {
            // HDMI output control goes back to DEFAULT before the player is stopped.
            setHDMIControl(HDMIControl.DEFAULT);

            if (nativePlayer != null) {
                nativePlayer.stop();

                // A Download & Play content that was open keeps downloading after playback stops,
                // so it drops to DOWNLOADING rather than CLOSED. EventForwarder later moves
                // DOWNLOADING to CLOSED when the download completes or is stopped.
                if (downloadAndPlay && (state == DRMContentState.OPEN_AND_DOWNLOADING)) {
                    state = DRMContentState.DOWNLOADING;

                } else {
                    state = DRMContentState.CLOSED;
                }

            } else {
                state = DRMContentState.CLOSED;
            }

        } finally {
            contentLock.unlock();
        }
    }

    /**
     * Waits up to 30000 ms for the class-wide lock and throws INVALID_STATE on timeout. Each
     * caller unlocks contentLock in a finally block straight after, so each successful call needs
     * exactly one matching unlock. An interrupt while waiting is only logged.
     */
    private static void acquireLock() {
        try {
            if (!contentLock.tryLock(30000L, TimeUnit.MILLISECONDS)) {
                throw new DRMAgentException("Could not acquire lock after 30 seconds of waiting", DRMError.INVALID_STATE);
            }

        } catch (InterruptedException e) {
            DRMUtilities.logErrorWithCause(TAG, "Error while getting lock!", e);
        }
    }

    /**
     * Counterpart of ensureInitialized for one-off queries. Unless an earlier prepare, open or
     * retrieveMediaPlayer marked the content initialized, every handle bound for the query is
     * freed again, and the next query binds afresh.
     */
    private void finishAccess() {
        acquireLock();

        try {
            if (!initialized) {
                unbindAll(headerInfos);
            }

        } finally {
            contentLock.unlock();
        }
    }

    /**
     * Tears the content down under contentLock in a fixed order. That order is: download removal,
     * MP4 context release, HDMI reset, key extension unregistration, native player shutdown,
     * subtitle stop, optional live-cache clearing, handle unbinding, dispatch thread shutdown and
     * finally the QoS session dump. A call after RELEASED only logs and returns.
     */
    @Override
    public final void release() {
        acquireLock();

        try {
            if (state == DRMContentState.RELEASED) {
                DRMUtilities.logDebug(TAG, "Already released, will not do so again");
                return;
            }

            // While the state is RELEASING, stopPlayback returns at once without locking.
            state = DRMContentState.RELEASING;

            // In offline mode the download manager is not touched.
            if (this.downloadAndPlay && !DRMUtilities.offlineMode && (this.downloadAndPlayId != null)) {
                DRMUtilities.downloadManager.removeDownload(this.downloadAndPlayId);
            }

            // Without a native player the MP4 context is released here, before the cleartext early
            // return below can end the method.
            if ((nativePlayer == null) && (mp4Manifest != null)) {
                MP4NativeBridge.releaseContext(mp4Manifest);
            }

            // Cleartext content on a non-native backend returns here. HDMI reset, native player
            // shutdown, handle unbinding, dispatch thread shutdown and the QoS dump are skipped,
            // and the finally block still unlocks.
            if ((scheme == DRMScheme.CLEARTEXT) && !DrmBackend.isSupportedBackend(this.playerType)) {
                return;
            }

            setHDMIControl(HDMIControl.DEFAULT);

            if (keyExtensionEnabled) {
                KeyExtensionManager.unregister(sessionID);
            }

            // The native player is stopped, shut down and dropped, so a later ensureNativePlayer
            // would build a new one.
            if (nativePlayer != null) {
                nativePlayer.stop();
                nativePlayer.shutdown();
                nativePlayer = null;
            }

            if (subtitleManager != null) {
                subtitleManager.stop();
            }

            // Only a warning is logged. The media player reference itself stays set; clearPlayer
            // is what resets it.
            if (mediaPlayer != null) {
                DRMUtilities.logWarning(TAG, "#####################################################################################################");
                DRMUtilities.logWarning(TAG, "WARNING, YOU ARE RELEASING THE DRMCONTENT INSTANCE WITH A VALID REFERENCE TO A MEDIAPLAYER INSTANCE!");
                DRMUtilities.logWarning(TAG, "DID YOU FORGET TO RELEASE THE MEDIAPLAYER FIRST?");
                DRMUtilities.logWarning(TAG, "#####################################################################################################");
            }

            // Governed by a native player property. When it is set, live HLS playlists are
            // refreshed and the cached manifest of a live SMOOTH_STREAMING content is deleted
            // under its cache key.
            if (NativePlayerProperties.getProperty(NativePlayerProperties.GeneralProperties.CacheProperties.clearCachedLiveRootMediaDescriptorsOnRelease)) {
                if (hlsPlaylist != null) {
                    if (hlsPlaylist.isLive()) {
                        hlsPlaylist.refresh();
                    }
                }

                if (smoothManifest != null) {
                    if (smoothManifest.isLive()) {
                        CacheManager.delete(SmoothStreamingManifest2.getManifestCacheKey(smoothManifest.getUrl()));
                    }
                }
            }

            // Cleared before unbinding, so any query after release also unbinds, in finishAccess,
            // whatever it binds.
            this.initialized = false;

            unbindAll(headerInfos);

            if (mp4Manifest != null) {
                MP4NativeBridge.releaseContext(mp4Manifest);
            }

            nativeUrl = null;

            // Runs only after every handle has been uninitialized and the proxy URL cleared.
            DRMAgentNativeBridge.systemShakedown();

            state = DRMContentState.RELEASED;

            // Stops the looper that carries Download & Play listener callbacks and forgets the
            // thread.
            if (this.dispatchThread != null) {
                this.dispatchThread.quit();
                this.dispatchThread = null;
            }

            // qosReporter must have been set through setQosReporter before release reaches this
            // line.
            qosReporter.dumpSession(sessionID);

        } finally {
            contentLock.unlock();
        }
    }

    /**
     * Several headers can share one native handle (the same keyId in ensureInitialized). On each
     * bound entry every header holding that handle is unbound and the handle is uninitialized, so
     * each shared handle is freed exactly once.
     */
    private void unbindAll(List<DRMHeaderInfo> metaList) {
        // Worked example: headers A and C share handle 7, and B has handle 9. Visiting A unbinds A
        // and C and uninitializes 7. Visiting B unbinds B and uninitializes 9. C is already
        // unbound, so it is skipped. The counter drops by two in total.
        for (DRMHeaderInfo metaData : metaList) {
            if (metaData.isBound()) {
                int handlePointer = metaData.getNativeHandlePointer();

                for (DRMHeaderInfo meta : metaList) {
                    if (meta.isBound() && (meta.getNativeHandlePointer() == handlePointer)) {
                        meta.unbind();
                    }
                }

                // One decrement per distinct handle, matching the single increment made when that
                // handle was created.
                nativeHandleCounter.decrementAndGet();

                nativeUninitialize(handlePointer);
            }
        }
    }

    /**
     * Starts consumption metering on the primary handle and, on native backends, disables proxy
     * requests on the native player, which must already exist. Cleartext content is rejected by
     * ensureInitialized. consuming is set before the native steps, so it is true even if they
     * throw.
     */
    @Override
    public final void startConsumption() {
        ensureInitialized(true, false);

        try {
            consuming = true;

            if (DrmBackend.isSupportedBackend(this.playerType)) {
                nativePlayer.disableProxyRequests();
            }

            if (scheme != DRMScheme.CLEARTEXT) {
                nativeStartMetering(getPrimaryHandle(), 1);
            }

        } finally {
            finishAccess();
        }
    }

    @Override
    public final void stopConsumption() {
        // Undoes only a consumption that was started; without startConsumption the call does
        // nothing. consuming stays true if a step throws, so a later call retries.
        if (consuming) {
            ensureInitialized(true, false);

            try {
                if (DrmBackend.isSupportedBackend(this.playerType)) {
                    nativePlayer.enableProxyRequests();
                }

                if (scheme != DRMScheme.CLEARTEXT) {
                    nativeStopMetering(getPrimaryHandle());
                }

                consuming = false;

            } finally {
                finishAccess();
            }
        }
    }

    /**
     * Builds a license challenge from the primary handle. Only WMDRM and PLAYREADY content
     * qualifies, and a forced scheme must be one of those two; null keeps the content's own
     * scheme. customData may be null, as the one-argument overload passes.
     */
    @Override
    public final String retrieveChallenge(DRMScheme drmScheme, String customData) {
        ensureInitialized(true, false);

        try {
            if ((getDRMScheme() != DRMScheme.WMDRM) && (getDRMScheme() != DRMScheme.PLAYREADY)) {
                throw new DRMAgentException(getDRMScheme() + " does not support challenge generation");

            } else if ((drmScheme != null) && (drmScheme != DRMScheme.WMDRM) && (drmScheme != DRMScheme.PLAYREADY)) {
                throw new DRMAgentException("Can not force '" + drmScheme + "' for content");
            }

            // 0 means WMDRM and 1 means anything else. Example: PLAYREADY content with drmScheme
            // WMDRM gives 0, while WMDRM content with drmScheme null gives 0 and with PLAYREADY
            // gives 1.
            int challengeType = (getDRMScheme() == DRMScheme.WMDRM) ? 0 : 1;

            if (drmScheme != null) {
                challengeType = (drmScheme == DRMScheme.WMDRM) ? 0 : 1;
            }

            if (DRMUtilities.isDetailLogging()) {
                DRMUtilities.logDebug(TAG, "Generating challenge for: " + drmScheme);
                DRMUtilities.logDebug(TAG, "Custom data: " + customData);
            }

            byte[] result = nativeGenerateLicenseChallenge(getPrimaryHandle(), customData, challengeType);

            // A null native result signals failure. Otherwise the returned bytes are decoded with
            // the platform default charset.
            if (result == null) {
                throw new DRMAgentException("Generating challenge failed", DRMError.ENTITLEMENT_PREPARATION_ERROR);

            } else {
                return new String(result);
            }

        } finally {
            finishAccess();
        }
    }

    @Override
    public final String retrieveChallenge(DRMScheme drmScheme) {
        return retrieveChallenge(drmScheme, null);
    }

    @Override
    public final boolean isDownloadAndPlay() {
        return this.downloadAndPlay;
    }

    /**
     * The cache key is derived from the content URI string. null is returned when nothing is
     * cached under that key.
     */
    @Override
    public final DRMCacheInfo getDRMCacheInfo() {
        String key = CacheManager.makeKey(this.contentUri.toString());

        if (!CacheManager.contains(key)) {
            return null;
        }

        return CacheManager.getCacheInfo(key);
    }

    @Override
    public final boolean hasCachedData() {
        final String key = CacheManager.makeKey(this.contentUri.toString());

        return CacheManager.contains(key);
    }

    /**
     * Clears every manifest-level cache this content holds and then the URI-keyed entry. It
     * returns true in every case that does not throw.
     */
    @Override
    public final boolean clearCachedData() {
        if (hlsPlaylist != null) {
            hlsPlaylist.refresh();
        }

        if (smoothManifest != null) {
            smoothManifest.clearCache();
        }

        if (mp4Manifest != null) {
            mp4Manifest.clearCachedData();
        }

        CacheManager.delete(CacheManager.makeKey(this.contentUri.toString()));

        return true;
    }

    /**
     * Picks the first listed video quality level, or SINGLE_VIDEO_QUALITY_LEVEL when the content
     * lists none, and delegates.
     */
    @Override
    public final UUID enableDownloadAndPlay() {
        final List<VideoQualityLevel> videoQualityLevels = getVideoQualityLevels();
        final VideoQualityLevel videoQualityLevel;

        if (videoQualityLevels.isEmpty()) {
            videoQualityLevel = DRMContent.SINGLE_VIDEO_QUALITY_LEVEL;
        } else {
            // default
            videoQualityLevel = videoQualityLevels.get(0);
        }

        return enableDownloadAndPlay(videoQualityLevel);
    }

    @Override
    public final UUID enableDownloadAndPlay(VideoQualityLevel mVideoQualityLevelToDownload) {
        DRMUtilities.checkNotNull("videoQualityLevelToDownload", mVideoQualityLevelToDownload);

        // Wraps the level into a request for the default audio track and no subtitle tracks.
        final DownloadAndPlayRequest downloadAndPlayRequest = new DownloadAndPlayRequest();

        downloadAndPlayRequest.mVideoQualityLevel = mVideoQualityLevelToDownload;
        downloadAndPlayRequest.mAudioTracks = Arrays.asList(new AudioTrack[] { DEFAULT_AUDIO_TRACK });
        downloadAndPlayRequest.mSubtitleTracks = Collections.emptyList();

        return enableDownloadAndPlay(downloadAndPlayRequest);
    }

    @Override
    public final UUID enableDownloadAndPlay(DownloadAndPlayRequest mDownloadAndPlayRequest) throws DRMAgentException {
        DRMUtilities.checkNotNull("downloadAndPlayRequest", mDownloadAndPlayRequest);

        // Download & Play can be enabled once per content object. A second call throws
        // INVALID_STATE, and release does not clear the flag.
        if (downloadAndPlay) {
            throw new DRMAgentException("'Download & Play' is already initialized for this content", DRMError.INVALID_STATE);
        }

        // Only these four backends may download; any other playerType is refused with
        // NOT_SUPPORTED.
        final DrmBackend[] validBackends = new DrmBackend[] { DrmBackend.ANDROID_NATIVE, DrmBackend.NXP_LIFEVIBES, DrmBackend.NEXPLAYER, DrmBackend.EXOPLAYER };

        boolean isValidBackend = false;

        for (DrmBackend validBackend : validBackends) {
            if (validBackend == this.playerType) {
                isValidBackend = true;
                break;
            }
        }

        if (!isValidBackend) {
            throw new DRMAgentException("Player does not support this mode (" + playerType + ")", DRMError.NOT_SUPPORTED);
        }

        // The native layer checks whether downloading is allowed for this encryption state and
        // format ordinal. Its code is mapped to a DRMError, and any result other than SUCCESS is
        // thrown with that error.
        DRMError result = NativeErrorCode.toDrmError(nativeVerifyDownloadFeature(scheme != DRMScheme.CLEARTEXT, this.format.ordinal()));

        if (result != DRMError.SUCCESS) {
            switch (result) {
                case NOT_SUPPORTED:
                    throw new DRMAgentException("Download not supported", result);

                case RAD_PARSE_ERROR:
                    throw new DRMAgentException("Error parsing RAD", result);

                default:
                    throw new DRMAgentException("Unexpected error", result);
            }
        }

        // Native backends accept HTTP_LIVE_STREAMING, SMOOTH_STREAMING, PIFF and CFF. Other
        // backends accept only the two segmented formats. MPEG_DASH is refused either way.
        if (DrmBackend.isSupportedBackend(this.playerType)) {
            switch (format) {
                case HTTP_LIVE_STREAMING:
                case SMOOTH_STREAMING:
                case PIFF:
                case CFF:
                    break;

                default:
                    throw new DRMAgentException("Unsupported DRM content format: " + this.format, DRMError.NOT_SUPPORTED);
            }

        } else {
            switch (format) {
                case HTTP_LIVE_STREAMING:
                case SMOOTH_STREAMING:
                    break;

                default:
                    throw new DRMAgentException("Unsupported DRM content format: " + this.format, DRMError.NOT_SUPPORTED);
            }
        }

        // None of our content consisting out of many fragments or chunks supports dynamic content
        switch (format) {
            case HTTP_LIVE_STREAMING:
            case SMOOTH_STREAMING:
                // isLive itself binds the handles, builds the native player to answer and frees
                // the handles again through finishAccess, before the ensureInitialized call below.
                if (isLive()) {
                    throw new DRMAgentException("'Download & Play' is not supported for live streams", DRMError.NOT_SUPPORTED);
                }

                break;

            // PIFF and CFF skip the live check, which would report false for them anyway.
            case PIFF:
            case CFF:
                break;

            default:
                throw new DRMAgentException("'Download & Play' is only supported for HTTP_LIVE_STREAMING, SMOOTH_STREAMING and progressively downloaded PIFF/CFF content", DRMError.NOT_SUPPORTED);
        }

        // Local sources are refused; DRMUtilities.isHttpUri decides what counts as remote.
        if (!DRMUtilities.isHttpUri(this.contentUri)) {
            throw new DRMAgentException("'Download & Play' is not supported for local streams", DRMError.NOT_SUPPORTED);
        }

        // Binds handles for the rest of the setup without marking the content initialized. The
        // finishAccess at the end therefore unbinds them again, unless an earlier open initialized
        // the content.
        ensureInitialized(false, false);

        try {
            // A fresh request is filled from the caller's request, so the caller's object is left
            // unchanged.
            DownloadAndPlayRequest downloadAndPlayRequest = new DownloadAndPlayRequest();

            // Inject audio-quality-level
            downloadAndPlayRequest.mAudioQualityLevel = mDownloadAndPlayRequest.mAudioQualityLevel;

            // Inject audio-tracks to download
            List<AudioTrack> audioTracksToDownload = new ArrayList<AudioTrack>();

            // Audio track resolution works as follows. An empty list means the currently selected
            // track. A lone DEFAULT_AUDIO_TRACK means the first track of getAudioTracks. A lone
            // SINGLE_AUDIO_TRACK is passed through. Any other list is taken as given. Example:
            // [DEFAULT_AUDIO_TRACK] on content with tracks [en, fr] downloads en.
            if (mDownloadAndPlayRequest.mAudioTracks.isEmpty()) {
                audioTracksToDownload.add(getAudioTrack());

            } else if ((mDownloadAndPlayRequest.mAudioTracks.size() == 1) && mDownloadAndPlayRequest.mAudioTracks.get(0).equals(DEFAULT_AUDIO_TRACK)) {
                // Download default audio track
                audioTracksToDownload.add(getAudioTracks().get(0));

            } else if ((mDownloadAndPlayRequest.mAudioTracks.size() == 1) && mDownloadAndPlayRequest.mAudioTracks.get(0).equals(SINGLE_AUDIO_TRACK)) {
                audioTracksToDownload.add(mDownloadAndPlayRequest.mAudioTracks.get(0));

            } else {
                audioTracksToDownload.addAll(mDownloadAndPlayRequest.mAudioTracks);
            }

            downloadAndPlayRequest.mAudioTracks = audioTracksToDownload;

            // Inject video-quality-level to download
            downloadAndPlayRequest.mVideoQualityLevel = mDownloadAndPlayRequest.mVideoQualityLevel;

            // Inject subtitle-tracks
            downloadAndPlayRequest.mSubtitleTracks = mDownloadAndPlayRequest.mSubtitleTracks;

            // The segmented formats must settle on one video quality level. PIFF and CFF skip this
            // whole block.
            if ((getDRMContentFormat() == DRMContentFormat.SMOOTH_STREAMING) || (getDRMContentFormat() == DRMContentFormat.HTTP_LIVE_STREAMING)) {
                final List<VideoQualityLevel> videoQualityLevels = getVideoQualityLevels();

                // A video quality level MUST BE declared
                VideoQualityLevel videoQualityLevel = downloadAndPlayRequest.mVideoQualityLevel;

                // null or SINGLE_VIDEO_QUALITY_LEVEL falls back to the first listed level. An
                // explicit level must match one the content lists, compared with
                // VideoQualityLevelHelper.isSameVideoQualityLevel, or INVALID_PARAMETER is thrown.
                if ((videoQualityLevel == null) || (videoQualityLevel == DRMContent.SINGLE_VIDEO_QUALITY_LEVEL)) {
                    // Choose the first available video quality level by default
                    final List<VideoQualityLevel> defaultVideoQualityLevels = getVideoQualityLevels();
                    VideoQualityLevel defaultVideoQualityLevel = defaultVideoQualityLevels.isEmpty() ? null : defaultVideoQualityLevels.get(0); // default
                    videoQualityLevel = defaultVideoQualityLevel;

                    if (videoQualityLevel == null) {
                        DRMUtilities.logDebug(TAG, "No default videoQualityLevel found.");
                    } else {
                        DRMUtilities.logDebug(TAG, "Using the default videoQualityLevel %d.", videoQualityLevel.mBitRate);
                    }
                } else {
                    boolean isValid = false;

                    for (VideoQualityLevel validVideoQualityLevel : videoQualityLevels) {
                        if (VideoQualityLevelHelper.isSameVideoQualityLevel(validVideoQualityLevel, videoQualityLevel)) {
                            isValid = true;
                            break;
                        }
                    }

                    if (!isValid) {
                        throw new DRMAgentException("Requested video quality level is not a valid quality level for the content", DRMError.INVALID_PARAMETER);
                    }
                }

                downloadAndPlayRequest.mVideoQualityLevel = videoQualityLevel;

                // Existing cached data must agree with the request. The cached video level must
                // match, or CONTENT_DOWNLOAD_PLAY_BITRATE_MISMATCH is thrown. Each cached audio
                // track name must appear among the requested tracks, or
                // CONTENT_DOWNLOAD_PLAY_AUDIO_TRACK_NAME_MISMATCH is thrown. Requesting extra
                // tracks beyond the cached ones passes.
                if (hasCachedData()) {
                    DRMCacheInfo cacheInfo = getDRMCacheInfo();

                    VideoQualityLevel cachedVideoQualityLevel = cacheInfo.getCachedVideoQualityLevel();

                    DRMUtilities.logDebug(TAG, "Cached data found: video quality level: %s audio tracks: %s subtitle tracks: %s", cachedVideoQualityLevel, cacheInfo.getCachedAudioTracks(),
                            cacheInfo.getCachedSubtitleTracks());

                    if (!VideoQualityLevelHelper.isSameVideoQualityLevel(cachedVideoQualityLevel, videoQualityLevel)) {
                        final String errorMessage = "The requested video quality level " + videoQualityLevel.mBitRate + " does not match the cached data video quality level "
                                + cachedVideoQualityLevel.mBitRate + ". Please remove the cached files and restart the download";
                        throw new DRMAgentException(errorMessage, DRMError.CONTENT_DOWNLOAD_PLAY_BITRATE_MISMATCH);
                    }

                    for (AudioTrack cachedAudioTrack : cacheInfo.getCachedAudioTracks()) {
                        boolean audioTrackHasBeenFound = false;

                        for (AudioTrack audioTrack : downloadAndPlayRequest.mAudioTracks) {
                            // Audio tracks are matched by name only.
                            if (audioTrack.mName.equals(cachedAudioTrack.mName)) {
                                audioTrackHasBeenFound = true;
                                break;
                            }
                        }

                        if (!audioTrackHasBeenFound) {
                            final String errorMessage = "One of the requested audio tracks does not match any of the the cached data audio tracks.  Please remove the cached files and restart the download.";

                            throw new DRMAgentException(errorMessage, DRMError.CONTENT_DOWNLOAD_PLAY_AUDIO_TRACK_NAME_MISMATCH);
                        }
                    }
                }

                // The level is null here only when the default path found no listed levels.
                // Otherwise playback is narrowed to the single chosen level through
                // setVideoQualityLevels.
                if (videoQualityLevel == null) {
                    DRMUtilities.logError(TAG, "Could not enable Download & Play: no video quality level found.");

                    throw new DRMAgentException("Could not enable Download & Play: no video quality level found.", DRMError.MEDIA_NO_STREAMS_AVAILABLE);

                } else {
                    DRMUtilities.logDebug(TAG, "Enabling Download & Play with video quality level %d.", videoQualityLevel.mBitRate);

                    setVideoQualityLevels(Arrays.asList(new VideoQualityLevel[] { videoQualityLevel }));
                }
            }

            try {
                // Set before the thread, player and download are prepared. From here on,
                // openContent and release treat the content as Download & Play, even if a later
                // step throws.
                this.downloadAndPlay = true;

                // EventForwarder posts listener callbacks to this thread's looper. The second
                // argument is the thread priority.
                this.dispatchThread = new HandlerThread("DRMListenerDispatcher", -1);
                this.dispatchThread.start();

                this.dispatchHandler = new Handler(this.dispatchThread.getLooper());

                // The native player is built here if no earlier call created it, and it receives
                // markStreamEnded before any download is started.
                ensureNativePlayer();

                nativePlayer.markStreamEnded();

                // In offline mode no download is started, and downloadAndPlayId keeps its previous
                // value, null on a first call, which is what this method returns.
                if (!DRMUtilities.offlineMode) {
                    this.downloadAndPlayId = DRMUtilities.downloadManager.startDownload(downloadAndPlayRequest, this, new EventForwarder());
                }

            } catch (DRMAgentException dae) {
                // Agent exceptions pass through unchanged; any other exception is wrapped with its
                // message.
                throw dae;

            } catch (Exception e) {
                throw new DRMAgentException("Error setting up content " + e.getMessage(), e);
            }

        } finally {
            finishAccess();
        }

        return this.downloadAndPlayId;
    }

    /**
     * Native backends only. Under contentLock and then playerLock it initializes the content for
     * good and returns an existing player if there is one. Otherwise it checks rights for
     * protected content, opens the content to get the proxy or source URL and builds the player
     * from that URL. The rights check accepts VALID or RIGHTS_ON_DEMAND.
     */
    @Override
    public final MediaPlayer retrieveMediaPlayer(Context context) {
        if (!DrmBackend.isSupportedBackend(this.playerType)) {
            throw new DRMAgentException("Not using media player: " + this.playerType, DRMError.INVALID_STATE);

        } else {
            acquireLock();

            try {
                ensureInitialized(false, true);

                playerLock.lock();

                try {
                    if (mediaPlayer != null) {
                        return mediaPlayer;
                    }

                    // Each getDRMRights call queries the native store again; the second call runs
                    // only when the first result was not VALID.
                    if ((scheme != DRMScheme.CLEARTEXT) && (getDRMRights().getDRMRightsType() != DRMRightsType.VALID) && (getDRMRights().getDRMRightsType() != DRMRightsType.RIGHTS_ON_DEMAND)) {
                        throw new DRMAgentException("No rights exists", DRMError.NO_RIGHTS);
                    }

                    URI url = openContent(true);

                    mediaPlayer = (AuthenTecMediaPlayer) MediaPlayerHelper.createPlayer(context, url, this);

                    return mediaPlayer;

                } finally {
                    playerLock.unlock();
                }

            } finally {
                contentLock.unlock();
            }
        }
    }

    /**
     * Same steps as the plain variant, except that any rights other than VALID, including
     * RIGHTS_ON_DEMAND, trigger license acquisition through the agent with the given handler.
     * After acquisition only VALID is accepted.
     */
    @Override
    public final MediaPlayer retrieveMediaPlayer(Context context, DRMLicenseAcquisitionHandler h) throws Exception {
        if (!DrmBackend.isSupportedBackend(this.playerType)) {
            throw new DRMAgentException("Not using media player", DRMError.INVALID_STATE);

        } else {
            acquireLock();

            try {
                ensureInitialized(false, true);

                playerLock.lock();

                try {
                    if (mediaPlayer != null) {
                        return mediaPlayer;
                    }

                    if ((scheme != DRMScheme.CLEARTEXT) && (getDRMRights().getDRMRightsType() != DRMRightsType.VALID)) {
                        DRMAgent.DRMAgentFactory.getInstance().acquireLicense(new AcquireLicenseRequest(this, h));

                        if (getDRMRights().getDRMRightsType() != DRMRightsType.VALID) {
                            throw new DRMAgentException("No rights exists, even after license acquisition");
                        }
                    }

                    URI url = openContent(true);

                    mediaPlayer = (AuthenTecMediaPlayer) MediaPlayerHelper.createPlayer(context, url, this);

                    return mediaPlayer;

                } finally {
                    playerLock.unlock();
                }

            } finally {
                contentLock.unlock();
            }
        }
    }

    /**
     * Non-native backends only. An already open content returns its URI without reopening.
     * Otherwise the content is initialized for good, rights must be VALID or RIGHTS_ON_DEMAND, and
     * openContent passes the content to the native layer. Cleartext is rejected by
     * ensureInitialized.
     */
    @Override
    public final URI open() {
        if (DrmBackend.isSupportedBackend(this.playerType)) {
            throw new DRMAgentException("Native player is in use, please use the DRMAgent#retrieveMediaPlayer(...) method instead", DRMError.INVALID_STATE);
        }

        switch (state) {
            case OPEN:
            case OPEN_AND_DOWNLOADING:
                return resolveContentUri();

            default:
                ensureInitialized(true, true);

                if ((getDRMRights().getDRMRightsType() != DRMRightsType.VALID) && (getDRMRights().getDRMRightsType() != DRMRightsType.RIGHTS_ON_DEMAND)) {
                    throw new DRMAgentException("No rights exists", DRMError.INVALID_STATE);

                } else {
                    return openContent(true);
                }
        }
    }

    /**
     * Open step shared by prepare, open and retrieveMediaPlayer. With returnUri false it only
     * pauses any online download, builds the native player on native backends and sets the state,
     * and then returns null. With returnUri true it also starts the proxy on native backends, or
     * calls nativeSetContent on other backends, and returns resolveContentUri.
     */
    private URI openContent(boolean returnUri) {
        DRMUtilities.logDebug(TAG, "Opening content");

        // These getters run before the lock is taken, and each of them may itself initialize the
        // content and build the native player.
        if (DRMUtilities.isDetailLogging()) {
            final List<VideoQualityLevel> selectedVideoQualityLevels = getSelectedVideoQualityLevels();
            final AudioTrack selectedAudioTrack = getAudioTrack();
            final SubtitleTrack selectedSubtitleTrack = getSubtitleTrack();

            DRMAgentNativeBridge.printVersionInfo();

            DRMUtilities.logDebug(TAG, " URI:                      %s", this.contentUri.toString());
            DRMUtilities.logDebug(TAG, " Format:                   %s", this.format.toString());
            DRMUtilities.logDebug(TAG, " DRM Scheme:               %s", this.scheme.toString());

            DRMUtilities.logDebug(TAG, " Enabled Player:           %s", this.playerType);
            DRMUtilities.logDebug(TAG, " Download & Play:          %s/%s", this.downloadAndPlay ? "Yes" : "No",
                    DRMUtilities.offlineMode ? "Offline" : "Online");

            DRMUtilities.logDebug(TAG, " Video Quality Level(s):   %s", selectedVideoQualityLevels);
            DRMUtilities.logDebug(TAG, " Audio Track(s):           %s", selectedAudioTrack);
            DRMUtilities.logDebug(TAG, " Subtitle Track(s):        %s", selectedSubtitleTrack);
        }

        acquireLock();

        try {
            if (this.downloadAndPlay && !DRMUtilities.offlineMode) {
                DRMUtilities.downloadManager.pauseDownload(this.downloadAndPlayId);
            }

            if (DrmBackend.isSupportedBackend(this.playerType)) {
                ensureNativePlayer();

                // Every native backend except EXOPLAYER plays through the local proxy.
                nativePlayer.setUseProxy(DrmBackend.isNotExoPlayer(this.playerType));

                if (returnUri) {
                    if (DrmBackend.isNotExoPlayer(this.playerType)) {
                        // Proxy setup receives the encryption flag, the backend and format
                        // ordinals, liveness, whether the source is local, and the Download & Play
                        // flag.
                        nativePlayer.configureProxy(scheme != DRMScheme.CLEARTEXT, this.playerType.ordinal(), this.format.ordinal(), isLive(), (!DRMUtilities.isHttpUri(this.contentUri)), this.downloadAndPlay);
                    }

                    nativePlayer.startProxy();

                    // EXOPLAYER reads the original content URI directly; other native backends get
                    // the proxy root URL converted to a URI.
                    this.nativeUrl = DrmBackend.isNotExoPlayer(this.playerType) ? nativePlayer.getRootUrl().toURI() : this.contentUri;
                }

            } else if (returnUri) {
                // The primary handle and every header go down together. sessionID must be set,
                // because its string form is passed.
                int result = nativeSetContent(getPrimaryHandle(),
                        headerInfos.toArray(new DRMHeaderInfo[headerInfos.size()]),
                        format.ordinal(),
                        scheme.ordinal(),
                        contentUri.toString(),
                        sessionID.toString(),
                        this.downloadAndPlay,
                        this.playerType.ordinal(),
                        isLive()
                );

                DRMError drmError = NativeErrorCode.toDrmError(result);

                if (drmError != DRMError.SUCCESS) {
                    switch (drmError) {
                        case NOT_SUPPORTED:
                            throw new DRMAgentException("Feature not supported", drmError);

                        case RAD_PARSE_ERROR:
                            throw new DRMAgentException("Error parsing RAD", drmError);

                        case PLAYER_VERIFICATION_FAILED:
                            throw new DRMAgentException("Player verification failed", drmError);

                        default:
                            // Unmapped errors put both the raw result and the native last error
                            // into the message.
                            int lastError = DRMAgentNativeBridge.getLastError();
                            throw new DRMAgentException("Error while initializing player: " + result + "(" + lastError + ")", drmError);
                    }
                }
            }

            // Example: Download & Play with returnUri true gives OPEN_AND_DOWNLOADING, and with
            // returnUri false, as from prepare, it gives DOWNLOADING. Without Download & Play both
            // cases give OPEN.
            state = this.downloadAndPlay ? (returnUri ? DRMContentState.OPEN_AND_DOWNLOADING : DRMContentState.DOWNLOADING) : DRMContentState.OPEN;

            if (returnUri) {
                return resolveContentUri();
            }

        } catch (DRMAgentException e) {
            throw e;

        } catch (Exception e) {
            // Other failures, such as converting the proxy URL to a URI, are wrapped as
            // UNEXPECTED_CONTENT_ERROR.
            throw new DRMAgentException("Error while opening content: " + e.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR, e);

        } finally {
            contentLock.unlock();
        }

        return null;
    }

    /**
     * Builds the format-specific native player once, under contentLock, and keeps it until
     * release. URL mappings for this session are cleared just before creation. MPEG_DASH is
     * accepted here even though Download & Play refuses it; other formats throw NOT_SUPPORTED.
     */
    private void ensureNativePlayer() throws Exception {
        acquireLock();

        try {
            if (nativePlayer == null) {
                URLMapper.clearMappings(sessionID);

                switch (format) {
                    case HTTP_LIVE_STREAMING:
                        // Only the HLS player receives the quality selection mode, the key
                        // extension flag and the playlist controller.
                        nativePlayer = HlsNativePlayerHelper.create(this, headerInfos, contentUri.toURL(), sessionID, bufferSize, qualitySelectionMode, keyExtensionEnabled, hlsPlaylist);
                        break;

                    case SMOOTH_STREAMING:
                        // SMOOTH_STREAMING reuses any manifest set through setSmoothManifest and
                        // is told whether the proxy is in use.
                        nativePlayer = SmoothNativePlayer.create(this, headerInfos, contentUri.toURL(), sessionID, bufferSize, smoothManifest, DrmBackend.isNotExoPlayer(this.playerType));
                        break;

                    case PIFF:
                    case CFF:
                        // PIFF and CFF share one factory, driven by the MP4 manifest set through
                        // setMP4Manifest.
                        nativePlayer = MP4NativePlayerHelper.createInstance(this, headerInfos, contentUri.toURL(), sessionID, bufferSize, mp4Manifest);
                        break;

                    case MPEG_DASH:
                        nativePlayer = DashNativePlayer.create(this, headerInfos, contentUri.toURL(), sessionID, bufferSize);
                        break;

                    default:
                        throw new DRMAgentException("Unsupported DRM content format when using native player: " + this.format,
                                DRMError.NOT_SUPPORTED);
                }
            }

        } finally {
            contentLock.unlock();
        }
    }

    /**
     * Like open(), but rights that are neither VALID nor RIGHTS_ON_DEMAND trigger license
     * acquisition through the agent with the handler, after which VALID is required. For native
     * backends it reports NOT_SUPPORTED rather than the INVALID_STATE used by open().
     */
    @Override
    public final URI open(DRMLicenseAcquisitionHandler h) {
        if (DrmBackend.isSupportedBackend(this.playerType)) {
            throw new DRMAgentException("Native player is in use, please use the DRMAgent#retrieveMediaPlayer(...) method instead",
                    DRMError.NOT_SUPPORTED);
        }

        switch (state) {
            case OPEN:
            case OPEN_AND_DOWNLOADING:
                return resolveContentUri();

            default:
                ensureInitialized(true, true);

                DRMAgent agent = DRMAgent.DRMAgentFactory.getInstance();

                if ((getDRMRights().getDRMRightsType() != DRMRightsType.VALID) && (getDRMRights().getDRMRightsType() != DRMRightsType.RIGHTS_ON_DEMAND)) {
                    agent.acquireLicense(new AcquireLicenseRequest(this, h));

                    if (getDRMRights().getDRMRightsType() != DRMRightsType.VALID) {
                        throw new DRMAgentException("No rights exists, even after license acquisition", DRMError.INVALID_STATE);
                    }
                }

                return openContent(true);
        }
    }

    /**
     * Deletes rights for each header's handle. Headers that share a handle cause repeated calls on
     * that same handle.
     */
    @Override
    public final void deleteRights() {
        ensureInitialized(true, false);

        try {
            for (DRMHeaderInfo metaData : headerInfos) {
                nativeDeleteRights(metaData.getNativeHandlePointer());
            }

        } finally {
            finishAccess();
        }
    }

    /**
     * The enum ordinal is passed as the native state. No initialization or lock is involved.
     */
    @Override
    public final void setHDMIControl(HDMIControl control) {
        nativeSetHdmiControl(control.ordinal());
    }

    /**
     * The five player-backed formats ask the native player, building it if needed; any other
     * format reports DEFAULT_AUDIO_TRACK. Exceptions other than DRMAgentException are logged and
     * wrapped.
     */
    @Override
    public final AudioTrack getAudioTrack() {
        ensureInitialized(false, false);

        try {
            switch (format) {
                case HTTP_LIVE_STREAMING:
                case SMOOTH_STREAMING:
                case PIFF:
                case CFF:
                case MPEG_DASH:
                    ensureNativePlayer();
                    return nativePlayer.getAudioTrack();

                default:
                    return DEFAULT_AUDIO_TRACK;
            }

        } catch (DRMAgentException dae) {
            throw dae;

        } catch (Exception e) {
            DRMUtilities.logErrorWithCause(TAG, "Error while setting up audio track: " + e.getMessage(), e);

            throw new DRMAgentException("Error while setting up audio track: " + e.getMessage(), e);

        } finally {
            finishAccess();
        }
    }

    @Override
    public final void setAudioTrack(AudioTrack audioTrack) {
        setAudioTrack(audioTrack, DEFAULT_AUDIO_QUALITY_LEVEL);
    }

    /**
     * SINGLE_AUDIO_TRACK, which getAudioTracks returns for formats without a native player, is
     * refused with INVALID_PARAMETER.
     */
    @Override
    public final void setAudioTrack(AudioTrack audioTrack, AudioQualityLevel audioQualityLevel) {
        DRMUtilities.checkNotNull("audioTrack", audioTrack);
        DRMUtilities.checkNotNull("audioQualityLevel", audioQualityLevel);

        if (audioTrack.equals(SINGLE_AUDIO_TRACK)) {
            throw new DRMAgentException("Can not use DRMContent#SINGLE_AUDIO_TRACK", DRMError.INVALID_PARAMETER);
        }

        ensureInitialized(false, false);

        try {
            // DEFAULT_AUDIO_QUALITY_LEVEL is replaced by the track's first listed level when the
            // track has any. Otherwise the default is passed on unchanged.
            if ((audioQualityLevel == DRMContent.DEFAULT_AUDIO_QUALITY_LEVEL) && (audioTrack.getAudioQualityLevels().size() > 0)) {
                // Use first audio quality level of the selected track
                audioQualityLevel = audioTrack.getAudioQualityLevels().get(0);
            }

            // Formats without a native player skip the selection without any error.
            switch (format) {
                case HTTP_LIVE_STREAMING:
                case SMOOTH_STREAMING:
                case PIFF:
                case CFF:
                case MPEG_DASH:
                    ensureNativePlayer();
                    nativePlayer.selectAudio(audioTrack, audioQualityLevel);
            }

        } catch (DRMAgentException dae) {
            throw dae;

        } catch (Exception e) {
            DRMUtilities.logErrorWithCause(TAG, "Error while setting up audio track: " + e.getMessage(), e);

            throw new DRMAgentException("Error while setting up audio track: " + e.getMessage(), e);

        } finally {
            finishAccess();
        }
    }

    /**
     * Returns a copy of the native player's track list for the five player-backed formats, and a
     * one-element SINGLE_AUDIO_TRACK list for any other format.
     */
    @Override
    public final List<AudioTrack> getAudioTracks() {
        ensureInitialized(false, false);

        try {
            switch (format) {
                case HTTP_LIVE_STREAMING:
                case SMOOTH_STREAMING:
                case PIFF:
                case CFF:
                case MPEG_DASH:
                    ensureNativePlayer();
                    return new ArrayList<AudioTrack>(nativePlayer.getAudioTracks());
            }

        } catch (DRMAgentException dae) {
            throw dae;

        } catch (Exception e) {
            DRMUtilities.logErrorWithCause(TAG, "Error while retrieving audio tracks: " + e.getMessage(), e);

            throw new DRMAgentException("Error while retrieving audio tracks: " + e.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR, e);

        } finally {
            finishAccess();
        }

        return Arrays.asList(new AudioTrack[] { SINGLE_AUDIO_TRACK });
    }

    /**
     * Formats without a native player fall through to DEFAULT_AUDIO_QUALITY_LEVEL after
     * finishAccess has run.
     */
    @Override
    public final AudioQualityLevel getAudioQualityLevel() {
        ensureInitialized(false, false);

        try {
            switch (format) {
                case HTTP_LIVE_STREAMING:
                case SMOOTH_STREAMING:
                case PIFF:
                case CFF:
                case MPEG_DASH:
                    ensureNativePlayer();
                    return nativePlayer.getAudioQualityLevel();
            }

        } catch (DRMAgentException dae) {
            throw dae;

        } catch (Exception e) {
            DRMUtilities.logErrorWithCause(TAG, "Error while retrieving audio quality level: " + e.getMessage(), e);

            throw new DRMAgentException("Error while retrieving audio quality level: " + e.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR, e);

        } finally {
            finishAccess();
        }

        return DEFAULT_AUDIO_QUALITY_LEVEL;
    }

    /**
     * Subtitle selection covers HLS, SMOOTH_STREAMING, PIFF and CFF only. MPEG_DASH and every
     * other format report NO_SUBTITLE_TRACK.
     */
    @Override
    public final SubtitleTrack getSubtitleTrack() {
        ensureInitialized(false, false);

        try {
            switch (format) {
                case HTTP_LIVE_STREAMING:
                case SMOOTH_STREAMING:
                case PIFF:
                case CFF:
                    ensureNativePlayer();
                    return nativePlayer.getSubtitleTrack();
            }

        } catch (DRMAgentException dae) {
            throw dae;

        } catch (Exception e) {
            DRMUtilities.logErrorWithCause(TAG, "Error while getting selected subtitle track: " + e.getMessage(), e);

            throw new DRMAgentException("Error while getting selected subtitle track: " + e.getMessage(), e);

        } finally {
            finishAccess();
        }

        return NO_SUBTITLE_TRACK;
    }

    /**
     * Returns a copy of the native list, or an immutable empty list for formats without subtitle
     * support.
     */
    @Override
    public final List<SubtitleTrack> getSubtitleTracks() {
        ensureInitialized(false, false);

        try {
            switch (format) {
                case HTTP_LIVE_STREAMING:
                case SMOOTH_STREAMING:
                case PIFF:
                case CFF:
                    ensureNativePlayer();
                    return new ArrayList<SubtitleTrack>(nativePlayer.getSubtitleTracks());
            }

        } catch (DRMAgentException dae) {
            throw dae;

        } catch (Exception e) {
            DRMUtilities.logErrorWithCause(TAG, "Error while getting subtitle tracks: " + e.getMessage(), e);

            throw new DRMAgentException("Error while getting subtitle tracks: " + e.getMessage(), e);

        } finally {
            finishAccess();
        }

        return Collections.emptyList();
    }

    /**
     * Selects the track on the native player and keeps the subtitle manager in step. A real track
     * resets the manager and restarts it with the playback listener. NO_SUBTITLE_TRACK stops the
     * manager and drops it.
     */
    @Override
    public final void setSubtitleTrack(SubtitleTrack subtitleTrack) {
        ensureInitialized(false, false);

        try {
            switch (format) {
                case HTTP_LIVE_STREAMING:
                case SMOOTH_STREAMING:
                case PIFF:
                case CFF:
                    ensureNativePlayer();
                    nativePlayer.selectSubtitle(subtitleTrack);

                    // NO_SUBTITLE_TRACK is detected by reference, not by equals.
                    if (subtitleTrack != NO_SUBTITLE_TRACK) {
                        ensureSubtitleManager();

                        subtitleManager.reset();
                        attachSubtitleListener();

                    } else {
                        if (subtitleManager != null) {
                            subtitleManager.stop();
                            subtitleManager = null;
                        }
                    }

                    break;
            }

        } catch (Exception e) {
            // Unlike the getters, this catch also wraps DRMAgentException into a new
            // DRMAgentException.
            DRMUtilities.logErrorWithCause(TAG, "Error while setting up subtitle track: " + e.getMessage(), e);

            throw new DRMAgentException("Error while setting up subtitle track: " + e.getMessage(), e);

        } finally {
            finishAccess();
        }
    }

    /**
     * Loads a local subtitle file into the subtitle manager. The parser is chosen from the file
     * extension, and delivery then starts through the playback listener. It does not touch the
     * native player or ensureInitialized.
     */
    @Override
    public final void setSubtitleFile(String location) {
        final String ext;
        final int sepIndex = location.lastIndexOf(".");

        // The text after the last dot is the extension: 'movie.srt' gives srt, while 'movie' and
        // 'movie.' both throw INVALID_PARAMETER. The match is case-sensitive, so 'SRT' is
        // unsupported.
        if ((sepIndex < 0) || (sepIndex == (location.length() - 1))) {
            DRMUtilities.logError(TAG, "Subtitle file with no extension specified");

            throw new DRMAgentException("Subtitle file with no extension specified", DRMError.INVALID_PARAMETER);

        } else {
            ext = location.substring(sepIndex + 1);
        }

        final FourCC fourCCMagic;

        // dfxp maps to TTML, srt and vtt both map to SRT, and sub maps to SUB. Anything else
        // throws NOT_SUPPORTED before the file is opened.
        if (ext.equals("dfxp")) {
            fourCCMagic = FourCC.TTML;

        } else if (ext.equals("srt") || ext.equals("vtt")) {
            fourCCMagic = FourCC.SRT;

        } else if (ext.equals("sub")) {
            fourCCMagic = FourCC.SUB;

        } else {
            fourCCMagic = null;
        }

        if (fourCCMagic == null) {
            String errorMessage = "Unsupported subtitle file format: " + ext;

            DRMUtilities.logError(TAG, errorMessage);
            throw new DRMAgentException(errorMessage, DRMError.NOT_SUPPORTED);
        }

        File file = new File(location);
        FileInputStream fis;

        try {
            fis = new FileInputStream(file);

        } catch (FileNotFoundException exception) {
            String errorMessage = "Subtitle file " + location + " doesn't exist";

            DRMUtilities.logError(TAG, errorMessage);
            throw new DRMAgentException(errorMessage, DRMError.IO_FILE_NOT_FOUND);
        }

        try {
            BufferedInputStream bis = new BufferedInputStream(fis);

            try {
                // The output buffer is sized from file.length() cast to int.
                DRMUtilities.FixedSizeByteArrayOutputStream fsbaos = new DRMUtilities.FixedSizeByteArrayOutputStream((int) file.length());

                StreamBufferUtils.copyStream(bis, fsbaos, 0, 16000);
                fsbaos.flush();

                ensureSubtitleManager();

                subtitleManager.reset();
                // Loaded with an empty language string and a zero offset.
                subtitleManager.load(fourCCMagic, "", fsbaos.toByteArray(), 0L);
                attachSubtitleListener();

            } finally {
                // Closing the buffered stream also closes the wrapped file stream.
                bis.close();
            }

        } catch (DRMAgentException exception) {
            throw exception;

        } catch (Exception exception) {
            String errorMessage = "Error reading from subtitle file: " + exception.getMessage();

            DRMUtilities.logError(TAG, errorMessage);
            throw new DRMAgentException(errorMessage, DRMError.IO_ERROR);
        }
    }

    /**
     * Builds the playback listener once, then attaches it and starts the manager, so each new
     * subtitle source is delivered through the same listener. subtitleManager must already exist
     * when this runs.
     */
    private void attachSubtitleListener() {
        if (subtitleListener == null) {
            subtitleListener = new SubtitleManager.PlaybackListener() {

                @Override
                public final long getPosition() {
                    // Subtitle timing follows the media player position, which is 0 when no player
                    // is playing.
                    return getCurrentPlaybackPosition();
                }

                @Override
                public final void onSubtitle(Subtitle subtitle) {
                    // Subtitles are dropped when no content listener is set.
                    if (listener != null) {
                        listener.subtitleAvailable(subtitle);
                    }
                }
            };
        }

        subtitleManager.setListener(subtitleListener);
        subtitleManager.start();
    }

    /**
     * Returns null while no subtitle manager exists.
     */
    @Override
    public final Subtitle getSubtitle(int index) {
        if (subtitleManager != null) {
            return subtitleManager.getSubtitleAt(index);
        }

        return null;
    }

    /**
     * Adds ready-made subtitles and starts delivery; no format or playback checks apply.
     */
    @Override
    public final void addSubtitles(List<Subtitle> subtitles) {
        ensureSubtitleManager();

        subtitleManager.addSubtitles(subtitles);

        attachSubtitleListener();
    }

    /**
     * Raw data is parsed by the manager according to fourCC, with language and offsetInMs passed
     * through.
     */
    @Override
    public final void addRawSubtitles(FourCC fourCC, String language, byte[] raw, long offsetInMs) {
        ensureSubtitleManager();

        subtitleManager.load(fourCC, language, raw, offsetInMs);

        attachSubtitleListener();
    }

    private void ensureSubtitleManager() {
        if (subtitleManager == null) {
            subtitleManager = new SubtitleManager();
        }
    }

    public final void setQosReporter(QOSManagerImpl qosReporter) {
        this.qosReporter = qosReporter;
    }

    @Override
    public final String toString() {
        return "DRMContentImpl{" +
                "mDRMContentFormat=" + format +
                ", mDRMScheme=" + scheme +
                ", mUri=" + contentUri +
                ", mUUID=" + sessionID +
                "} " + super.toString();
    }

    /**
     * Identity consists of format, scheme, session ID and content URI. setSessionID and
     * setContentUri therefore change both equals and hashCode, so an instance should not be
     * altered while it is a key in a hashed collection.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DRMContentImpl)) return false;

        DRMContentImpl that = (DRMContentImpl) o;

        if (format != that.format) return false;
        if (scheme != that.scheme) return false;
        if (sessionID != null ? !sessionID.equals(that.sessionID) : that.sessionID != null) return false;
        if (contentUri != null ? !contentUri.equals(that.contentUri) : that.contentUri != null) return false;

        return true;
    }

    /**
     * Combines the same four fields as equals, using the usual multiplier 31.
     */
    @Override
    public final int hashCode() {
        int result = format != null ? format.hashCode() : 0;
        result = 31 * result + (scheme != null ? scheme.hashCode() : 0);
        result = 31 * result + (contentUri != null ? contentUri.hashCode() : 0);
        result = 31 * result + (sessionID != null ? sessionID.hashCode() : 0);

        return result;
    }

    /**
     * Returns null on failure. challengeType is 0 for WMDRM and 1 otherwise, as chosen by
     * retrieveChallenge.
     */
    private native byte[] nativeGenerateLicenseChallenge(int nativeHandle, String customData, int challengeType);

    /**
     * Returns a native code that openContent maps through NativeErrorCode.toDrmError.
     */
    private native int nativeSetContent(int nativeHandle, DRMHeaderInfo[] metadata, int drmFormat, int drmScheme, String uri, String sessionID, boolean downloadAndPlay, int playerType, boolean isLive);

    private native int nativeDeleteRights(int nativeHandle);

    private native int nativeStartMetering(int nativeHandle, int type);

    private native int nativeStopMetering(int nativeHandle);

    private native void nativeSetHdmiControl(int state);

    /**
     * unbindAll calls this once for each distinct bound handle.
     */
    private native int nativeUninitialize(int nativeHandle);

    /**
     * Fills constraint in place and returns -1 when rights cannot be read.
     */
    private native int nativeGetConstraint(int nativeHandle, int permission, DRMConstraint constraint);

    /**
     * Both initializers return a handle, and bindHandle treats 0 and -1 as failure. isExporter is
     * true when the backend is not a native one.
     */
    private native int nativeInitializeFromBytes(byte[] content, boolean isExporter);

    private native int nativeInitialize(String path, boolean isExporter);

    private native String nativeGetMetaData(int nativeHandle, int type);

    /**
     * Returns 0 on success; any other result makes embedLicenses throw IO_ERROR.
     */
    private native int nativeEmbedLicenses(String mUri);

    private native int nativeVerifyDownloadFeature(boolean isEncrypted, int mFormat);

    /**
     * Binds a native handle to every header that lacks one, under contentLock. For cleartext
     * content it does nothing, or throws INVALID_STATE when failIfCleartext is set. initialize
     * marks the content as initialized so finishAccess keeps the handles; without it, the caller's
     * finishAccess frees them again.
     */
    private void ensureInitialized(boolean failIfCleartext, boolean initialize) {
        if (this.scheme == DRMScheme.CLEARTEXT) {
            if (failIfCleartext) {
                throw new DRMAgentException("Content is not DRM protected, operation is not supported", DRMError.INVALID_STATE);
            }

        } else {
            acquireLock();

            try {
                // An empty header list means headerless content; the path-based initialization
                // below then appends one header.
                if (this.headerInfos.size() > 0) {
                    for (DRMHeaderInfo metaData : this.headerInfos) {
                        if (metaData.isBound()) {
                            continue;
                        }

                        int nativeHandle = 0;

                        switch (format) {
                            // PLAYREADY_ASF headers are initialized natively from the file path
                            // rather than from header bytes.
                            case PLAYREADY_ASF:
                                initializeHeader(metaData, false);
                                break;

                            default:
                                // Reuse a handle already bound for the same key identifier
                                for (DRMHeaderInfo header : this.headerInfos) {
                                    // Example: headers A and B share one keyId. A gets a new
                                    // handle 7, and B is bound to 7 as well, so only one native
                                    // initialization runs. A header whose keyId is null never
                                    // reuses a handle.
                                    if ((header.keyId != null) && header.keyId.equals(metaData.keyId) && header.isBound()) {
                                        nativeHandle = header.getNativeHandlePointer();

                                        DRMUtilities.logDebug(TAG, "Found bound handle for %s - 0x%x", metaData.keyId, nativeHandle);
                                        break;
                                    }
                                }

                                if (nativeHandle == 0) {
                                    DRMUtilities.logDebug(TAG, "Found no bound handle for %s", metaData.keyId);

                                    byte[] contentBytes = metaData.headerData;

                                    nativeHandleCounter.incrementAndGet();

                                    // The exporter flag is true when the backend is not a native
                                    // one.
                                    nativeHandle = nativeInitializeFromBytes(contentBytes, !DrmBackend.isSupportedBackend(this.playerType));
                                }

                                bindHandle(metaData, nativeHandle);
                                break;
                        }
                    }

                } else {
                    // headerless
                    initializeHeader(new DRMHeaderInfo(), true);
                }

                // Once true it stays true until release; a query call does not clear it.
                initialized = initialized || initialize;

                DRMUtilities.logDebug(TAG, "Content initialized");

                // Runs on every protected access. A content that is open or downloading keeps its
                // state.
                if ((state != DRMContentState.OPEN) && (state != DRMContentState.OPEN_AND_DOWNLOADING) && (state != DRMContentState.DOWNLOADING)) {
                    state = DRMContentState.INITIALIZED;
                }

            } finally {
                contentLock.unlock();
            }
        }
    }

    /**
     * Initializes natively from a file path: protectedHeaderFile when it is set, otherwise the
     * content URI path. For headerless content the new header is appended to headerInfos, which
     * must therefore be modifiable.
     */
    private void initializeHeader(DRMHeaderInfo meta, boolean headerless) {
        String path = contentUri.getPath();

        if (protectedHeaderFile != null) {
            path = protectedHeaderFile.getPath();
        }

        nativeHandleCounter.incrementAndGet();

        bindHandle(meta, nativeInitialize(path, !DrmBackend.isSupportedBackend(this.playerType)));

        if (headerless) {
            headerInfos.add(meta);
        }
    }

    private void bindHandle(DRMHeaderInfo metaData, int nativeHandle) throws DRMAgentException {
        // 0 and -1 both count as failure. The native last error then picks the message: -13 gives
        // the not-DRM-protected message and any other code gives the generic one.
        if ((nativeHandle == 0) || (nativeHandle == -1)) {
            DRMUtilities.logError(TAG, "Could not initialize content (error " + nativeHandle + ")");

            int lastErrorCode = DRMAgentNativeBridge.getLastError();

            switch (lastErrorCode) {
                case -13:
                    if (scheme != null) {
                        throw new DRMAgentException("Cannot initialize the content because the input file is not DRM protected");
                    }
                    break;

                default:
                    throw new DRMAgentException("Could not open content: " + lastErrorCode);
            }
        }

        // After binding, the content ID read from the handle becomes the header's keyId if it had
        // none. Later headers are matched against that keyId for handle reuse. A differing
        // existing keyId is only logged and is kept.
        metaData.bind(nativeHandle);

        final String contentId = nativeGetMetaData(nativeHandle, (DRMMetaData.CONTENT_ID.ordinal() + 1));

        if (metaData.keyId == null) {
            DRMUtilities.logDebug(TAG, "Setting up key identifier from recently loaded header: %s", contentId);
            metaData.keyId = contentId;

        } else {
            DRMUtilities.logDebug(TAG, "Key identifier is already set, evaluating for differences");

            if (!metaData.keyId.equals(contentId)) {
                DRMUtilities.logDebug(TAG, "Key identifier in header does not match key identifier retrieved: %s != %s", metaData.keyId, contentId);
            }
        }

        DRMUtilities.logDebug(TAG, "NativeHandlePointer set to: " + metaData.getNativeHandlePointer());
    }

    @Override
    public final DRMContentListener getDRMContentListener() {
        return listener;
    }

    @Override
    public final void setDRMContentListener(DRMContentListener listener) {
        this.listener = listener;
    }

    /**
     * Validates the selection against the listed levels, then passes it to the native player. It
     * rejects more levels than are listed, any listed level matched more than once, an open
     * content, and audio-only selections for HLS. Example: listed [A, B] and selection [A, A] pass
     * the size check, but A matches twice, so INVALID_PARAMETER is thrown.
     */
    @Override
    public final void setVideoQualityLevels(List<VideoQualityLevel> videoQualityLevels) {
        final List<VideoQualityLevel> selectableVideoQualityLevels = getVideoQualityLevels();

        DRMUtilities.checkNotNull("videoQualityLevels", videoQualityLevels);

        if (videoQualityLevels.size() > selectableVideoQualityLevels.size()) {
            throw new DRMAgentException("Detected more video quality levels than available in the content (" + selectableVideoQualityLevels.size() + " vs " + videoQualityLevels.size() + ")", DRMError.INVALID_PARAMETER);
        }

        for (VideoQualityLevel validVideoQualityLevel : selectableVideoQualityLevels) {
            int matches = 0;
            for (VideoQualityLevel videoQualityLevel : videoQualityLevels) {
                if (VideoQualityLevelHelper.isSameVideoQualityLevel(videoQualityLevel, validVideoQualityLevel)) {
                    matches++;
                }
            }

            if (matches > 1) {
                throw new DRMAgentException("Detected duplicated video quality level in selection: " + validVideoQualityLevel.mBitRate, DRMError.INVALID_PARAMETER);
            }
        }

        switch (state) {
            case OPEN:
            case OPEN_AND_DOWNLOADING:
                throw new DRMAgentException("DRM content is already open and video quality levels can not be set", DRMError.INVALID_STATE);

            default:
                ensureInitialized(false, false);

                try {
                    switch (format) {
                        case HTTP_LIVE_STREAMING:
                            if (DRMUtilities.isSingleAudioOnly(videoQualityLevels)) {
                                throw new DRMAgentException("Audio only is not supported by HTTP Live Streaming", DRMError.NOT_SUPPORTED);
                            }

                        // HLS falls through to here after its audio-only check.
                        case SMOOTH_STREAMING:
                        case PIFF:
                        case CFF:
                        case MPEG_DASH:
                            ensureNativePlayer();
                            nativePlayer.setVideoQualityLevels(videoQualityLevels);
                            break;

                        // Other formats accept the call without any effect.
                        default:
                    }

                } catch (DRMAgentException dae) {
                    throw dae;

                } catch (Exception e) {
                    DRMUtilities.logErrorWithCause(TAG, "Error while setting up video quality level: " + e.getMessage(), e);

                    throw new DRMAgentException("Error while setting up video quality level: " + e.getMessage(), e);

                } finally {
                    finishAccess();
                }
        }
    }

    /**
     * SMOOTH_STREAMING only; for other formats the call does nothing. The content must offer at
     * least one selector and at least one value for key, or INVALID_PARAMETER is thrown. The key
     * and value then go to the native player as an option. ensureInitialized is not called here.
     */
    @Override
    public final void applyVideoQualityLevelSelector(String key, String value) {
        try {
            switch (format) {
                case SMOOTH_STREAMING:
                    ensureNativePlayer();

                    final java.util.Set<String> selectors = VideoQualityLevelHelper.extractAvailableSelectors(this);

                    if (selectors.isEmpty()) {
                        throw new DRMAgentException("Not a valid selector: " + key, DRMError.INVALID_PARAMETER);
                    }

                    final java.util.Set<String> selectorValues = VideoQualityLevelHelper.extractAvailableSelectorValues(this, key);

                    if (selectorValues.isEmpty()) {
                        throw new DRMAgentException("Not a valid selector value: " + value, DRMError.INVALID_PARAMETER);
                    }

                    nativePlayer.setOption(key, value);
            }

        } catch (DRMAgentException dae) {
            throw dae;

        } catch (Exception e) {
            DRMUtilities.logErrorWithCause(TAG, "Error while applying video quality level selector: " + e.getMessage(), e);

            throw new DRMAgentException("Error while applying video quality level selector: " + e.getMessage());
        }
    }

    /**
     * Fetched from the native player once and cached for the life of this object. Each call
     * returns a fresh copy, so callers may change the list. Formats without a native player get an
     * immutable empty list, and that result is not cached.
     */
    @Override
    public final List<VideoQualityLevel> getVideoQualityLevels() {
        if (videoQualityLevelCache != null) {
            return new ArrayList<VideoQualityLevel>(this.videoQualityLevelCache);

        } else {
            ensureInitialized(false, false);

            try {
                switch (format) {
                    case HTTP_LIVE_STREAMING:
                    case SMOOTH_STREAMING:
                    case PIFF:
                    case CFF:
                    case MPEG_DASH:
                        ensureNativePlayer();
                        videoQualityLevelCache = nativePlayer.fetchVideoQualityLevels();
                        return new ArrayList<VideoQualityLevel>(videoQualityLevelCache);

                    default:
                        return Collections.emptyList();
                }

            } catch (DRMAgentException dae) {
                throw dae;

            } catch (Exception e) {
                DRMUtilities.logErrorWithCause(TAG, "Error while retrieving video quality levels: " + e.getMessage(), e);

                throw new DRMAgentException("Error while retrieving video quality levels: " + e.getMessage(), e);

            } finally {
                finishAccess();
            }
        }
    }

    /**
     * Reports the native player's current selection rather than the full list of levels. Formats
     * without a native player get an empty list.
     */
    @Override
    public final List<VideoQualityLevel> getSelectedVideoQualityLevels() {
        ensureInitialized(false, false);

        try {
            switch (format) {
                case HTTP_LIVE_STREAMING:
                case SMOOTH_STREAMING:
                case PIFF:
                case CFF:
                case MPEG_DASH:
                    ensureNativePlayer();
                    return new ArrayList<VideoQualityLevel>(nativePlayer.getVideoQualityLevels());
            }

        } catch (DRMAgentException dae) {
            throw dae;

        } catch (Exception e) {
            DRMUtilities.logErrorWithCause(TAG, "Error while retrieving video quality levels: " + e.getMessage(), e);

            throw new DRMAgentException("Error while retrieving video quality levels: " + e.getMessage(), e);

        } finally {
            finishAccess();
        }

        return Collections.emptyList();
    }

    /**
     * Writes licenses into a local PIFF, CFF or PLAYREADY_ENVELOPE file. The content must not be
     * open or downloading, and it is released first so its handles are freed. The native call then
     * embeds the licenses at the file path, and for the MP4 formats a new manifest and header list
     * are read from the rewritten file. ensureInitialized binds the new headers, and because
     * release cleared initialized, finishAccess unbinds them again.
     */
    @Override
    public final void embedLicenses() {
        // Only the http and https schemes are refused; any other scheme goes on to the format
        // check.
        if (this.contentUri.getScheme().equals("http") || this.contentUri.getScheme().equals("https")) {
            throw new DRMAgentException("Licenses can only be embedded in files located on a local filesystem", DRMError.INVALID_STATE);
        }

        switch (this.format) {
            case PIFF:
            case CFF:
            case PLAYREADY_ENVELOPE:
                try {
                    switch (state) {
                        case OPEN:
                        case OPEN_AND_DOWNLOADING:
                        case DOWNLOADING:
                            throw new DRMAgentException("Licenses can only be embedded in files that are not being used for playback or downloading", DRMError.INVALID_STATE);

                        default:
                            // release runs in full here, including native teardown and the QoS
                            // session dump, before the file is touched.
                            release();

                            final int result = nativeEmbedLicenses(this.contentUri.getPath());

                            if (result != 0) {
                                int errorCode = DRMAgentNativeBridge.getLastError();

                                throw new DRMAgentException("Error occurred while embedding licenses: " + result + "(" + errorCode + ")", DRMError.IO_ERROR);
                            }

                            switch (this.format) {
                                case PIFF:
                                case CFF:
                                    // Manifest flags are MP4NativeBridge.sDefaultFlags unless the
                                    // configured media player type is EXOPLAYER, which gets 0.
                                    this.mp4Manifest = MP4NativeBridge.createManifest(this.contentUri, this.format, DRMUtilities.inMemoryMediaCache,
                                            DRMUtilities.getMediaPlayerType() != DrmBackend.EXOPLAYER ? MP4NativeBridge.sDefaultFlags : 0);
                                    this.headerInfos = this.mp4Manifest.getDRMHeaderInfos();
                            }

                            ensureInitialized(false, false);

                            finishAccess();
                    }

                } catch (DRMAgentException dae) {
                    throw dae;

                } catch (Exception e) {
                    DRMUtilities.logErrorWithCause(TAG, "Error while embedding license: " + e.getMessage(), e);

                    throw new DRMAgentException("Error while embedding license: " + e.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR, e);
                }
                break;

            default:
                throw new DRMAgentException("Licenses can only be embedded in PIFF/CFF or PlayReady Envelope files", DRMError.INVALID_STATE);
        }
    }

    /**
     * Records a bitrate switch as a QoS event stamped with the current playback position and
     * wall-clock time, then tells the listener if one is set. qosReporter must be set first.
     */
    public final void reportBitrateSwitch(int previousBitrate, int newBitrate) {
        final int currentImplTime = this.getCurrentPlaybackPosition();

        final QOSEvent.BitrateSwitchEvent evt = new QOSEvent.BitrateSwitchEvent(this.sessionID, this.contentUri, new QOSInfo.BitrateSwitch(previousBitrate, newBitrate, currentImplTime, System.currentTimeMillis()));

        this.qosReporter.handleEvent(evt);

        if (this.listener != null) {
            this.listener.bitrateSwitch(previousBitrate, newBitrate);
        }
    }

    /**
     * Waits at most 5 seconds for playerLock. It returns 0 when the lock is not obtained, no
     * player exists, the player is not playing, or reading the position throws.
     */
    private int getCurrentPlaybackPosition() {
        int currentImplTime = 0;

        try {
            if (this.playerLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                try {
                    if ((this.mediaPlayer != null) && this.mediaPlayer.isPlaying()) {
                        currentImplTime = this.mediaPlayer.getCurrentPosition();

                    } else {
                        currentImplTime = 0;
                    }

                } finally {
                    this.playerLock.unlock();
                }
            }

        } catch (Exception e) {
            DRMUtilities.logWarning(TAG, "Error while retrieving current position: " + e.getMessage(), e);
        }

        return currentImplTime;
    }

    /**
     * Stamps the caller's fragment with playback position and time, changing that object, and
     * reports it as a CDN download event.
     */
    public final void reportMediaFragment(final QOSInfo.MediaFragment mediaFragment) {
        final QOSEvent.DownloadEvent evt = new QOSEvent.DownloadEvent(sessionID, contentUri);
        final QOSInfo.MediaFragmentDownload mediaFragmentDownload = new QOSInfo.MediaFragmentDownload();

        mediaFragment.mPosition = getCurrentPlaybackPosition();
        mediaFragment.mTimestamp = System.currentTimeMillis();

        evt.download = mediaFragmentDownload;

        mediaFragmentDownload.mDownloadClientType = QOSInfo.DownloadClientType.CDN;
        mediaFragmentDownload.mMediaFragment = mediaFragment;

        this.qosReporter.handleEvent(evt);
    }

    /**
     * True whenever at least one level is listed, so content with a single level also gives true.
     */
    @Override
    public final boolean hasMultipleVideoQualityLevels() {
        final List<VideoQualityLevel> videoQualityLevels = getVideoQualityLevels();

        return (videoQualityLevels != null) && !videoQualityLevels.isEmpty();
    }

    /**
     * Only CFF consults the MP4 manifest; every other protected format reports false. Cleartext
     * content throws from ensureInitialized.
     */
    @Override
    public final boolean isHeaderless() {
        ensureInitialized(true, false);

        try {
            switch (this.format) {
                case CFF:
                    return this.mp4Manifest.isHeaderless();
            }

            return false;

        } finally {
            finishAccess();
        }
    }

    /**
     * ensureInitialized runs inside the try, so finishAccess still runs when it throws for
     * cleartext content.
     */
    @Override
    public final boolean isMultiKey() {
        try {
            ensureInitialized(true, false);

            return this.headerInfos.size() > 1;

        } finally {
            finishAccess();
        }
    }

    /**
     * PIFF, CFF and PLAYREADY_ASF report false without building the native player, and that answer
     * is not cached. Other formats build the player and use needsProxy as the answer, which is
     * stored for later calls.
     */
    @Override
    public final boolean isLive() {
        // Retrieve from cache
        if (isLiveCache != null) {
            return isLiveCache;
        }

        switch (this.format) {
            case PIFF:
            case CFF:
            case PLAYREADY_ASF:
                return false;
        }

        ensureInitialized(false, false);

        try {
            ensureNativePlayer();
            isLiveCache = nativePlayer.needsProxy();

        } catch (DRMAgentException dae) {
            throw dae;

        } catch (Exception e) {
            throw new DRMAgentException("Error occurred while evaluating content", e);

        } finally {
            finishAccess();
        }

        return isLiveCache;
    }

    @Override
    public final boolean isProtected() {
        return getDRMScheme() != DRMScheme.CLEARTEXT;
    }

    /**
     * Forwards download manager callbacks to the content listener by posting them to the dispatch
     * thread, so listener code runs there. Exceptions thrown by the listener are logged and
     * swallowed. Events that arrive while no listener is set are dropped.
     */
    private final class EventForwarder implements DownloadListener {

        @Override
        public final void onStarted(final int currentSegment, final int totalSegments, final int totalBandwidth) {
            if (DRMContentImpl.this.listener != null) {
                DRMContentImpl.this.dispatchHandler.post(new Runnable() {

                    @Override
                    public final void run() {
                        try {
                            DRMContentImpl.this.listener.started(currentSegment, totalSegments, totalBandwidth);

                        } catch (Exception e) {
                            DRMUtilities.logDebug(TAG, "Error while propagating event: " + e.getMessage());
                        }
                    }
                });
            }
        }

        @Override
        public final void onSegmentDownloaded(final int currentSegment, final int totalSegments, final int downloadedSegments, final int totalBandwidth) {
            if (DRMContentImpl.this.listener != null) {
                DRMContentImpl.this.dispatchHandler.post(new Runnable() {

                    @Override
                    public final void run() {
                        try {
                            DRMContentImpl.this.listener.segmentDownloaded(currentSegment, totalSegments, downloadedSegments, totalBandwidth);

                        } catch (Exception e) {
                            DRMUtilities.logDebug(TAG, "Error while propagating event: " + e.getMessage());
                        }
                    }
                });
            }
        }

        @Override
        public final void onError(final DRMError error) {
            // The error is also reported to the global QoS manager, but only when a listener is
            // set.
            if (DRMContentImpl.this.listener != null) {
                final int currentImplTime = DRMContentImpl.this.getCurrentPlaybackPosition();
                final QOSEvent.ErrorEvent evt = new QOSEvent.ErrorEvent(getSessionID(), DRMContentImpl.this.contentUri, new QOSInfo.Error(error, currentImplTime, System.currentTimeMillis()));

                DRMUtilities.qosManager.handleEvent(evt);

                DRMContentImpl.this.dispatchHandler.post(new Runnable() {

                    @Override
                    public final void run() {
                        try {
                            DRMContentImpl.this.listener.error(error);

                        } catch (Exception e) {
                            DRMUtilities.logDebug(TAG, "Error while propagating event: " + e.getMessage());
                        }
                    }
                });
            }
        }

        @Override
        public final void onComplete(final int totalSegments, final int totalBandwidth) {
            // Only a pure download in DOWNLOADING becomes CLOSED; OPEN_AND_DOWNLOADING is left as
            // it is.
            if (DRMContentImpl.this.state == DRMContentState.DOWNLOADING) {
                DRMContentImpl.this.state = DRMContentState.CLOSED;
            }

            if (DRMContentImpl.this.listener != null) {
                DRMContentImpl.this.dispatchHandler.post(new Runnable() {

                    @Override
                    public final void run() {
                        try {
                            DRMContentImpl.this.listener.complete(totalSegments, totalBandwidth);

                        } catch (Exception e) {
                            DRMUtilities.logDebug(TAG, "Error while propagating event: " + e.getMessage());
                        }
                    }
                });
            }
        }

        @Override
        public final void onStopped(final int currentSegment, final int totalSegments, final int totalBandwidth) {
            // Same rule as onComplete: a stopped pure download closes the content, and an open one
            // keeps its state.
            if (DRMContentImpl.this.state == DRMContentState.DOWNLOADING) {
                DRMContentImpl.this.state = DRMContentState.CLOSED;
            }

            if (DRMContentImpl.this.listener != null) {
                DRMContentImpl.this.dispatchHandler.post(new Runnable() {

                    @Override
                    public final void run() {
                        try {
                            DRMContentImpl.this.listener.stopped(currentSegment, totalSegments, totalBandwidth);

                        } catch (Exception e) {
                            DRMUtilities.logDebug(TAG, "Error while propagating event: " + e.getMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * Filled in by nativeGetConstraint. Every numeric field starts at -1, meaning not set.
     * getDRMRights reads only rightsStatus, startDate and endDate.
     */
    private static class DRMConstraint {
        private int nativeRightsStatus = -1;
        private DRMRightsType rightsStatus = DRMRightsType.UNKNOWN;
        private long count = -1;
        private long startDate = -1;
        private long endDate = -1;
        private long interval = -1;
        private long timer = -1;
        private long timedCount = -1;
        private long accumDuration = -1;

        DRMConstraint() {
        }

        /**
         * Any value outside 1 to 6, including the initial -1, maps to UNKNOWN.
         */
        private void setRightsStatus() {
            switch (nativeRightsStatus) {
                case 1:
                    rightsStatus = DRMRightsType.NO_RIGHTS;
                    break;

                case 2:
                    rightsStatus = DRMRightsType.VALID;
                    break;

                case 3:
                    rightsStatus = DRMRightsType.RIGHTS_IN_FUTURE;
                    break;

                case 4:
                    rightsStatus = DRMRightsType.EXPIRED;
                    break;

                case 5:
                    rightsStatus = DRMRightsType.UNTRUSTED_TIME;
                    break;

                case 6:
                    rightsStatus = DRMRightsType.RIGHTS_ON_DEMAND;
                    break;

                default:
                    rightsStatus = DRMRightsType.UNKNOWN;
                    break;
            }
        }
    }

    /**
     * Drops the media player reference under playerLock. The next retrieveMediaPlayer then builds
     * a new player, and getCurrentPlaybackPosition returns 0 until then.
     */
    public final void clearPlayer() {
        this.playerLock.lock();

        try {
            this.mediaPlayer = null;

        } finally {
            this.playerLock.unlock();
        }
    }
}
