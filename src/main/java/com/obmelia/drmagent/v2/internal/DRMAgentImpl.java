package com.obmelia.drmagent.v2.internal;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.obmelia.drmagent.v2.AcquireLicenseRequest;
import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMAgentConfiguration;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMCacheInfo;
import com.obmelia.drmagent.v2.DRMCacheState;
import com.obmelia.drmagent.v2.DRMCacheStatus;
import com.obmelia.drmagent.v2.DRMCallbackListener;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMLicenseAcquisitionHandler;
import com.obmelia.drmagent.v2.DRMLogLevel;
import com.obmelia.drmagent.v2.DRMMetaData;
import com.obmelia.drmagent.v2.DRMPurgeOption;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.GenerateJoinDomainChallengeResponse;
import com.obmelia.drmagent.v2.InstallEntitlementRequest;
import com.obmelia.drmagent.v2.InstallEntitlementRequest.InstallEntitlementRequestType;
import com.obmelia.drmagent.v2.InstallEntitlementResponse;
import com.obmelia.drmagent.v2.JoinDomainRequest;
import com.obmelia.drmagent.v2.RetrieveJoinedDomainsResponse;
import com.obmelia.drmagent.v2.internal.cache.CacheIndex;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayerProperties;
import com.obmelia.drmagent.v2.internal.nativeplayer.dash.Manifest;
import com.obmelia.drmagent.v2.internal.nativeplayer.URLMapper;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.MP4Manifest;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.MP4NativeBridge;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingHelper;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingManifest2;
import com.obmelia.drmagent.v2.internal.ocsic.KeyExtensionInformation;
import com.obmelia.drmagent.v2.internal.ocsic.KeyExtensionManager;
import com.obmelia.drmagent.v2.internal.ocsic.KeyExtensionsParserCallback;
import com.obmelia.drmagent.v2.internal.playlist.HlsPlaylist2;
import com.obmelia.drmagent.v2.internal.pool.ByteArrayObjectPool;
import com.obmelia.drmagent.v2.internal.pool.ByteBufferObjectPool;
import com.obmelia.drmagent.v2.internal.pool.ObjectPool;
import com.obmelia.drmagent.v2.internal.streams.StreamBufferUtils;
import com.obmelia.drmagent.v2.internal.subtitle.MediaSegment;
import com.obmelia.drmagent.v2.internal.subtitle.ProgressiveHeader;
import com.obmelia.drmagent.v2.qos.QOSManager;
import com.obmelia.drmagent.v2.utils.PlayReadyDRMJoinDomainHandler;
import com.obmelia.drmagent.v2.utils.PlayReadyDRMLicenseAcquisitionHandler;
import com.obmelia.drmagent.v2.utils.WMDRMLicenseAcquisitionHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Implementation of {@link com.obmelia.drmagent.v2.DRMAgent}.
 */
@SuppressWarnings("nls") public final class DRMAgentImpl implements DRMAgent, DRMAgentNativeBridge.NativeCallbackListener {
   
   /** Log tag. */
   private static final String TAG = "DRMAgentImpl";
   
   /** Set of registered DRMCallbackListeners. */
   private Set<DRMCallbackListener> callbackListeners = new CopyOnWriteArraySet<DRMCallbackListener>();
   
   /** The DRMAgentConfiguration. */
   private DRMAgentConfiguration configuration = new DRMAgentConfigurationImpl();
   
   /** The HDMI state receiver (only registered if requested). */
   private HdmiStateReceiver hdmiReceiver;
   
   /** The cache root directory for this application. */
   private String cacheRoot;
   
   /** Timestamps when last errors has been received. */
   private long lastErrorTime = System.currentTimeMillis();
   
   /** Keeps track of last error. */
   private DRMError lastError = null;
   
   /** Lock used to lock around error timestamps. */
   private Lock errorLock = new ReentrantLock();
   
   /** Keeps track of the lifecycle of this DRMAgentImpl class instance. */
   private boolean initialized = false;
   
   /**
    * Constructor used to instantiate a new DRMAgent instance.
    * 
    * @param context The android context.
    * @param runtimeActivationData The runtime activation data to use.
    * @param drmLogLevel The {@link com.obmelia.drmagent.v2.DRMLogLevel}.
    * 
    * @throws DRMAgentException In case the supplied parameters were not valid or invalid state (invalid activation data)
    */
   public DRMAgentImpl(final Context context, final byte[] runtimeActivationData, final DRMLogLevel drmLogLevel) throws DRMAgentException {
      // Sanity checks
      DRMUtilities.checkNotNull("context", context);
      DRMUtilities.checkNotNull("logLevel", drmLogLevel);
      DRMUtilities.checkNotNull("runtimeActivationData", runtimeActivationData);

      // Set the log level
      DRMUtilities.setLogLevel(drmLogLevel);

      // Initialize DeviceID
      DRMUtilities.initDeviceId(context);

      // Init configuration
      DRMUtilities.configuration = this.configuration;

      // Log version
      DRMAgentNativeBridge.printVersionInfo();

      // Setup our cache root
      this.cacheRoot = DRMUtilities.getApplicationDataDirectory(context);

      // Configure our default cache path
      this.configuration.setContentCachePath(this.cacheRoot + "content-cache");

      // A failed mkdirs is only logged. The constructor continues, and later cache writes surface
      // the problem.
      final File contentCacheDirectory = new File(this.configuration.getContentCachePath());
      if (!contentCacheDirectory.exists()) {
         if (!contentCacheDirectory.mkdirs()) {
            DRMUtilities.logError(TAG, "Error while creating cache directory, strange");
         }
      }

      // Setup CacheManager
      CacheManager.inMemoryMode = DRMUtilities.inMemoryMediaCache;
      CacheManager.cacheDirectory = this.configuration.getContentCachePath();

      // Setup native callback
      DRMAgentNativeBridge.errorListener = this;

      // Initialize the native bridge
      DRMAgentNativeBridge.initialize(context, runtimeActivationData, drmLogLevel);

      // Instantiate the default HTTP client
      DRMUtilities.getDefaultHttpClient();

      // Set initialization state
      this.initialized = true;

      // Initialize HDCP monitor
      DRMUtilities.startHdcpMonitor(context);
   }
   
   /**
    * {@inheritDoc}
    */
   @Override public final void addHDMIBroadcastReceiver(final Context context) {
      DRMUtilities.checkNotNull("context", context);

      // Registration is idempotent. A second call is ignored until removeHDMIBroadcastReceiver
      // clears the field, so one receiver is never registered twice.
      if (this.hdmiReceiver == null) {
         this.hdmiReceiver = new HdmiStateReceiver();
         final HdmiStateReceiver receiver = this.hdmiReceiver;
         final IntentFilter intentFilter = new IntentFilter();
         intentFilter.addAction("android.intent.action.HDMI_PLUGGED");
         intentFilter.addAction("android.intent.action.HDMI_PLUG");
         intentFilter.addAction("com.motorola.intent.action.externaldisplaystate");
         intentFilter.addAction("HDMI_CONNECTED");
         intentFilter.addAction("HDMI_DISCONNECTED");
         intentFilter.addAction("android.intent.action.WIDI_TURNED");
         // The receiver is registered on the given context, so remove should be called with the
         // same context.
         context.registerReceiver(receiver, intentFilter);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override public final void removeHDMIBroadcastReceiver(final Context context) {
      DRMUtilities.checkNotNull("context", context);

      if (this.hdmiReceiver != null) {
         // If removal is attempted twice, the second call is ignored.
         context.unregisterReceiver(this.hdmiReceiver);
         this.hdmiReceiver = null;
      }
   }
   
   /**
    * {@inheritDoc}
    */
   @Override public final void addDRMCallbackListener(final DRMCallbackListener drmCallbackListener) {
      DRMUtilities.checkNotNull("drmCallbackListener", drmCallbackListener);

      // Set semantics: adding a listener twice keeps a single registration, so it is notified
      // once.
      this.callbackListeners.add(drmCallbackListener);
   }

   /**
    * {@inheritDoc}
    */
   @Override public final void removeDRMCallbackListener(final DRMCallbackListener drmCallbackListener) {
      DRMUtilities.checkNotNull("drmCallbackListener", drmCallbackListener);

      this.callbackListeners.remove(drmCallbackListener);
   }
   
   /**
    * {@inheritDoc}
    */
   @Override public final InstallEntitlementResponse installEntitlement(final InstallEntitlementRequest installationEntitlementRequest) throws DRMAgentException {
      DRMUtilities.checkNotNull("installationEntitlementRequest", installationEntitlementRequest);

      try {
         final ByteArrayOutputStream licenseByteArrayOutputStream = new ByteArrayOutputStream();
         // The whole entitlement is buffered in memory first, because the native call needs the
         // exact total length alongside the stream.
         StreamBufferUtils.copyStream(installationEntitlementRequest.getInputStream(), licenseByteArrayOutputStream, 0, 16192);
         
         final byte[] entitlementData = licenseByteArrayOutputStream.toByteArray();
         
         // Pass data to native layer for processing
         return DRMAgentNativeBridge.installLicense(new ByteArrayInputStream(entitlementData), entitlementData.length, installationEntitlementRequest.getDRMEntitlementType(), this.configuration.getJoinDomainFriendlyName(), installationEntitlementRequest.getCustomData());
      }
      catch (IOException e) {
         DRMUtilities.logError(TAG, "Error while installing entitlement", e);
         throw new DRMAgentException("Error while installing entitlement: " + e.getMessage(), e);
      }
   }
   
   /**
    * {@inheritDoc}
    */
   @Override public final DRMContent getDRMContent(final URI uri, final DRMContentFormat drmContentFormat) throws DRMAgentException {
      DRMScheme drmScheme;

      // Only the formats listed here get a default scheme. Any other format, for example MPEG_DASH
      // or CFF, must be opened through the overload that takes an explicit scheme, or it throws
      // IllegalStateException.
      switch (drmContentFormat) {
         case PIFF:
         case PLAYREADY_ASF:
         case PLAYREADY_ENVELOPE:
         case SMOOTH_STREAMING:
         case HTTP_LIVE_STREAMING:
            drmScheme = DRMScheme.PLAYREADY;
            break;
         case WINDOWS_MEDIA:
            drmScheme = DRMScheme.WMDRM;
            break;
         case OMA20_DCF:
            drmScheme = DRMScheme.OMA_V20;
            break;
         default:
            throw new IllegalStateException("Unhandled content format: " + drmContentFormat);
      }

      return getDRMContent(uri, drmContentFormat, drmScheme);
   }
   
   /**
    * {@inheritDoc}
    */
   @Override public final DRMContent getDRMContent(final URI uri, final DRMContentFormat drmContentFormat, final DRMScheme drmScheme) throws DRMAgentException {
      DRMUtilities.checkNotNull("uri", uri);
      DRMUtilities.checkNotNull("drmContentFormat", drmContentFormat);
      DRMUtilities.checkNotNull("drmScheme", drmScheme);

      // Runs before any content is opened, for both the URI and the header overloads.
      DRMAgentNativeBridge.systemShakedown();

      DRMUtilities.logDebug(TAG, "Creating DRM content instance from URI: " + uri);

      try {
         DRMContentImpl drmContent = null;

         switch (drmContentFormat) {
            case PLAYREADY_ASF: {
               final DRMScheme[] options = new DRMScheme[] {DRMScheme.CLEARTEXT, DRMScheme.PLAYREADY};
               // PIFF, CFF, ASF and WMV pick a streaming or file path by URI scheme. Smooth, HLS
               // and DASH require HTTP and throw INVALID_STATE otherwise.
               if (DRMUtilities.isHttpUri(uri)) {
                  drmContent = (DRMContentImpl) openStreamingContent(uri, drmContentFormat, drmScheme);
               }
               else {
                  drmContent = (DRMContentImpl) openFileContent(uri, drmContentFormat, drmScheme);
               }
            }
               break;

            case PIFF:
            case CFF: {
               final DRMScheme[] options = new DRMScheme[] {DRMScheme.CLEARTEXT, DRMScheme.PLAYREADY};
               if (DRMUtilities.isHttpUri(uri)) {
                  drmContent = (DRMContentImpl) openStreamingContent(uri, drmContentFormat, drmScheme);
               }
               else {
                  drmContent = (DRMContentImpl) openFileContent(uri, drmContentFormat, drmScheme);
               }
            }
               break;

            case SMOOTH_STREAMING: {
               // Check scheme
               checkHttpUri(uri, drmContentFormat);

               // Check valid content scheme
               final DRMScheme[] options = new DRMScheme[] {DRMScheme.CLEARTEXT, DRMScheme.PLAYREADY};

               drmContent = (DRMContentImpl) openSmoothContent(uri, drmContentFormat, drmScheme);
            }
               break;

            case HTTP_LIVE_STREAMING: {               
               // Check scheme
               checkHttpUri(uri, drmContentFormat);

               // Check valid content scheme
               final DRMScheme[] options = new DRMScheme[] {DRMScheme.CLEARTEXT, DRMScheme.PLAYREADY};

               // Parse the top level playlist
               final HlsPlaylist2 topLevelPlaylist = new HlsPlaylist2(uri.toURL(), false);
               final boolean isHeadlessHLSMode = this.configuration.useHeadlessHLS();

               KeyExtensionsParserCallback headlessHLSCallback = null;
               // Headless mode turns off eager parsing and collects key extensions from the
               // playlist. Without that mode the callback stays null, and the short-circuit below
               // keeps it from being dereferenced.
               if (isHeadlessHLSMode) {
                  headlessHLSCallback = new KeyExtensionsParserCallback();
                  topLevelPlaylist.eager = false;
               }

               topLevelPlaylist.parse(headlessHLSCallback);

               // Check if we are in Headless HLS mode with key extension data received in the playlist
               if (isHeadlessHLSMode && headlessHLSCallback.hasEntries()) {
                  // Only the first key extension supplies the DRM header. All of them are still
                  // registered under the session ID further down.
                  final KeyExtensionInformation keyExtension = headlessHLSCallback.getEntries().get(0);
                  final List<DRMHeaderInfo> drmHeaderInfos = new ArrayList<DRMHeaderInfo>();
                  drmHeaderInfos.add(new DRMHeaderInfo(keyExtension.drmHeader));

                  // Instantiate DRM content
                  URI redirectUri = uri;

                  // If the media player type is not supported by DRMAgent, use the redirection url
                  if (!DrmBackend.isSupportedBackend(DRMUtilities.getMediaPlayerType())) {
                     final URL redirectUrl = topLevelPlaylist.getRedirectUrl();
                     redirectUri = redirectUrl != null ? redirectUrl.toURI() : uri;
                  }

                  drmContent = new DRMContentImpl(redirectUri, drmScheme, drmContentFormat, drmHeaderInfos);
                  // setupContent must run before the session ID is read below, because it is what
                  // assigns the random UUID.
                  setupContent(drmContent);

                  drmContent.setCacheController(topLevelPlaylist);

                  // Configure the key extension manager
                  final List<String> keyExtensionIds = headlessHLSCallback.getUrls();
                  KeyExtensionManager.register(drmContent.getSessionID(), keyExtensionIds, headlessHLSCallback.getEntries());
               }
               else {
                  // If it's not playable, then only permit a CLEARTEXT scheme
                  if (!topLevelPlaylist.isPlayable() && drmScheme != DRMScheme.CLEARTEXT) {
                     final String warningMsg = "Content located at '" + uri + "' is marked as DRM protected but the DRM Agent detected the content to be CLEARTEXT.";
                     DRMUtilities.logDebug(TAG, warningMsg);
                     throw new DRMAgentException(warningMsg, DRMError.INVALID_PARAMETER);
                  }

                  final List<DRMHeaderInfo> drmHeaderInfos = new ArrayList<DRMHeaderInfo>();
                  if (drmScheme != DRMScheme.CLEARTEXT) {
                     // The DRM header is only extracted for protected schemes. This downloads
                     // segment data, so CLEARTEXT HLS avoids that network fetch.
                     drmHeaderInfos.add(new DRMHeaderInfo(extractDRMHeader(topLevelPlaylist)));
                  }

                  // Instantiate the DRMContentImpl
                  drmContent = new DRMContentImpl(uri, drmScheme, drmContentFormat, drmHeaderInfos);
                  drmContent.setCacheController(topLevelPlaylist);
                  setupContent(drmContent);
               }
            }
               break;

            case WINDOWS_MEDIA: {
               // Check valid content scheme
               final DRMScheme[] options = new DRMScheme[] {DRMScheme.CLEARTEXT, DRMScheme.WMDRM};
               if (DRMUtilities.isHttpUri(uri)) {
                  drmContent = (DRMContentImpl) openStreamingContent(uri, drmContentFormat, drmScheme);
               }
               else {
                  drmContent = (DRMContentImpl) openFileContent(uri, drmContentFormat, drmScheme);
               }
            }
               break;

            case MPEG_DASH: {
               // Check scheme
               checkHttpUri(uri, drmContentFormat);
               
               // Check valid content scheme
               final DRMScheme[] options = new DRMScheme[] {DRMScheme.CLEARTEXT, DRMScheme.PLAYREADY};
               
               // Fetch manifest, if present
               final byte[] manifest = Manifest.fetchProtectionData(uri.toURL());
               // A missing manifest is allowed only for CLEARTEXT. The manifest bytes themselves
               // serve as the DRM header.
               if (manifest == null && drmScheme != DRMScheme.CLEARTEXT) {
                  final String message = "Content located at '" + uri + "' is marked as DRM protected but the DRM Agent detected the content to be CLEARTEXT.";
                  DRMUtilities.logDebug(TAG, message);
                  throw new DRMAgentException(message, DRMError.INVALID_PARAMETER);
               }
               
               // Build header infos
               final List<DRMHeaderInfo> drmHeaderInfos = new ArrayList<DRMHeaderInfo>();
               if (drmScheme != DRMScheme.CLEARTEXT) {                  
                  drmHeaderInfos.add(new DRMHeaderInfo(manifest));
               }

               // Instantiate the DRMContentImpl
               drmContent = new DRMContentImpl(uri, drmScheme, drmContentFormat, drmHeaderInfos);
               setupContent(drmContent);
            }
               break;

            default:
               drmContent = (DRMContentImpl) openFileContent(uri, drmContentFormat, drmScheme);
               break;
         }

         return drmContent;
      }
      catch (DRMAgentException drmae) {
         DRMUtilities.logError(TAG, drmae.getMessage(), drmae);
         throw drmae;
      }
      catch (Exception exception) {
         DRMUtilities.logError(TAG, exception.getMessage(), exception);
         throw new DRMAgentException(exception.getMessage(), exception);
      }
   }
   
   /**
    * {@inheritDoc}
    */
   @Override public final DRMContent getDRMContent(final byte[] drmHeader, final DRMContentFormat drmContentFormat, final DRMScheme drmScheme) throws DRMAgentException {
      DRMUtilities.checkNotNull("drmHeader", drmHeader);

      DRMAgentNativeBridge.systemShakedown();

      DRMUtilities.logDebug(TAG, "Retrieving content information from DRM header");

      final DRMContentImpl drmContent = new DRMContentImpl(drmContentFormat, drmScheme, drmHeader);
      setupContent(drmContent);

      return drmContent;
   }
   
   /**
    * Checks if a specified {@code uri} is valid for a {@link DRMContentFormat}.
    * 
    * @param uri The URI to be checked.
    * @param drmContentFormat The {@link DRMContentFormat} for which the supplied {@code uri} must be checked.
    * 
    * @throws DRMAgentException In case the supplied {@code uri} is not a valid {@link DRMContentFormat}.
    */
   private static void checkHttpUri(final URI uri, final DRMContentFormat drmContentFormat) {
      if (!DRMUtilities.isHttpUri(uri)) {
         throw new DRMAgentException("URI specified by '" + uri + "' is not HTTP as required by " + drmContentFormat, DRMError.INVALID_STATE);
      }
   }
   
   /**
    * Tries to open {@code uri} as a file-based content.
    * 
    * @param uri The {@link URI} to open.
    * @param drmContentFormat The {@link DRMContentFormat}.
    * @param drmScheme The {@link DRMScheme}.
    * 
    * @return The opened {@link DRMContent} resource.
    * 
    * @throws Exception In case of any issue during the opening of the {@code uri}.
    */
   private DRMContent openFileContent(final URI uri, final DRMContentFormat drmContentFormat, final DRMScheme drmScheme) throws Exception {
      /*
       * If scheme is defined and is not file, reject it
       * so that only local content is opened.
       */
      if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
         throw new DRMAgentException("URI specified by '" + uri + "' is not a valid file based URI as required by " + drmContentFormat, DRMError.INVALID_STATE);
      }

      /*
       * Open for reading but verify
       * that local content exists.
       */
      final File file = new File(uri.getPath());
      // A missing or unreadable file becomes a FileNotFoundException, which the public caller
      // wraps in a DRMAgentException.
      if (!file.exists() || !file.canRead()) {
         DRMUtilities.logError(TAG, "Content not found: " + uri);

         throw new FileNotFoundException("Content not found : " + uri.getPath());
      }

      DRMContent drmContent = null;

      // Keep this a local file
      switch (drmContentFormat) {
         case PIFF:
         case CFF: {
            // Local PIFF/CFF still goes through the MP4 manifest path in openStreamingContent,
            // which takes file URIs as well.
            drmContent = openStreamingContent(uri, drmContentFormat, drmScheme);
         }
            break;

         default: {
            // Set up environment
            final List<DRMHeaderInfo> drmHeaderInfos = new ArrayList<DRMHeaderInfo>();

            // Only non-ASF protected files have their header read. Up to the first 50000 bytes are
            // read into a fixed buffer, so any unread tail of the buffer stays zero.
            if (!(drmContentFormat == DRMContentFormat.PLAYREADY_ASF) && !(drmScheme == DRMScheme.CLEARTEXT)) {
               final int length = 50000;
               final byte[] header = new byte[length];

               final FileInputStream fis = new FileInputStream(new File(uri.getPath()));
               try {
                  // Read content
                  StreamBufferUtils.readFully(fis, length, header);
               }
               finally {
                  // Cleanup
                  fis.close();
               }
               drmHeaderInfos.add(new DRMHeaderInfo(header));
            }

            // Instantiate the DRMContentImpl
            drmContent = new DRMContentImpl(uri, drmScheme, drmContentFormat, drmHeaderInfos);
            setupContent((DRMContentImpl) drmContent);
         }
            break;
      }

      return drmContent;
   }
   
   /**
    * Tries to open {@code uri} as an HTTP-based content.
    * 
    * @param uri The {@link URI} to open.
    * @param drmContentFormat The {@link DRMContentFormat}.
    * @param drmScheme The {@link DRMScheme}.
    * 
    * @return The opened {@link DRMContent} resource.
    * 
    * @throws Exception In case of any issue during the opening of the {@code uri}.
    */
   private DRMContent openStreamingContent(final URI uri, final DRMContentFormat drmContentFormat, final DRMScheme drmScheme) throws Exception {
      DRMContentImpl drmContent = null;

      switch (drmContentFormat) {
         case PLAYREADY_ASF: {

            // Every ASF stream writes to the same fixed temp file name in the cache directory, so
            // opening two at once overwrites the header. For CLEARTEXT the file is not written,
            // but its path is still passed on.
            final File tempCacheFile = new File(CacheManager.cacheDirectory, "tmpasf.dat");

            // If content is encrypted, write its header to the temporary file
            byte[] header = null;
            if (drmScheme != DRMScheme.CLEARTEXT) {
               final ProgressiveHeader progressiveHeader = ProgressiveHeader.load(uri.toURL(), drmScheme, drmContentFormat);
               header = progressiveHeader.getHeader();

               final DataOutputStream dos = new DataOutputStream(new FileOutputStream(tempCacheFile));
               dos.write(header);
               dos.close();
            }

            drmContent = new DRMContentImpl(uri, drmScheme, drmContentFormat, tempCacheFile.getAbsoluteFile());
         }
            break;

         case PIFF:
         case CFF: {
            // ExoPlayer gets no fragmentation flags. Every other backend uses the configured
            // defaults.
            final int flags = DRMUtilities.getMediaPlayerType() == DrmBackend.EXOPLAYER ? 0 : MP4NativeBridge.sDefaultFlags;
            final MP4Manifest mp4Manifest = MP4NativeBridge.createManifest(uri, drmContentFormat, DRMUtilities.inMemoryMediaCache, flags);

            // CLEARTEXT gets an immutable empty list, so nothing may be added to it later.
            List<DRMHeaderInfo> headerInfo = Collections.<DRMHeaderInfo>emptyList();
            if (drmScheme != DRMScheme.CLEARTEXT) {
               headerInfo = mp4Manifest.getDRMHeaderInfos();
            }

            SmoothStreamingHelper.configurePlayer(DRMUtilities.getMediaPlayerType(), mp4Manifest.getClientManifest());

            drmContent = new DRMContentImpl(uri, drmScheme, drmContentFormat, headerInfo);
            drmContent.setMP4Manifest(mp4Manifest);
         }
            break;

         default: {
            final List<DRMHeaderInfo> drmHeaderInfos = new ArrayList<DRMHeaderInfo>();

            if (drmScheme != DRMScheme.CLEARTEXT) {
               // Build progressive header
               final ProgressiveHeader progressiveHeader = ProgressiveHeader.load(uri.toURL(), drmScheme, drmContentFormat);
               drmHeaderInfos.add(new DRMHeaderInfo(progressiveHeader.getHeader()));
            }

            drmContent = new DRMContentImpl(uri, drmScheme, drmContentFormat, drmHeaderInfos);
         }
            break;
      }

      setupContent(drmContent);

      return drmContent;
   }
   
   /**
    * Tries to open {@code uri} as an SmoothStreaming-based content.
    * 
    * @param uri The {@link URI} to open.
    * @param drmContentFormat The {@link DRMContentFormat}.
    * @param drmScheme The {@link DRMScheme}.
    * 
    * @return The opened {@link DRMContent} resource.
    * 
    * @throws Exception In case of any issue during the opening of the {@code uri}.
    */
   private DRMContent openSmoothContent(final URI uri, final DRMContentFormat drmContentFormat, final DRMScheme drmScheme) throws Exception {
      try {
         final SmoothStreamingManifest2 manifest = SmoothStreamingManifest2.fetch(uri.toURL());
         SmoothStreamingHelper.configurePlayer(DRMUtilities.getMediaPlayerType(), manifest);

         // indicates whether the manifest itself is DRM protected
         final boolean protectedManifest = manifest.hasProtection();

         // If the manifest is not protected and drmScheme is not CLEARTEXT, exit
         if (!protectedManifest && drmScheme != DRMScheme.CLEARTEXT) {
            final String warningMsg = "Content located at '" + uri + "' is marked as DRM protected but the DRM Agent detected the content to be CLEARTEXT.";
            DRMUtilities.logDebug(TAG, warningMsg);
            throw new DRMAgentException(warningMsg, DRMError.INVALID_PARAMETER);
         }

         final List<DRMHeaderInfo> drmHeaderInfos = new ArrayList<DRMHeaderInfo>();
         if (drmScheme != DRMScheme.CLEARTEXT) {
            drmHeaderInfos.add(new DRMHeaderInfo(manifest.getProtectionData()));
         }

         // Set content information
         final DRMContentImpl drmContent = new DRMContentImpl(uri, drmScheme, drmContentFormat, drmHeaderInfos);
         drmContent.setSmoothManifest(manifest);
         setupContent(drmContent);

         return drmContent;
      }
      catch (DRMAgentException drmae) {
         throw drmae;
      }
      catch (Exception e) {
         // Any other failure becomes MEDIA_DESCRIPTOR_PARSE_ERROR. The original exception is not
         // attached as the cause.
         throw new DRMAgentException("Error while retrieving/parsing manifest: " + e.getMessage(), DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR);
      }
   }
   
   /**
    * Setup the supplied {@code content}.
    * 
    * @param content The {@link DRMContentImpl} to set-up.
    */
   private void setupContent(final DRMContentImpl content) {
      // Configure the QOS reporter
      content.setQosReporter(DRMUtilities.qosManager);

      // Set the session id
      content.setSessionID(UUID.randomUUID());

      // Set the player type
      content.setPlayerType(DRMUtilities.getMediaPlayerType());

      // Set the buffer size
      int bufferSize = this.configuration.getNativePlayerBufferSize();
      // -1 means "not configured". Every format then falls to the 10240 default.
      if (bufferSize == -1) {
         final DRMContentFormat drmContentFormat = content.getDRMContentFormat();

         switch (drmContentFormat) {
            default:
               DRMUtilities.logDebug(TAG, "No buffer size configured, will use default: 10240");
               bufferSize = 10240;
               break;
         }
      }

      // Override buffersize
      if (NativePlayerProperties.hasProperty(NativePlayerProperties.GeneralProperties.nativeBufferSize)) {
         Integer override = NativePlayerProperties.getProperty(NativePlayerProperties.GeneralProperties.nativeBufferSize);
         // The property overrides the buffer size only when it is positive. Zero or negative
         // values keep the configured size or the default.
         if (override > 0) {
            bufferSize = override;
         }
      }

      content.setBufferSize(bufferSize);

      // Override logging
      Boolean verbose = NativePlayerProperties.getProperty(NativePlayerProperties.GeneralProperties.logClassMethodNames);
      // The property must be present. A missing value would make this unboxing throw a
      // NullPointerException.
      DRMUtilities.setVerboseLogging(verbose.booleanValue());

      // Quality selection mode
      Integer mode = NativePlayerProperties.getProperty(NativePlayerProperties.GeneralProperties.decryptBufferSizeMultiplier);
      // Quality selection mode is read from the BUFFER_SIZE_MULTIPLIER property as it stands.
      content.setQualitySelectionMode(mode.intValue());

      // Assign enabled key extension
      content.setKeyExtensionEnabled(this.configuration.useHeadlessHLS());
   }
   
   /**
    * Returns the {@code DRMHeader} for the given {@code plist}
    *
    * @param plist The playlist to extract a segment from
    * @return the DRMHeader
    * @throws Exception In case of any errors during the extraction
    */
   private static byte[] extractDRMHeader(HlsPlaylist2 plist) throws Exception {
      byte[] header;

      // Walks down the playlist tree until it finds data. It first tries a playable segment of the
      // current playlist, then always descends into the first variant, and finally falls back to
      // the first segment. Any other variants are never inspected.
      while (true) {
         // Beginning of Segment of this variant
         final MediaSegment segment = plist.findPlayableSegment();
         if (segment != null) {
            header = segment.fetchData();
            break;
         }

         // check for variants...
         if (plist.hasVariants()) {
            plist = plist.getVariants().get(0);
            continue;
         }

         if (plist.hasSegments()) {
            // Just grab first one
            header = plist.getFirstSegment().fetchData();
         }
         else {
            DRMUtilities.logDebug(TAG, "Protected header file could not be resolved");
            header = null;
         }
         break;
      }

      // Both the no-segments path and a null result from fetchData end here as a parse error.
      if (header == null) {
         throw new DRMAgentException("No data available", DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR);
      }

      // The input must hold at least 46 bytes, because bytes 44 and 45 are read next, and it must
      // start with the four-byte cookie checked here. Anything else is rejected as not being a PR
      // envelope before any offset arithmetic runs.
      if (header.length < 46 || header[0] != 'P' || header[1] != 'R' || header[2] != 'E' || header[3] != 0x07) {
         DRMUtilities.logError(TAG, "[extractDRMHeaderFromStream] Could not find magic cookie, is this really a PR envelope?");
         throw new DRMAgentException("Could not find magic cookie stream, suspect it is not a PR envelope", DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR);
      }

      // Length of the string stored at offset 44
      final int pstringLength = (0xff & header[44]) + ((0xff & header[45]) << 8);

      // Skip the string, two 4 byte length fields and the 46 byte prefix
      int back = pstringLength + 4 + 4 + 46;
      // Both record-count bytes must lie inside the array before they are read.
      checkHeaderBounds(header, back, 2);

      // Number of records
      int recordCount = 0;
      recordCount += header[back++];
      recordCount += header[back++] << 8;

      byte[] prheader = null;

      for (int i = 0; i < recordCount; ++i) {
         // Each record starts with a 2-byte type and a 2-byte length. All four bytes are
         // bounds-checked before any of them is read.
         checkHeaderBounds(header, back, 4);

         int type = 0;
         type += header[back++] & 0xff;
         type += (header[back++] & 0xff) << 8;

         int length = 0;
         length += header[back++] & 0xff;
         length += (header[back++] & 0xff) << 8;

         // The record body must also fit in the buffer, so a declared length that runs past the
         // end throws a parse error instead of an ArrayIndexOutOfBoundsException.
         checkHeaderBounds(header, back, length);

         // Only type 0x01 records are copied out. If several type 0x01 records are present, the
         // last one copied is returned. If none is present, null is returned.
         if (type == 0x01) {
            prheader = new byte[length];
            System.arraycopy(header, back, prheader, 0, length);
         }
         back += length;
      }

      return prheader;
   }

   /**
    * Ensures that {@code count} bytes starting at {@code offset} lie within {@code header}.
    *
    * @param header The header data.
    * @param offset The start offset.
    * @param count The number of bytes required.
    *
    * @throws DRMAgentException In case the requested range exceeds the header data.
    */
   private static void checkHeaderBounds(final byte[] header, final int offset, final int count) {
      // Written as offset > length - count rather than offset + count > length, so large values
      // cannot overflow into a passing check. A negative offset or count is rejected. A count of
      // zero at the very end of the array is allowed.
      if (offset < 0 || count < 0 || offset > header.length - count) {
         DRMUtilities.logError(TAG, "[extractDRMHeaderFromStream] Header data is truncated or malformed");
         throw new DRMAgentException("Header data is truncated or malformed", DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR);
      }
   }
   
   /**
    * {@inheritDoc}
    */
   @Override public final void cleanup(final DRMPurgeOption purgeOption) throws DRMAgentException {
      DRMUtilities.checkNotNull("drmPurgeOption", purgeOption);

      // ALL has no break, so it falls through into POOLED_OBJECT_INSTANCES and also shuts down the
      // object pools. Adding a break or reordering these cases changes what ALL purges.
      switch (purgeOption) {
         case ALL:
            // Purge the database
            DRMAgentNativeBridge.databaseStoreReset(null);

            // Purge the internal cache
            CacheManager.clear();

            // QOS
            DRMUtilities.qosManager.clearPlaybackStatistics();

            DRMUtilities.qosManager.clearNetworkStatistics();

         // Reached directly, and also by fall-through from ALL.
         case POOLED_OBJECT_INSTANCES:
            ObjectPool.shutdownAll();
            break;

         case LICENSES:
            // Purge the database
            DRMAgentNativeBridge.databaseStoreReset(null);
            break;

         case EXPIRED_LICENSES:
            // Purge the database
            DRMAgentNativeBridge.databaseStoreCleanup();
            break;

         case CACHED_MEDIA:
            // Purge the internal cache
            CacheManager.clear();
            break;

         // Any other purge option is silently ignored.
         default:
            break;
      }
   }
   
   /**
    * {@inheritDoc}
    */
   @Override public final void purgeDatabase(final DRMPurgeOption purgeOption) throws DRMAgentException {
      // Same behaviour as cleanup, including the ALL fall-through.
      cleanup(purgeOption);
   }
   
   /**
    * {@inheritDoc}
    */
   @Override public final void setDRMAgentConfiguration(final DRMAgentConfiguration drmAgentConfiguration) {
      // Most fields are copied unconditionally, so null or default values in the supplied
      // configuration replace the current ones. The content cache path is the exception, because
      // null leaves it unchanged.
      DRMUtilities.checkNotNull("drmAgentConfiguration", drmAgentConfiguration);

      // Grab device properties
      DRMUtilities.validateDeviceProperties(drmAgentConfiguration.getDeviceProperties());
      this.configuration.setDeviceProperties(drmAgentConfiguration.getDeviceProperties());

      // Set headless HLS
      this.configuration.setUseHeadlessHLS(drmAgentConfiguration.useHeadlessHLS());

      // Setup a new HTTP client
      this.configuration.setHttpConnectionHelper(drmAgentConfiguration.getHttpConnectionHelper());
      this.configuration.setHttpConnectionTimeout(drmAgentConfiguration.getHttpConnectionTimeout());
      this.configuration.setHttpConnectionDataTimeout(drmAgentConfiguration.getHttpConnectionDataTimeout());
      this.configuration.setHttpsTrustAllSSLCertificates(drmAgentConfiguration.isHttpsTrustAllSSLCertificates());
      this.configuration.setNativePlayerBufferSize(drmAgentConfiguration.getNativePlayerBufferSize());
      this.configuration.setUserAgent(drmAgentConfiguration.getUserAgent());

      this.configuration.setJoinDomainFriendlyName(drmAgentConfiguration.getJoinDomainFriendlyName());

      // A QOS failure is logged and the rest of the configuration still applies.
      try {
         this.configuration.setQosEnabled(drmAgentConfiguration.isQosEnabled());
         DRMUtilities.qosManager.setQOSEnabled(drmAgentConfiguration.isQosEnabled());
      }
      catch (Exception e) {
         DRMUtilities.logError(TAG, "Error while enabling Quality of service: " + e.getMessage(), e);
      }

      this.configuration.setOfflineMode(drmAgentConfiguration.isOfflineMode());
      DRMUtilities.offlineMode = drmAgentConfiguration.isOfflineMode();

      DRMUtilities.connectionHelper = drmAgentConfiguration.getHttpConnectionHelper();

      DRMUtilities.connectTimeoutSeconds = drmAgentConfiguration.getHttpConnectionTimeout();

      DRMUtilities.socketTimeoutSeconds = drmAgentConfiguration.getHttpConnectionDataTimeout();

      // Setup media caching (in-memory or persistent)
      DRMUtilities.inMemoryMediaCache = NativePlayerProperties.getProperty(NativePlayerProperties.GeneralProperties.useInMemoryMediaCache);
      CacheManager.inMemoryMode = DRMUtilities.inMemoryMediaCache;

      // Fragmentation strategy
      MP4NativeBridge.sDefaultFlags = NativePlayerProperties.getProperty(NativePlayerProperties.Mp4Properties.minFragmentLength);

      // Force fragmentation flags on Lollipop and above when none are set
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && MP4NativeBridge.sDefaultFlags == 0) {
         MP4NativeBridge.sDefaultFlags = 3;
      }

      // In-memory caching enable
      MP4NativeBridge.sInMemoryCachingEnabled = NativePlayerProperties.getProperty(NativePlayerProperties.Mp4Properties.forceUriResolving);

      this.configuration.setDRMLicenseAcquisitionHandler(drmAgentConfiguration.getDRMLicenseAcquisitionHandler());

      // Setup the pool default sizes
      ByteBufferObjectPool.defaultSize = NativePlayerProperties.getProperty(NativePlayerProperties.GeneralProperties.ObjectPoolProperties.byteBufferDefaultSize);
      ByteArrayObjectPool.defaultSize = NativePlayerProperties.getProperty(NativePlayerProperties.GeneralProperties.ObjectPoolProperties.byteArrayDefaultSize);

      // Setup the new path
      final String newContentCachePath = drmAgentConfiguration.getContentCachePath();
      if (newContentCachePath != null) {
         // An identical path is skipped, so an existing directory is not rechecked.
         if (!this.configuration.getContentCachePath().equals(newContentCachePath)) {
            final File contentCacheDirectory = new File(newContentCachePath);
            if (!contentCacheDirectory.exists()) {
               // New content cache directory does not exist, will be created
               if (!contentCacheDirectory.mkdirs()) {
                  DRMUtilities.logError(TAG, "New path " + newContentCachePath + " seems not writeable, could not create cache directory");
                  throw new DRMAgentException("New path " + newContentCachePath + " seems not writeable, could not create cache directory", DRMError.IO_FILE_ACCESS_DENIED);
               }
            }
            else {
               /*
                * Check if this path is readable/writable
                * since we will be using it henceforth as our
                * cache path.
                */
               if (!contentCacheDirectory.canRead() || !contentCacheDirectory.canWrite()) {
                  DRMUtilities.logError(TAG, "New path " + newContentCachePath + " seems not writeable, could not create cache directory");
                  throw new DRMAgentException("New path " + newContentCachePath + " seems not writeable, could not create cache directory", DRMError.IO_FILE_ACCESS_DENIED);
               }
            }

            // OK, we have a valid new content cache directory
            this.configuration.setContentCachePath(newContentCachePath);
            CacheManager.cacheDirectory = newContentCachePath;
         }
      }
      else {
         DRMUtilities.logWarning(TAG, "New content path is null, will not replace existing path");
      }

      // This is only a warning. Configuration is still applied below SDK 14.
      if (Build.VERSION.SDK_INT < 14 && DrmBackend.isSupportedBackend(DRMUtilities.getMediaPlayerType())) {
         DRMUtilities.logWarning(TAG, "Native player support is only available on SDK version 14 (ICS) and above");
      }

      DRMUtilities.logDebug(TAG, "Updated configuration: " + this.configuration);
   }
   
   /**
    * {@inheritDoc}
    */
   @Override public final DRMAgentConfiguration getDRMAgentConfiguration() {
      // Return a copy so the configuration can only be changed via individual setting calls
      final DRMAgentConfigurationImpl copy = new DRMAgentConfigurationImpl();

      // Prefer the globally set connection helper
      copy.setHttpConnectionHelper(DRMUtilities.connectionHelper != null ? DRMUtilities.connectionHelper :this.configuration.getHttpConnectionHelper());
      copy.setUserAgent(this.configuration.getUserAgent());
      copy.setUseHeadlessHLS(this.configuration.useHeadlessHLS());
      copy.setNativePlayerBufferSize(this.configuration.getNativePlayerBufferSize());
      copy.setDRMLicenseAcquisitionHandler(this.configuration.getDRMLicenseAcquisitionHandler());
      copy.setContentCachePath(this.configuration.getContentCachePath());
      copy.setNumSecondsToIgnoreSameError(this.configuration.getNumSecondsToIgnoreSameError());

      copy.setJoinDomainFriendlyName(this.configuration.getJoinDomainFriendlyName());
      
      // Update device properties
      copy.setDeviceProperties(this.configuration.getDeviceProperties());

      copy.setHttpsTrustAllSSLCertificates(this.configuration.isHttpsTrustAllSSLCertificates());

      try {
         copy.setQosEnabled(this.configuration.isQosEnabled());
      }
      catch (Exception e) {
         DRMUtilities.logError(TAG, "Error while enabling Quality of service: " + e.getMessage(), e);
      }

      copy.setOfflineMode(this.configuration.isOfflineMode());
      copy.setHttpConnectionDataTimeout(this.configuration.getHttpConnectionDataTimeout());
      copy.setHttpConnectionTimeout(this.configuration.getHttpConnectionTimeout());

      return copy;
   }
   
   /**
    * {@inheritDoc}
    */
   @Override public final UUID getPlayReadyDeviceID() {
      return DRMAgentNativeBridge.getPlayReadyDeviceID();
   }
   
   /**
    * {@inheritDoc}
    */
   @Override public final int cancelAllPendingDownloads() {
      return DRMUtilities.downloadManager.cancelAll();

   }
   
   /**
    * {@inheritDoc}
    */
   @Override public final List<DRMContent> retrieveDownloadingDRMContent() {
      return DRMUtilities.downloadManager.getDownloads();
   }
   
   /**
    * {@inheritDoc}
    */
   @Override public final DRMCacheStatus retrieveDRMCacheStatus() {
      final CacheIndex cacheIndex = CacheManager.loadIndex();

      DRMCacheStatus drmCacheStatus = null;
      // With no cache index, the status is zero bytes and zero files.
      if (cacheIndex == null) {
         drmCacheStatus = new DRMCacheStatus(0, 0);
      }
      else {
         long cachedSize = 0;
         int cachedFiles = 0;
         // Names in the index that no longer exist in the cache are skipped, so they are not
         // counted.
         for (String child : cacheIndex.cacheNames) {
            if (CacheManager.contains(child)) {
               cachedFiles++;
               cachedSize += CacheManager.calculateSize(child);
            }
         }

         drmCacheStatus = new DRMCacheStatus(cachedSize, cachedFiles);
      }
      return drmCacheStatus;
   }
   
   /**
    * {@inheritDoc}
    */
   @Override public final DRMCacheState isCached(final URI uri) {
      DRMUtilities.checkNotNull("uri", uri);
      
      DRMCacheState drmCacheState = DRMCacheState.NONE;
      final String cacheName = CacheManager.makeKey(uri.toString());

      if (CacheManager.contains(cacheName)) {
         // Check state
         drmCacheState = CacheManager.getContentInfo(cacheName).isComplete() ? DRMCacheState.COMPLETE : DRMCacheState.PARTIAL;
      }
      
      return drmCacheState;
   }
   
   /**
    * {@inheritDoc}
    */
   @Override public final boolean clearCachedData(final URI uri) {
      DRMUtilities.checkNotNull("uri", uri);

      boolean cleared = false;

      // The cache key comes from the URI's string form, so URIs differing only in spelling get
      // separate entries.
      final String cacheName = CacheManager.makeKey(uri.toString());
      if (CacheManager.contains(cacheName)) {
         CacheManager.delete(cacheName);
         cleared = true;
      }

      return cleared;
   }
   
   /**
    * {@inheritDoc}
    */
   @Override public final Map<String, Object> getDRMSecureStore() {
      return new DRMSecureStoreImpl();
   }

   /**
    * {@inheritDoc}
    * 
    * NOTE: only supports PlayReady at this time.
    */
   @Override public final void updateRevocationData(final DRMScheme drmScheme) {
      DRMUtilities.checkNotNull("drmScheme", drmScheme);

      switch (drmScheme) {
         case PLAYREADY: {
            // Only PLAYREADY is handled. The fetched revocation data is installed like any other
            // entitlement.
            final byte[] revocationData = RevocationDataRetriever.fetchRevocationData();
            installEntitlement(new InstallEntitlementRequest(InstallEntitlementRequestType.PR_REVOCATION_DATA, revocationData));
         }
         break;

         default:
            throw new DRMAgentException("Only PlayReady DRM supports updating of revocation data currently");
      }
   }

   /*
    * --- QOS ---
    */

   /** Implemented in native land to verify if QOS is supported by native implementation. */
   private native int nativeVerifyQosApiSupportFeature();

   /**
    * {@inheritDoc}
    */
   @Override public final QOSManager getQOSManager() throws DRMAgentException {
      // Confirm a native implementation of QOS
      DRMError response = NativeErrorCode.toDrmError(nativeVerifyQosApiSupportFeature());

      // Any native result other than SUCCESS throws. NOT_SUPPORTED and RAD_PARSE_ERROR get their
      // own messages.
      if (response != DRMError.SUCCESS) {
         switch (response) {
            case NOT_SUPPORTED:
               throw new DRMAgentException("Quality Of Service not supported", response);
            case RAD_PARSE_ERROR:
               throw new DRMAgentException("Error parsing RAD", response);
            default:
               throw new DRMAgentException("Unexpected error", response);
         }
      }

      return DRMUtilities.qosManager;
   }

   /**
    * {@inheritDoc}
    */
   @Override public final List<DRMCacheInfo> retrieveDRMCacheInfo() {
      try {
         // Get index and build our return list
         CacheIndex cacheIndex = CacheManager.loadIndex();
         List<DRMCacheInfo> cacheInfoList = new ArrayList<DRMCacheInfo>();

         if (cacheIndex != null && cacheIndex.cacheNames != null) {
            // Iterate over a copy of the names
            List<String> cacheIndexNames = new ArrayList<String>(cacheIndex.cacheNames);

            for (String name : cacheIndexNames) {
               if (CacheManager.contains(name)) {
                  DRMCacheInfo drmCacheInfo = CacheManager.getCacheInfo(name);
                  if (drmCacheInfo != null) {
                     cacheInfoList.add(drmCacheInfo);
                  }
               }
            }
         }

         return cacheInfoList;
      }
      catch (Exception e) {
         DRMUtilities.logError(TAG, "Error loading cache index data: " + e.getMessage(), e);

         throw new DRMAgentException("Error loading cache index data: " + e.getMessage(), DRMError.INVALID_STATE, e);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override public final boolean cancelDownload(final UUID downloadId) {
      return DRMUtilities.downloadManager.removeDownload(downloadId);
   }

   /**
    * {@inheritDoc}
    */
   @Override public final UUID download(final DRMContent drmContent) {
      return DRMUtilities.downloadManager.downloadAndPlay(drmContent);
   }
   
   /**
    * {@inheritDoc}
    */
   @Override public final boolean acquireLicense(final AcquireLicenseRequest acquireLicenseRequest) throws DRMAgentException {
      DRMUtilities.checkNotNull("acquireLicenseRequest", acquireLicenseRequest);

      // The call's result is discarded.
      acquireLicenseRequest.toString();

      DRMLicenseAcquisitionHandler drmLicenseAcquisitionHandler = null;

      // With no handler on either the request or the configuration, a silent acquisition is done.
      // Otherwise the request's handler takes precedence over the configured one.
      if (acquireLicenseRequest.getDRMLicenseAcquisitionHandler() == null && this.configuration.getDRMLicenseAcquisitionHandler() == null) {
         // Perform a silent acquisition
         return acquireSilently(acquireLicenseRequest);
      }

      // At this point we have a handler (either from the request or the configuration), perform a delegated acquisition
      drmLicenseAcquisitionHandler = acquireLicenseRequest.getDRMLicenseAcquisitionHandler() != null ? acquireLicenseRequest.getDRMLicenseAcquisitionHandler() : this.configuration.getDRMLicenseAcquisitionHandler();

      return acquireDelegated(acquireLicenseRequest, drmLicenseAcquisitionHandler);
   }
   
   /**
    * Performs a "silent" license acquisition (without user interaction).
    * 
    * @param acquireLicenseRequest The {@link AcquireLicenseRequest}.
    * 
    * @return {@code true} if the license was properly acquired.
    * 
    * @throws DRMAgentException In case of any issue during the license acquisition.
    */
   private boolean acquireSilently(final AcquireLicenseRequest acquireLicenseRequest) {
      boolean success = false;

      try {
         final DRMContent drmContent = acquireLicenseRequest.getDRMContent();
         final DRMScheme contentDRMScheme = drmContent.getDRMScheme();
         final DRMScheme drmScheme = acquireLicenseRequest.getDRMScheme();

         // Both the content scheme and the requested scheme must be PLAYREADY or WMDRM. Anything
         // else, including CLEARTEXT, is rejected as INVALID_PARAMETER.
         checkSchemes("%s does not support silent license acquisition", contentDRMScheme, drmScheme);

         // PlayReady content requires a PlayReady request. WMDRM content may be licensed with
         // either scheme.
         checkSchemeMatch(contentDRMScheme, drmScheme);

         // Headerless content skips the LA URL and challenge steps entirely, and its result comes
         // only from the web initiator download.
         if (drmContent.isHeaderless()) {
            // headerless content means the license is obtained from web initiator
            success = acquireWebInitiator(acquireLicenseRequest);
         }
         else {
            /*
             * PlayReady/WMDRM Scheme.
             */

            final String licenseAcquisitionUrl = drmContent.getMetaData(DRMMetaData.RI_URL_SILENT);
            if (licenseAcquisitionUrl == null || licenseAcquisitionUrl.length() == 0) {
               throw new DRMAgentException("Could not retrieve LA URL, received null");
            }
            
            // Sending callback that we received entitlement
            for (DRMCallbackListener listener : this.callbackListeners) {
               try {
                  // Send callback
                  listener.silentEntitlementAcquisitionInitiated(acquireLicenseRequest);
               }
               catch (Throwable st) {
                  DRMUtilities.logError(TAG, "Error occurred while invoking callback on " + listener + " : " + st.getMessage(), st);
               }
            }

            // Retrieve challenge
            final String challenge = drmContent.retrieveChallenge(acquireLicenseRequest.getDRMScheme(), acquireLicenseRequest.getCustomData());
            if (challenge == null) {
               throw new DRMAgentException("Error generating challenge, received null");
            }

            // PlayReady content, and WMDRM content requested as PlayReady, both go through the
            // PlayReady handler. Only WMDRM requested as WMDRM uses the WMDRM handler.
            if (contentDRMScheme == DRMScheme.PLAYREADY || (contentDRMScheme == DRMScheme.WMDRM && drmScheme == DRMScheme.PLAYREADY)) {
               // Silently acquire PlayReady license using license acquisition handler
               final AtomicBoolean atomicSuccess = new AtomicBoolean(true);

               // Perform PR acquisition
               new PlayReadyDRMLicenseAcquisitionHandler() {

                  /** {@inheritDoc} */
                  @Override protected void error(String message, Exception e) {
                     /*
                      * Assume error
                      */
                     atomicSuccess.set(false);
                  }

                  /** {@inheritDoc} */
                  @Override public void licenseInstalled() {
                     // Informational
                     super.licenseInstalled();
                  }

               }.acquireLicense(drmContent, new URL(licenseAcquisitionUrl), challenge);

               // Set success
               success = atomicSuccess.get();
            }
            else if (contentDRMScheme == DRMScheme.WMDRM) {
               final AtomicBoolean atomicSuccess = new AtomicBoolean(true);

               // Perform WMDRM acquisition
               new WMDRMLicenseAcquisitionHandler() {

                  /** {@inheritDoc} */
                  @Override protected void error(String message, Exception e) {
                     /*
                      * Assume error
                      */
                     atomicSuccess.set(false);
                  }

                  /** {@inheritDoc} */
                  @Override public void licenseInstalled() {
                     // Informational
                     super.licenseInstalled();
                  }

               }.acquireLicense(drmContent, new URL(licenseAcquisitionUrl), challenge);

               // Set success
               success = atomicSuccess.get();
            }
         }
      }
      catch (DRMAgentException d) {
         DRMUtilities.logError(TAG, "Error while acquiring license", d);
         throw d;
      }
      catch (Exception e) {
         DRMUtilities.logError(TAG, "Error while acquiring license", e);
         // The cause and error code are not kept in the rethrown exception, only the message.
         throw new DRMAgentException(e.getMessage());
      }
      
      return success;
   }
   
   /**
    * Checks that the supplied {@code schemes} are supported.
    * 
    * @param errorFormat The format of the error message.
    * @param schemes The scheme(s) to check.
    * 
    * @throws DRMAgentException In case any of the supplied {@code schemes} is unsupported.
    */
   private static void checkSchemes(final String errorFormat, final DRMScheme ... schemes) {
      for (DRMScheme candidate : schemes) {
         switch (candidate) {
            case PLAYREADY:
            case WMDRM:
               break;
            default:
               throw new DRMAgentException(String.format(errorFormat, candidate), DRMError.INVALID_PARAMETER);
         }
      }
   }
   
   /**
    * Performs a "delegated" license acquisition (with {@code drmLicenseAcquisitionHandler} made responsible for the user interaction).
    * 
    * @param acquireLicenseRequest The {@link AcquireLicenseRequest}.
    * @param drmLicenseAcquisitionHandler The {@link com.obmelia.drmagent.v2.DRMLicenseAcquisitionHandler}.
    * 
    * @return {@code true} if the license was properly acquired.
    * 
    * @throws DRMAgentException In case of any issue during the license acquisition.
    */
   private boolean acquireDelegated(final AcquireLicenseRequest acquireLicenseRequest, final DRMLicenseAcquisitionHandler drmLicenseAcquisitionHandler) throws DRMAgentException {
      boolean success = false;

      try {
         final DRMContent drmContent = acquireLicenseRequest.getDRMContent();
         final DRMScheme contentDRMScheme = drmContent.getDRMScheme();
         final DRMScheme drmScheme = acquireLicenseRequest.getDRMScheme();

         checkSchemes("%s does not support delegated license acquisition", contentDRMScheme, drmScheme);

         checkSchemeMatch(contentDRMScheme, drmScheme);

         // Headerless delegated content also goes through the web initiator. The handler is then
         // cast to PlayReadyDRMLicenseAcquisitionHandler, so any other handler type fails here
         // with a ClassCastException, which is rewrapped as ENTITLEMENT_PROCESSING_ERROR.
         if (drmContent.isHeaderless()) {
            // headerless content means the license is obtained from web initiator
            success = acquireWebInitiator(acquireLicenseRequest);
            if (success) {
               // Using delegated handler, will signal to caller license already acquired
               ((PlayReadyDRMLicenseAcquisitionHandler) drmLicenseAcquisitionHandler).licenseInstalled();
            }
         }
         else {
            final String licenseAcquisitionUrl = drmContent.getMetaData(DRMMetaData.RI_URL_SILENT);
            if (licenseAcquisitionUrl == null || licenseAcquisitionUrl.length() == 0) {
               throw new DRMAgentException("Could not retrieve LA URL, received null");
            }

            // Sending callback that we received entitlement
            for (DRMCallbackListener listener : this.callbackListeners) {
               try {
                  // Send callback
                  listener.silentEntitlementAcquisitionInitiated(acquireLicenseRequest);
               }
               catch (Throwable st) {
                  DRMUtilities.logError(TAG, "Error occurred while invoking callback on " + listener + " : " + st.getMessage(), st);
               }
            }

            // Retrieve challenge
            final String xmlChallenge = drmContent.retrieveChallenge(drmScheme, acquireLicenseRequest.getCustomData());
            if (xmlChallenge == null) {
               throw new DRMAgentException("Error generating challenge, received null");
            }

            // Acquire
            final URL licenseAcquisitionUrlAsURL = new URL(licenseAcquisitionUrl);
            // In async mode the handler runs on its own thread. Exceptions it throws are not
            // caught here and do not affect the returned value.
            if (acquireLicenseRequest.useAsync()) {
               Thread acquisitionThread = new Thread() {

                  /** {@inheritDoc} */
                  @Override public void run() {
                     drmLicenseAcquisitionHandler.acquireLicense(drmContent, licenseAcquisitionUrlAsURL, xmlChallenge);
                  }

               };
               acquisitionThread.start();
            }
            else {
               drmLicenseAcquisitionHandler.acquireLicense(drmContent, licenseAcquisitionUrlAsURL, xmlChallenge);
            }

            // true here means the acquisition was handed to the handler, not that a license was
            // installed.
            success = true;
         }
      }
      catch (DRMAgentException d) {
         throw d;
      }
      catch (Exception e) {
         throw new DRMAgentException(e.getMessage(), DRMError.ENTITLEMENT_PROCESSING_ERROR, e);
      }

      return success;
   }

   /**
    * Attempts to retrieve the {@code initiator} provided in the supplied {@code acquireLicenseRequest}.
    *
    * @param acquireLicenseRequest The {@link AcquireLicenseRequest}.
    *
    * @return {@code true} if the license was acquired successfully.
    *
    * @throws DRMAgentException In case of any issue while retrieving the {@code initiator}.
    */
   private boolean acquireWebInitiator(final AcquireLicenseRequest acquireLicenseRequest) {
      // Starts as true. Only a non-200 status or an exception turns it false, and both are logged
      // rather than thrown. A missing initiator URL throws before this point.
      boolean success = true; // assumption

      final String initiatorUrl = acquireLicenseRequest.getDRMContent().getMetaData(DRMMetaData.WEB_INITIATOR_URL_SILENT);
      if (initiatorUrl == null || initiatorUrl.length() == 0) {
         final String message = "Error extracting initiator URL from content";
         DRMUtilities.logError(TAG, message);
         throw new DRMAgentException(message, DRMError.ENTITLEMENT_PREPARATION_ERROR);
      }

      DRMUtilities.logInfo(TAG, "Web initiator URL: " + initiatorUrl);

      HttpResponse httpResponse = null;
      try {
         final HttpGet acquirePlayReadyInitiator = new HttpGet(initiatorUrl);

         // Perform HTTP operation
         httpResponse = DRMUtilities.getHttpClient(true).execute(acquirePlayReadyInitiator);

         // Only status 200 is treated as success. Redirects and other 2xx codes count as failure.
         if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {

            // Retrieve initiator data
            DRMUtilities.logInfo(TAG, "Installing Web initiator...");

            final InputStream is = httpResponse.getEntity().getContent();
            // The entity stream is installed while the response is still open. The finally block
            // consumes any leftover content so the connection is released.
            installEntitlement(new InstallEntitlementRequest(InstallEntitlementRequestType.PR_INITIATOR, is));

            DRMUtilities.logDebug(TAG, "Web initiator installed");
         }
         else {
            success = false;

            // Failed to download initiator
            DRMUtilities.logError(TAG, "Failed to download initiator from " + initiatorUrl + " (error " + httpResponse.getStatusLine().getStatusCode() + ").");
         }
      }
      catch (Exception e) {
         success = false;

         DRMUtilities.logError(TAG, e.getMessage());
      }
      finally {
         if (httpResponse != null) {
            try {
               httpResponse.getEntity().consumeContent();
            }
            catch (Exception ioe) {
               DRMUtilities.logError(TAG, ioe.getMessage());
            }
         }
      }

      return success;
   }
   
   /**
    * {@inheritDoc}
    */
   @Override public final boolean joinDomain(final JoinDomainRequest acquireJoinDomain) throws DRMAgentException {
      DRMUtilities.checkNotNull("acquireJoinDomain", acquireJoinDomain);

      // A request without its own handler joins silently and synchronously. With a handler, the
      // join runs on a background thread.
      return acquireJoinDomain.getDrmJoinDomainHandler() == null ? joinDomainSilently(acquireJoinDomain) : joinDomainAsync(acquireJoinDomain);
   }
   
   /**
    * {@inheritDoc}
    */
   @Override public final GenerateJoinDomainChallengeResponse retrieveJoinDomainChallenge(final InputStream licenseRequestResponse, final String customData) throws DRMAgentException {
      DRMUtilities.checkNotNull("licenseRequestResponse", licenseRequestResponse);
      
      try {
         final ByteArrayOutputStream licenseByteArrayOutputStream = new ByteArrayOutputStream();
         // The whole response is buffered in memory, so the native layer gets an exact byte count.
         StreamBufferUtils.copyStream(licenseRequestResponse, licenseByteArrayOutputStream, 0, 16192);
         
         final byte[] joinDomainData = licenseByteArrayOutputStream.toByteArray();
         
         final GenerateJoinDomainChallengeResponse response = DRMAgentNativeBridge.generateJoinDomainChallenge(new ByteArrayInputStream(joinDomainData), joinDomainData.length, customData, this.configuration.getJoinDomainFriendlyName());
         // Sanity checks
         if (response == null) {
            throw new DRMAgentException("Generating Domain challenge failed");
         }
         
         return response;
      }
      catch (IOException e) {
         DRMUtilities.logError(TAG, "Error while retrieving joinDomain challenge", e);
         throw new DRMAgentException("Error while retrieving joinDomain challenge: " + e.getMessage(), e);
      }
   }
   
   /**
    * {@inheritDoc}
    */
   @Override public final RetrieveJoinedDomainsResponse[] retrieveJoinedDomains() throws DRMAgentException {
      try {
         return DRMAgentNativeBridge.domainsGetInfo();
      }
      catch (DRMAgentException dae) {
         DRMUtilities.logError(TAG, "Error while calling domainsGetInfo", dae);
         throw new DRMAgentException("Error while calling domainsGetInfo: " + dae.getMessage(), dae);
      }
   }
   
   /**
    * Performs a "silent" domain join acquisition (without user interaction).
    * 
    * @param acquireJoinDomain The {@link com.obmelia.drmagent.v2.JoinDomainRequest}.
    * 
    * @return {@code true} if the domain join was acquired successfully.
    * 
    * @throws DRMAgentException In case of any issue during the domain join acquisition.
    */
   private boolean joinDomainSilently(final JoinDomainRequest acquireJoinDomain) throws DRMAgentException {
      boolean success = false;

      try {
         // Only the silent path checks for a missing license response. The async path passes it
         // straight to ByteArrayInputStream.
         if (acquireJoinDomain.getAcquireLicenseResponse() == null) {
            throw new DRMAgentException("License Request response can not be null", DRMError.INVALID_PARAMETER);
         }

         //Generate Join domain challenge using license response
         final GenerateJoinDomainChallengeResponse joinDomainChallengeResponse = this.retrieveJoinDomainChallenge(new ByteArrayInputStream(acquireJoinDomain.getAcquireLicenseResponse()), acquireJoinDomain.getCustomData());

         // Builds the challenge with the platform default charset.
         final String xmlChallenge = new String(joinDomainChallengeResponse.mChallenge);

         final URL licenseAcquisitionUrlAsURL = new URL(joinDomainChallengeResponse.mDomainControllerURL);

         // As with licenses, success means the handler's error callback was not invoked during the
         // synchronous joinDomain call.
         final AtomicBoolean atomicSuccess = new AtomicBoolean(true);

         // Join silently
         new PlayReadyDRMJoinDomainHandler() {

            /** {@inheritDoc} */
            @Override protected void error(String message, Exception e) {
               /*
                * Assume error
                */
               atomicSuccess.set(false);
            }

            /** {@inheritDoc} */
            @Override protected void joinDomainInstalled() {
               // Informational
               super.joinDomainInstalled();
            }

         }.joinDomain(licenseAcquisitionUrlAsURL, xmlChallenge);

         // Set success
         success = atomicSuccess.get();

      }
      catch (DRMAgentException d) {
         throw d;
      }
      catch (Exception e) {
         throw new DRMAgentException(e.getMessage(), e);
      }
      return success;
   }
   
   /**
    * Performs an "asynchronous" call (the handler from {@link com.obmelia.drmagent.v2.JoinDomainRequest#getDrmJoinDomainHandler()} is made responsible for the join action).
    * @param acquireJoinDomain The {@link com.obmelia.drmagent.v2.JoinDomainRequest}.
    * 
    * @return {@code true}
    * 
    * @throws DRMAgentException In case of any issue during the domain join acquisition.
    */
   private boolean joinDomainAsync(final JoinDomainRequest acquireJoinDomain) throws DRMAgentException {
      try {
         //Generate Join domain challenge using license response
         final GenerateJoinDomainChallengeResponse joinDomainChallengeResponse = this.retrieveJoinDomainChallenge(new ByteArrayInputStream(acquireJoinDomain.getAcquireLicenseResponse()), acquireJoinDomain.getCustomData());

         final String xmlChallenge = new String(joinDomainChallengeResponse.mChallenge);
         final URL licenseAcquisitionUrlAsURL = new URL(joinDomainChallengeResponse.mDomainControllerURL);

         // Acquire
         Thread acquisitionThread = new Thread() {

            /** {@inheritDoc} */
            @Override public void run() {
               acquireJoinDomain.getDrmJoinDomainHandler().joinDomain(licenseAcquisitionUrlAsURL, xmlChallenge);
            }

         };
         acquisitionThread.start();
      }
      catch (DRMAgentException d) {
         throw d;
      }
      catch (Exception e) {
         throw new DRMAgentException(e.getMessage(), e);
      }

      // Always true once the thread has started. The outcome of the join is reported only through
      // the request's handler.
      return true;
   }

   /**
    * Ensures that the scheme contained in the {@code drmContent} matches the one present in the {@code acquireLicenseRequest}.
    *
    * @param contentDRMScheme The {@link DRMScheme} contained in the {@link DRMContent}.
    * @param drmScheme The {@link DRMScheme} to match.
    *
    * @throws DRMAgentException In case the two schemes don't match.
    */
   private static void checkSchemeMatch(final DRMScheme contentDRMScheme, final DRMScheme drmScheme) {
      DRMUtilities.logDebug(TAG, "Content DRM Scheme: " + contentDRMScheme);
      DRMUtilities.logDebug(TAG, "Requested DRM Scheme: " + drmScheme);

      if (contentDRMScheme == DRMScheme.PLAYREADY) {
         // PlayReady
         if (drmScheme != DRMScheme.PLAYREADY) {
            throw new DRMAgentException("Content protected with PlayReady can only be licensed using PlayReady", DRMError.INVALID_STATE);
         }
      }
   }
   
   /** {@inheritDoc} */
   @Override public final void onErrorCode(final int errorCode, final String url) {
      try {
         // Map to DRMError
         final URI drmErrorURI = url == null ? null : new URI(url);

         DRMError drmError;

         // Native error codes are mapped to DRMError. Only -14, -20, -22 and -8 have specific
         // meanings here. Every other code becomes GENERAL_DRM_ERROR.
         switch (errorCode) {
            case -14:
               drmError = DRMError.NO_RIGHTS;
               break;
            case -20:
               drmError = DRMError.UNTRUSTED_TIME;
               break;
            case -22:
               drmError = DRMError.POLICY_CHECK_FAILURE;
               break;
            case -8:
               drmError = DRMUtilities.isHttpUri(drmErrorURI) ? DRMError.IO_HTTP_ERROR : DRMError.IO_ERROR;
               break;
            default:
               drmError = DRMError.GENERAL_DRM_ERROR;
               break;
         }

         this.onDrmError(drmError, drmErrorURI);
      }
      catch (URISyntaxException u) {
         // If the URL is malformed, the error is only logged and listeners are never notified.
         DRMUtilities.logError(TAG, "Bad url received from native land: " + url);
      }
   }
   
   /** {@inheritDoc} */
   @Override public final void onDrmError(final DRMError drmError, final URI drmErrorURI) {
      // Filter events so same error events are not generated too often
      errorLock.lock();
      try {
         // Handle repeated errors
         final long currentTimeStamp = System.currentTimeMillis();
         // Repeats of the same error inside the configured window are dropped. Each dropped repeat
         // also refreshes the timestamp, so a steady stream of the same error arriving faster than
         // the window is suppressed for as long as it continues. A different error always passes
         // and resets the tracking.
         if (this.lastError != null && this.lastError == drmError) {
            DRMUtilities.logWarning(TAG, "The same error (%s) occurred before, examining last time", this.lastError.name());

            // The window is configured in seconds and compared in milliseconds. For example, a
            // setting of 3 gives 3000 ms.
            if (currentTimeStamp - this.lastErrorTime < (this.configuration.getNumSecondsToIgnoreSameError() * 1000)) {
               // The "3 second(s)" in this message is fixed text. The real window is whatever the
               // configuration says.
               DRMUtilities.logDebug(TAG, "Same error occurred less than 3 second(s) ago, will drop");
               this.lastErrorTime = currentTimeStamp;
               return;
            }
         }

         // Set last error
         this.lastError = drmError;
         this.lastErrorTime = currentTimeStamp;
      }
      finally {
         errorLock.unlock();
      }

      // Notify all callback listeners
      new Thread() {

         /** {@inheritDoc} */
         @Override public void run() {
            // callbackListeners is a CopyOnWriteArraySet, so listeners can be added or removed
            // during this loop without a ConcurrentModificationException.
            for (final DRMCallbackListener listener : DRMAgentImpl.this.callbackListeners) {
               try {
                  listener.errorReceived(drmError, drmErrorURI);
               }
               catch (Exception e) {
                  DRMUtilities.logError(TAG, "Error while propagating error", e);
               }
            }
         }

      }.start();
   }
   
   /**
    * Filters the supplied {@code xmlDescriptor}.
    * 
    * @param xmlDescriptor The desciptor (XML) to filter.
    * @param uri The {@link URL} associated with the {@code xmlDescriptor}.
    * 
    * @return The (potentially) filtered XML descriptor.
    */
   public static byte[] filterDescriptorBytes(final byte[] xmlDescriptor, final URL uri) {
      byte[] filteredXmlDescriptor = xmlDescriptor;

      // Descriptors pass through unchanged unless the factory holds an initialized agent. The cast
      // assumes that instance is a DRMAgentImpl.
      if (DRMAgentFactory.isInitialized()) {
         // Notify all callback listeners
         final DRMAgentImpl drmAgent = (DRMAgentImpl) DRMAgent.DRMAgentFactory.getInstance();

         URI filterURI = null;
         try {
            // uri must be non-null here. If conversion fails, the filter URI stays null and the
            // listeners still run with that null URI.
            filterURI = uri.toURI();
         }
         catch (URISyntaxException u) {
            DRMUtilities.logError(TAG, "Error while converting URL to URI for mediaDescriptionReceived", u);
         }

         boolean xmlDescriptorChanged = false;

         // The bytes are decoded only when at least one listener exists, so with no listeners the
         // original array is returned as the same instance.
         if (!drmAgent.callbackListeners.isEmpty()) {
            final String detectedEncoding = DRMUtilities.detectXmlEncoding(xmlDescriptor);

            String originalDescriptor = null;
            try {
               originalDescriptor = new String(xmlDescriptor, detectedEncoding);
            }
            catch (Exception e) {
               DRMUtilities.logError(TAG, "Error while making descriptor into string", e);
               throw new DRMAgentException("Error while converting descriptor into string: " + e.getMessage(), e);
            }

            String filteredDescriptor = originalDescriptor;

            for (final DRMCallbackListener listener : drmAgent.callbackListeners) {
               try {
                  // Listeners are chained: each one sees the output of the previous one. A null
                  // return means "keep the current text". A listener that throws is logged and
                  // skipped.
                  final String modifiedDescriptor = listener.mediaDescriptorReceived(filteredDescriptor, filterURI);
                  if (modifiedDescriptor != null) {
                     xmlDescriptorChanged = true;
                     filteredDescriptor = modifiedDescriptor;
                  }
               }
               catch (Exception e) {
                  DRMUtilities.logError(TAG, "Error while invoking mediaDescriptorReceived", e);
               }
            }

            if (xmlDescriptorChanged) {
               DRMUtilities.logDebug(TAG, "New descriptor received via callback, will use");
               // Re-encodes with the platform default charset, not detectedEncoding. A descriptor
               // read in another encoding can therefore come back in a different byte encoding.
               filteredXmlDescriptor = filteredDescriptor.getBytes();
            }
         }
      }

      return filteredXmlDescriptor;
   }
   
   /**
    * Filters the supplied {@code xmlDescriptor}.
    * 
    * @param xmlDescriptor The descriptor (XML) to filter.
    * @param uri The {@link URL} associated with the {@code xmlDescriptor}.
    * 
    * @return The (potentially) filtered XML descriptor.
    */
   public static String filterDescriptorString(final String xmlDescriptor, final URL uri) {
      String filteredXmlDescriptor = xmlDescriptor;

      if (DRMAgentFactory.isInitialized()) {
         // Notify all callback listeners
         final DRMAgentImpl drmAgent = (DRMAgentImpl) DRMAgent.DRMAgentFactory.getInstance();

         URI filterURI = null;
         try {
            filterURI = uri.toURI();
         }
         catch (URISyntaxException u) {
            DRMUtilities.logError(TAG, "Error while converting URL to URI for mediaDescriptionReceived", u);
         }

         // This is the String counterpart of filterDescriptorBytes. There is no encoding step, and
         // the same chaining and null rules apply.
         for (final DRMCallbackListener listener : drmAgent.callbackListeners) {
            try {
               final String modifiedDescriptor = listener.mediaDescriptorReceived(filteredXmlDescriptor, filterURI);
               if (modifiedDescriptor != null) {
                  filteredXmlDescriptor = modifiedDescriptor;
               }
            }
            catch (Exception e) {
               DRMUtilities.logError(TAG, "Error while invoking mediaDescriptorReceived", e);
            }
         }
      }

      return filteredXmlDescriptor;
   }
   
   /**
    * {@inheritDoc}
    */
   @Override public final DRMAgentConfiguration getConfiguration() {
      return this.configuration;
   }
   
   /**
    * Shuts down this agent instance.
    */
   public final void shutdown() {
      // Stop HDCP monitor
      DRMUtilities.stopHdcpMonitor();

      // Cancel pending downloads
      this.cancelAllPendingDownloads();

      // Shut-down native
      DRMAgentNativeBridge.uninitialize();

      // Cleanup HTTP/S client
      DRMUtilities.resetHttpClient(DRMUtilities.getDefaultHttpClient());

      // Shutdown all sessions
      URLMapper.clearMappings((UUID) null);

      // Shutdown all pool objects
      ObjectPool.shutdownAll();

      // Mark as uninitialized
      this.initialized = false;
   }

   /** {@inheritDoc} */
   @Override public final boolean isInitialized() {
      return this.initialized;
   }
}
