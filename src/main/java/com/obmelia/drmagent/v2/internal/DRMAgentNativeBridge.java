package com.obmelia.drmagent.v2.internal;

import android.content.Context;
import android.os.Build;

import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMAgentConfiguration;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMAgentVersionInfo;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMLogLevel;
import com.obmelia.drmagent.v2.GenerateJoinDomainChallengeResponse;
import com.obmelia.drmagent.v2.HTTPConnectionHelper;
import com.obmelia.drmagent.v2.InstallEntitlementRequest;
import com.obmelia.drmagent.v2.InstallEntitlementResponse;
import com.obmelia.drmagent.v2.PKIType;
import com.obmelia.drmagent.v2.RetrieveJoinedDomainsResponse;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaContent;
import com.obmelia.drmagent.v2.internal.pool.ObjectPool;
import com.obmelia.drmagent.v2.internal.ocsic.KeyExtensionManager;
import com.obmelia.drmagent.v2.internal.qos.QOSEvent;
import com.obmelia.drmagent.v2.internal.streams.StreamBufferUtils;
import com.obmelia.drmagent.v2.qos.QOSInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;

/**
 * This class is used to provide access to the native methods implemented by the libdrmagent_downloadable_jni.so and
 * also to provide the native callbacks that are invoked from within libdrmagent_downloadable_jni.so.
 *
 */
public class DRMAgentNativeBridge {
    /**
     * Both names keep the "lib" prefix and the ".so" suffix that the plain-load fallback strips.
     */
    public static final String AGENT_LIBRARY_NAME = "libdrmagent_downloadable_jni.so";
    public static final String AGENT_LIBRARY_NAME_EXOPLAYER = "libdrmagent_downloadable_exoplayer_jni.so";

    private static boolean agentInitialized = false;
    /**
     * Set only after installPKI succeeds and cleared by uninitialize. nativeInitializeAgent
     * receives this value.
     */
    private static boolean pkiInstalled = false;

    /**
     * Read and written only inside the two static synchronized loadAgentLibrary methods, which
     * share the class lock.
     */
    private static Map<String, Boolean> loadedLibraries = new HashMap<String, Boolean>();

    /**
     * Per-thread flags that default to FALSE. Setting one on a thread has no effect on callbacks
     * running on other threads, and the value stays set until it is disabled.
     */
    static ThreadLocal<Boolean> httpCachingEnabled = new ThreadLocal<Boolean>() {
        @Override
        protected final Boolean initialValue(){
            return Boolean.FALSE;
        }
    };
    static ThreadLocal<Boolean> inMemoryHttpCachingEnabled = new ThreadLocal<Boolean>() {
        @Override
        protected final Boolean initialValue(){return Boolean.FALSE;}
    };

    public static native ByteBuffer createByteBuffer(int size);

    public static native void releaseByteBuffer(ByteBuffer buffer);

    /**
     * Any exception, including a DRMAgentException, is logged and rewrapped with the original as
     * the cause.
     */
    public static RetrieveJoinedDomainsResponse[] domainsGetInfo() {
        try {
            return nativeDomainsGetInfo();
        }
        catch (Exception e) {
            DRMUtilities.logErrorWithCause( "DRMAgentNativeBridge", "Error while retrieving domains info", e );
            throw new DRMAgentException( "Error while retrieving domains info: " + e.getMessage(), e );
        }
    }

    public static GenerateJoinDomainChallengeResponse generateJoinDomainChallenge( InputStream versionsListStream, int versionListLength, String service_id, String account_id )
            throws DRMAgentException {
        try {
            return nativeGenerateJoinDomainChallenge(versionsListStream, versionListLength, service_id, account_id);

        }
        catch (Exception e) {
            DRMUtilities.logErrorWithCause( "DRMAgentNativeBridge", "Error while retrieving joinDomain challenge", e );
            throw new DRMAgentException( "Error while retrieving joinDomain challenge: " + e.getMessage(), e );
        }
    }

    public static native int nativeResolveDaandContextHandle();

    /**
     * nameUUIDFromBytes derives a name-based UUID, so the same device bytes always give the same
     * UUID and the raw bytes are not returned.
     */
    public static UUID getPlayReadyDeviceID() {
        return UUID.nameUUIDFromBytes(nativeGetPlayReadyDeviceID());
    }

    /**
     * A null context skips loading, so the library must already be loaded, otherwise the native
     * call throws UnsatisfiedLinkError. Only -1 counts as failure.
     */
    public static void databaseStoreReset(Context context) throws DRMAgentException {
        // logging
        DRMUtilities.logDebug("DRMAgentNativeBridge", "Performing database store reset");

        // lets load the library
        if (context != null) loadAgentLibrary(context);

        // perform the reset
        if (nativeDatabaseStoreReset() == -1) {
            throw new DRMAgentException("nativeDatabaseStoreReset() failed");
        }
    }

    /**
     * An unsupported or failing root-detection feature throws rather than returning false. Because
     * of short-circuiting, the native check runs only after both Java checks pass.
     */
    public static boolean isSecureDevice(Context context) throws DRMAgentException {
        boolean isSecureDevice = false;

        // lets ensure the library is loaded (because nativeVerifyRootDetectionSupportFeature depends on it)
        loadAgentLibrary(context);

        // lets check the root detection feature support in the agent
        DRMError error = NativeErrorCode.toDrmError(nativeVerifyRootDetectionSupportFeature());
        // Every non-success code throws. Only NOT_SUPPORTED and RAD_PARSE_ERROR get their own
        // message.
        if (error != DRMError.SUCCESS) {
            switch (error) {
                case NOT_SUPPORTED:
                    throw new DRMAgentException("Root-check not supported", error);

                case RAD_PARSE_ERROR:
                    throw new DRMAgentException("Error parsing RAD", error);

                default:
                    throw new DRMAgentException("Unexpected error", error);
            }
        }
        else {
            // lets do the preliminary checks
            if (DeviceSecurityChecks.passesSystemCheck(context) && DeviceSecurityChecks.passesPackageCheck(
                    context) && nativeIsSecureDevice() != 0) {
                isSecureDevice = true;
            }
        }

        // all done
        return isSecureDevice;
    }

    public static boolean isTimeTrusted(Context context) {
        // lets ensure the library is loaded (because nativeIsTimeTrusted depends on it)
        loadAgentLibrary(context);

        // Any nonzero native result counts as trusted.
        return nativeIsTimeTrusted() != 0;
    }

    /**
     * Only -1 counts as failure here and in the two setters below. None of them loads the library.
     */
    public static void setHDMIState(boolean isConnected) throws DRMAgentException {
        if (nativeSetHdmiFromBroadcast(isConnected) == -1) {
            throw new DRMAgentException("nativeSetHdmiFromBroadcast() failed");
        }
    }

    public static void setHDCPState(boolean isProtected) throws DRMAgentException {
        if (nativeSetHdcpFromBroadcast(isProtected) == -1) {
            throw new DRMAgentException("nativeSetHdcpFromBroadcast() failed");
        }
    }

    public static void setMiracastState(boolean isSessionOpen) throws DRMAgentException {
        if (nativeSetMiracastFromBroadcast(isSessionOpen) == -1) {
            throw new DRMAgentException("nativeSetMiracastFromBroadcast() failed");
        }
    }

    /**
     * Does not load the library, so it must already be loaded.
     */
    public static void databaseStoreCleanup() throws DRMAgentException {
        if (nativeDatabaseStoreCleanup() == -1) {
            throw new DRMAgentException("nativeDatabaseStoreCleanup() failed");
        }
    }

    /**
     * The log level is set before the library loads, so load-time logging follows it. The log
     * level and the PKI flag are passed as they stand, so installPKI must succeed before this call
     * for the native side to see true, and DRMLogLevel's constant order must match what the native
     * side expects.
     */
    public static void initialize(Context context, byte[] radData, DRMLogLevel logLevel) throws DRMAgentException {
        // lets update the utilities class with the indications for logging
        DRMUtilities.setLogLevel(logLevel);

        // lets load the native library
        loadAgentLibrary(context);

        // pass control to the native agent initialization and return if everything went ok
        int aResult = DRMAgentNativeBridge.nativeInitializeAgent(
                DRMUtilities.getApplicationDataDirectory(context),
                DRMUtilities.getNativeLibraryDirectory(context),
                DRMUtilities.getDeviceId( context ),
                logLevel.ordinal(),
                radData,
                pkiInstalled);

        // Only 0 is success. Four known codes get specific errors, and any other value is carried
        // in the message.
        switch (aResult) {
        case 0:
            break;
        case -55:
            throw new DRMAgentException("Error parsing RAD", DRMError.RAD_PARSE_ERROR);
        case -53:
            throw new DRMAgentException("API usage expired", DRMError.API_USAGE_EXPIRED);
        case -16:
            throw new DRMAgentException("Could not unlock DRM store", DRMError.DRM_DATABASE_KEY_MISMATCH);
        case -54:
            throw new DRMAgentException("Device not tied", DRMError.DEVICE_NOT_TIED);
        default:
            throw new DRMAgentException("Failed to initialize the DRM Agent: " + aResult);
        }
    }

    /**
     * Below API 16 only the plain library is tried. Otherwise the variant library is tried quietly
     * and any failure falls back to the plain one. A failed load is not recorded, so on devices
     * without the variant every call repeats that quiet attempt before reaching the already loaded
     * plain library.
     */
    private synchronized static void loadAgentLibrary(Context context) {
        if (Build.VERSION.SDK_INT < 16) {
            loadAgentLibrary(context, AGENT_LIBRARY_NAME, false);
        } else {
            try {
                loadAgentLibrary(context, AGENT_LIBRARY_NAME_EXOPLAYER, true);
            } catch (Exception e) {
                loadAgentLibrary(context, AGENT_LIBRARY_NAME, false);
            }
        }

    }

    /**
     * Loads the native agent library
     *
     * @throws DRMAgentException
     */
    public static synchronized void loadAgentLibrary(Context context, String libName, boolean failQuietly) {
        // The null check avoids unboxing a missing entry.
        if (loadedLibraries.get(libName) != null && loadedLibraries.get(libName)) {
            DRMUtilities.logDebug("DRMAgentNativeBridge", "Library %s already loaded, will skip this time", libName);
            return;
        }

        // logging
        DRMUtilities.logDebug("DRMAgentNativeBridge", "Request to load agent library");

        // we take the root native library directory from the provided context
        String nativeLibraryRootLocation = "";
        try {
            nativeLibraryRootLocation = DRMUtilities.getNativeLibraryDirectory(context);
        }
        catch (Exception e) {
            nativeLibraryRootLocation = "/system/lib/";
            if (!failQuietly) {
                DRMUtilities.logError( "DRMAgentNativeBridge", "Error loading native library directory: + " + e.getMessage() );
                DRMUtilities.logError( "DRMAgentNativeBridge", "Will fall back to system loading using: " + nativeLibraryRootLocation );
            }
        }

        try {
            // Lets prepare the path pointing to the DRM agent native library
            File agentLibFile = new File(nativeLibraryRootLocation, libName);
            DRMUtilities.logDebug( "DRMAgentNativeBridge", "Attempting to load DRM agent native library from: " + agentLibFile.getAbsolutePath() );

            // now lets perform the actual loading
            try {
                loadLibraryAtPath( agentLibFile );
            }
            catch (Throwable t) {
                // if it fails from the provided folder, lets try just plain /system/lib
                if (!failQuietly) {
                    DRMUtilities.logWarning( "DRMAgentNativeBridge", "Could not load from provided native library directory, will try system" );
                }
                agentLibFile = new File("/system/lib/" + libName);
                try {
                    loadLibraryAtPath( agentLibFile );
                }
                catch (Throwable t2) {
                    // if it fails again, lets try regular loading
                    if (!failQuietly) {
                        DRMUtilities.logWarning( "DRMAgentNativeBridge", "Could not load from provided native library directory, will plain load - this is not ideal - will attempt to load %s", libName.substring(3, libName.length() - 3) );
                    }
                    // Worked example: "libdrmagent_downloadable_jni.so" becomes
                    // "drmagent_downloadable_jni", because System.loadLibrary adds the platform
                    // prefix and suffix itself. This only works while both library name constants
                    // keep the "lib" prefix and the ".so" suffix.
                    System.loadLibrary(libName.substring(3, libName.length() - 3)); // remove lib from name and .so at the end
                    DRMUtilities.logWarning( "DRMAgentNativeBridge", "Native library loaded via plain load, not ideal but works for now" );
                }
            }
        }
        catch (Throwable e) {
            String errorMsg = "Could not load native library: " + e.getMessage();
            if (!failQuietly) {
                DRMUtilities.logErrorWithCause( "DRMAgentNativeBridge", errorMsg, e );
            }
            throw new DRMAgentException( errorMsg, DRMError.NATIVE_LIBRARY_LOAD_ERROR, e );
        }

        loadedLibraries.put(libName, true);
        DRMUtilities.logDebug("DRMAgentNativeBridge", "Library %s loaded successfully", libName);
    }

    /**
     * Attempts to load the library from a specific path
     *
     * @param agentLibFile
     */
    private static void loadLibraryAtPath( File agentLibFile ) {
        // Existence and readability are checked first so that those cases fail with their own
        // error codes instead of a linker error.
        if ( !agentLibFile.exists() ) {
            throw new DRMAgentException( "Native library not found: " + agentLibFile, DRMError.IO_FILE_NOT_FOUND );
        }

        if ( !agentLibFile.canRead() ) {
            throw new DRMAgentException( "Native library can not be read: " + agentLibFile, DRMError.IO_FILE_ACCESS_DENIED );
        }

        try {
            DRMUtilities.logDebug( "DRMAgentNativeBridge", "Loading DRM agent native library from: " + agentLibFile.getAbsolutePath() );
            // System.load needs an absolute path, and its failures arrive as Errors.
            System.load( agentLibFile.getAbsolutePath() );
            DRMUtilities.logDebug( "DRMAgentNativeBridge", "DRM agent native library successfully loaded from: " + agentLibFile.getAbsolutePath() );
        }
        catch (Error e) {
            DRMUtilities.logErrorWithCause( "DRMAgentNativeBridge", "Error occurred while loading native library: " + e.getMessage(), e );
            throw new DRMAgentException( "Error occurred while loading native library: " + e.getMessage(), DRMError.NATIVE_LIBRARY_LOAD_ERROR, e );
        }
    }

    /**
     * Clearing the flag means a later initialize reports no PKI until installPKI runs again.
     * Loaded libraries stay recorded.
     */
    public static void uninitialize() {
        // lets first uninitialize the agent itself
        nativeUninitializeAgent();

        // now flag the PKI installed flag as false
        pkiInstalled = false;
    }

    public static InstallEntitlementResponse installLicense(InputStream drmDataStream, int length, InstallEntitlementRequest.InstallEntitlementRequestType entitlementRequestType,
                                                         String joinDomainFriendlyName, String joinDomainCustomData) throws DRMAgentException {
        // we prepare the holder for the native response
        NativeInstallLicenseResponseHolder nativeResponseHolder = new NativeInstallLicenseResponseHolder();

        // and invoke the native method
        DRMUtilities.logDebug("DRMAgentNativeBridge", "Calling nativeInstallDrmData() with EntitlementRequestType: " + entitlementRequestType.name()
                + " (ordinal: " + entitlementRequestType.ordinal() + "), joinDomainFriendlyName: "
                + joinDomainFriendlyName + ", custom data: " + joinDomainCustomData);
        // The ordinal is passed, so the order of the request type constants must match the native
        // side.
        int aResult = nativeInstallDrmData(drmDataStream, length, entitlementRequestType.ordinal(), joinDomainFriendlyName,
                joinDomainCustomData, nativeResponseHolder);

        // now lets see if fail because we got an error from it
        if (aResult != 0 && aResult != -11 && aResult != -12) {
            // generic error
            DRMError error = DRMError.GENERAL_DRM_ERROR;
            switch (aResult) {
            case -50:
                error = DRMError.ENTITLEMENT_PROCESSING_ERROR;
                break;

            case -49:
                error = DRMError.IO_HTTP_ERROR;
                break;

            case -44:
                error = DRMError.IO_NETWORK_ERROR;

            default:
                break;
            }

            throw new DRMAgentException("Error installing entitlement: " + aResult, error);
        }

        // build the response from the data returned by the native side
        InstallEntitlementResponse response = new InstallEntitlementResponse();
        response.setInstallEntitlementResponseBuffer(nativeResponseHolder.responseData);
        response.setInstallEntitlementResponseType(InstallEntitlementResponse.InstallEntitlementResponseType
                .valueOf(nativeResponseHolder.responseType));

        return response;
    }

    /**
     * The library is loaded before the native call. A read failure from readBytes is already a
     * DRMAgentException with IO_ERROR and passes through unchanged. Only other exceptions become
     * PKI_INSTALLATION_INVALID_DATA.
     */
    public static void installPKI(Context context, PKIType pkiType, InputStream pkiStream) {
        DRMUtilities.logDebug("DRMAgentNativeBridge", "Importing PKI");

        // we prepare require parameters for nativeLoadPkiCredentials() to be invoked
        String applicationRootDirectory = DRMUtilities.getApplicationDataDirectory(context);

        loadAgentLibrary(context);

        try {
            // now lets read all the stream
            byte[] pkiData = readBytes(pkiStream);
            pkiStream.close();

            // lets import the PKI
            int aResult = nativeLoadPkiCredentials(pkiData, pkiData.length, pkiType.ordinal(), applicationRootDirectory);
            // Only -1 counts as failure.
            if (aResult == -1) {
                throw new DRMAgentException("Error installing PKI: " + aResult, DRMError.PKI_INSTALLATION_INVALID_DATA);
            }
        }
        catch (DRMAgentException e) {
            // we pass it along
            throw e;
        }
        catch (Exception e) {
            throw new DRMAgentException("Error installing PKI: " + e.getMessage(), DRMError.PKI_INSTALLATION_INVALID_DATA);
        }

        // and finally lets flag the PKI as installed
        pkiInstalled = true;
    }

    /**
     * Only 0 counts as ok. The library is not loaded here.
     */
    public static boolean systemShakedown() {
        // some log
        DRMUtilities.logDebug("DRMAgentNativeBridge", "Initiating system shakedown");

        // now lets call the natives shake down function
        int aResult = nativeShakedown();

        // and use that from here
        boolean isOk = aResult == 0;
        DRMUtilities.logDebug("DRMAgentNativeBridge", "System shakedown completed: %s", isOk? "ok" : "failed");

        return isOk;
    }

    /**
     * Reads an input stream fully into a byte array
     *
     * @param inputStream
     * @return the bytes read
     * @throws DRMAgentException if reading fails
     */
    public static byte[] readBytes(InputStream inputStream) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            StreamBufferUtils.copyStream( inputStream, outputStream, 0, 16192 );
            return outputStream.toByteArray();
        }
        catch (IOException e) {
            throw new DRMAgentException( e.getMessage(), DRMError.IO_ERROR, e);
        }
    }

    public static int getLastError() {
        return nativeGetLastError();
    }

    /**
     * The native code triggers this callback every time an error is detected that originates on the native side (e.g.
     * occurring in some native thread)
     *
     * @param error
     * @param url
     */
    public static void nativeErrorCallback(int error, String url) {
        try {
            // lets do some log
            DRMUtilities.logWarning( "DRMAgentNativeBridge", "Error callback invoked: error=" + error + " url=" + url );

            // lets invoke the error callback expected by the native agent (if provided)
            if ( errorListener != null ) {
                errorListener.onErrorCode( error, url );
            }
            else {
                DRMUtilities.logWarning( "DRMAgentNativeBridge", "No error callback listener available to handle error!" );
            }
        }
        catch (Throwable e) {
            DRMUtilities.logErrorWithCause( "DRMAgentNativeBridge", "Error while propagating error callback: " + e.getMessage(), e );
        }
    }

    /**
     * Method invoked to report an error occurred during processing
     * @param errorCode
     * @param url
     */
    public static void nativeErrorCallback(DRMError errorCode, URL url) {
        try {
            DRMUtilities.logWarning( "DRMAgentNativeBridge", "Error callback invoked: error=" + errorCode + " url=" + url );

            // lets do the conversion
            URI uri = null;
            // A URL that cannot be converted still reaches the listener, with a null URI.
            if (url != null) {
                try {
                    uri = url.toURI();
                }
                catch (URISyntaxException uriE) {
                    DRMUtilities.logErrorWithCause("DRMAgentNativeBridge", "Error while converting url: " + uriE.getMessage(), uriE);
                }
            }

            // lets invoke the error callback expected by the native agent (if provided)
            if ( errorListener != null ) {
                errorListener.onDrmError(errorCode, uri);
            }
            else {
                DRMUtilities.logWarning( "DRMAgentNativeBridge", "No error callback listener available to handle error!" );
            }
        }
        catch (Throwable e) {
            DRMUtilities.logErrorWithCause("DRMAgentNativeBridge", "Error while propagating error callback: " + e.getMessage(), e);
        }
    }

    /**
     * The native side's type string must match a constant name exactly. DELETE parses but has no
     * request builder, so it ends as -44.
     */
    public enum HttpRequestType {
        GET,POST,HEAD,DELETE;
    }

    /**
     * This is a simple holder class where the result of the http request is stored
     */
    public static class HttpRequestCallbackResponse {

        public int mJNIError = 0;
        public int mResponseCode = - 1;
        public String mResponseHeaders;
        public ByteBuffer mResponseBodyByteBuffer;
        public int mResponseBodyLength = 0;

    }

    /**
     * This method is called from libdrmagent_downloadable_jni.so whenever it needs to perform an HTTP request. This method is blocking, so
     * it operates syncronously, meaning it will only return when the request has returned some kind of response to the calling code.
     *
     * @param urlString
     * @param requestType
     * @param requestHeaders
     * @param requestBody
     * @return
     */
    public static Object nativeMakeHttpRequestCallback(String urlString, String requestType, String requestHeaders, byte[] requestBody) {
        HttpRequestCallbackResponse aResponse = new HttpRequestCallbackResponse();

        // we resolve the actual HTTP request type (as we use an enumeration in java...)
        HttpRequestType httpRequestType = HttpRequestType.valueOf(requestType);

        // we first check if we have a cached response
        boolean hasCachedEntry = false;

        // some log
        if ( DRMUtilities.isDebugLogging() ) {
            DRMUtilities.logDebug( "DRMAgentNativeBridge", "HTTP request callback invoked: url=%s type=%s", urlString, requestType );
            DRMUtilities.logDebug( "DRMAgentNativeBridge", "Request headers: %s", requestHeaders );
        }

        try {
            // generate cache key
            String key = CacheManager.makeKeyWithRange(urlString, requestType, requestHeaders);

            // retrieve cached entry
            if ((httpCachingEnabled.get() || inMemoryHttpCachingEnabled.get()) &&
                    CacheManager.contains(key)) {
                DRMUtilities.logDebug("DRMAgentNativeBridge", "Found cached entry for: %s", urlString);
                CachedMediaContent cached = CacheManager.getMediaContent(key);

                // update response
                if (cached != null) {
                    // set response body
                    int bodySize = cached.getBodySize();
                    if (bodySize > 0) {
                        aResponse.mResponseBodyByteBuffer = acquireByteBufferFromPool(bodySize);
                        ((Buffer) aResponse.mResponseBodyByteBuffer).clear();
                        StreamBufferUtils.readIntoBuffer(cached.getInputStream(), bodySize, aResponse.mResponseBodyByteBuffer);
                        ((Buffer) aResponse.mResponseBodyByteBuffer).flip();
                        aResponse.mResponseBodyLength = bodySize;
                    }

                    // set response headers
                    aResponse.mResponseHeaders = cached.responseHeaders;

                    // set resposne code
                    aResponse.mResponseCode = cached.responseCode;

                    // mark cached entry as used
                    hasCachedEntry = true;
                }
            }

            // check if we avoid requests due to offline mode
            if (!hasCachedEntry) {

                // check offline mode
                if (DRMUtilities.offlineMode) {
                    DRMUtilities.logWarning( "DRMAgentNativeBridge", "In offline mode, will not download required data" );
                    throw new DRMAgentException( "In offline mode, can not download data", DRMError.IO_HTTP_OFFLINE_MODE_ERROR );
                }

                // some debug to check the request body
                String requestBodyStr = null;
                if (httpRequestType == HttpRequestType.POST && requestBody != null) {
                    // The string copy, decoded with the platform charset, is used only for
                    // logging. The entity sends the raw bytes.
                    requestBodyStr = new String(requestBody);
                    if (DRMUtilities.isDebugLogging()) {
                        DRMUtilities.logDebug( "DRMAgentNativeBridge", "Request body length: %d" , requestBodyStr.length() );
                        DRMUtilities.logDebug( "DRMAgentNativeBridge", "Request body: %s", requestBodyStr );
                    }
                }

                // obtain HTTP connection helper implementation if any - specially if this is a request over HTTPS
                HTTPConnectionHelper.RequestType acqRequestType = resolveRequestType( requestHeaders );
                // The connection helper may rewrite the URL. The rewritten URL is used for the
                // request and the helper callbacks, but not for the cache key.
                URL url = new URL( urlString );
                if ( DRMUtilities.connectionHelper != null ) {
                    url = DRMUtilities.connectionHelper.rewriteURL( acqRequestType, url );
                }

                HttpClient httpClient = DRMUtilities.getDefaultHttpClient();
                HttpResponse response = null;

                HttpRequestBase request = null;

                // lets get the stream factory prepared
                try {
                    switch (httpRequestType) {
                        case POST:
                            // lets create the request first
                            final HttpPost httpPost = new HttpPost(url.toString());
                            request = httpPost;

                            // lets add the body
                            if (requestBody != null) {
                                httpPost.setEntity(new ByteArrayEntity(requestBody));
                            }

                            break;

                        case GET:
                            // lets build it up
                            request = new HttpGet(url.toString());
                            break;

                        case HEAD:// lets build it up
                            request = new HttpHead(url.toString());
                            break;

                        default:
                            throw new IllegalStateException("Unhandled HTTP request type: " + requestType);
                    }

                    // if we have headers we add them
                    addHeaders(request, DRMUtilities.parseHeaders(requestHeaders));

                    // if a connection helper is defined we must notify it
                    if (DRMUtilities.connectionHelper != null) {
                        // setup client
                        DRMUtilities.connectionHelper.setupClient(httpClient, url);

                        // setup request
                        DRMUtilities.connectionHelper.setupRequest(request, url);
                    }

                    // now lets see if current thread has been interrupted: if so we finish now
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException("Thread interrupted before http request");
                    }

                    // now lets perform the request
                    long start = System.currentTimeMillis();
                    response = httpClient.execute(request);
                    DRMUtilities.logDebug( "DRMAgentNativeBridge", "Response: " + response.getStatusLine().getStatusCode() + " (%d ms)", (System.currentTimeMillis() - start) );

                    // if thread has been interrupted we fail with InterruptedException
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException("Thread interrupted during http request");
                    }

                    // if a connection helper is defined we must notify it
                    if (DRMUtilities.connectionHelper != null) {
                        // process response
                        DRMUtilities.connectionHelper.processResponse(response, url);
                    }

                    // now lets examine the response and see what we have to do next
                    switch (response.getStatusLine().getStatusCode()) {
                        case 200:
                        case 206: // partial content also ok
                            // HTTP code OK, lets return it to Native
                            aResponse.mResponseCode = response.getStatusLine().getStatusCode();

                            // the headers
                            aResponse.mResponseHeaders = readHeaders(response);

                            // and finally the response data (to the extent possible)
                            switch (httpRequestType) {
                                case POST:
                                case GET:
                                    readResponse(request, aResponse, response);
                                    break;
                                case HEAD:
                                    // no response body expected
                                    break;
                                default:
                                    throw new IllegalStateException("Unhandled HTTP request type: " + requestType);
                            }

                            // tracking
                            DRMUtilities.logDebug( "DRMAgentNativeBridge", "Response succeeded - retrived %d bytes - took %d ms", aResponse.mResponseBodyLength, (System.currentTimeMillis() - start) );

                            // check if we must cache response
                            if (httpCachingEnabled.get() || inMemoryHttpCachingEnabled.get()) {
                                CachedMediaContent cache = CacheManager.createMediaContentFromBuffer(key, requestType,
                                        aResponse.mResponseCode, aResponse.mResponseHeaders, aResponse.mResponseBodyLength,
                                        aResponse.mResponseBodyByteBuffer);
                                CacheManager.store(cache);
                            }
                            break;

                        // handle redirect
                        case 301:
                        // Each redirect is a recursive call with the same method, headers and
                        // body. new URL needs an absolute Location value, otherwise the nested
                        // call reports -44. This request is released by the finally below only
                        // after the nested call returns.
                        case 302:
                        case 303:
                        case 307:
                            DRMUtilities.logDebug( "DRMAgentNativeBridge", "Received redirect from server, following it" );

                            // Get the redirect url
                            String headerLocation = response.getLastHeader("Location").getValue();
                            return nativeMakeHttpRequestCallback(headerLocation, requestType, requestHeaders, requestBody);
                        // Every status other than 200, 206 and the redirects maps to
                        // IO_HTTP_ERROR, and so to -49; these three codes are only logged first.
                        case 401:
                        case 404:
                        case 500:
                            // here we map to IO_HTTP_ERROR for all of these values
                            DRMUtilities.logError("DRMAgentNativeBridge", "Error occurred while executing HTTP callback: " + response.getStatusLine().getStatusCode());
                            throw new DRMAgentException("Error occurred while executing HTTP callback: " + response.getStatusLine().getStatusCode(), DRMError.IO_HTTP_ERROR);

                        default:
                            throw new DRMAgentException("Unhandled response code: " + response.getStatusLine().getStatusCode(), DRMError.IO_HTTP_ERROR);
                    } // end switch
                } finally {
                    DRMUtilities.releaseRequest( request, response, null );
                }
            }
        } catch (DRMAgentException e) {
            // exception, report netwok error to native layer
            DRMUtilities.logErrorWithCause("DRMAgentNativeBridge", "Error while performing outbound HTTP request: " + e.getMessage(), e);
            aResponse.mResponseHeaders = null;
            aResponse.mResponseBodyLength = 0;
            if (aResponse.mResponseBodyByteBuffer != null) ObjectPool.getByteBufferPool().release(aResponse.mResponseBodyByteBuffer);
            aResponse.mResponseBodyByteBuffer = null;

            // remap exception from DRMAgentException to agent provided error codes
            switch(e.getDRMError()) {
                case IO_HTTP_ERROR:
                    aResponse.mJNIError = -49;
                    break;

                case IO_HTTP_OFFLINE_MODE_ERROR:
                    aResponse.mJNIError = -52;
                    break;

                default:
                    aResponse.mJNIError = -44;
                    break;
            }


        } catch (Exception e) {
            // exception, report netwok error to native layer
            DRMUtilities.logErrorWithCause("DRMAgentNativeBridge", "Error while performing outbound HTTP request: " + e.getMessage(), e);
            aResponse.mResponseHeaders = null;
            if (aResponse.mResponseBodyByteBuffer != null) ObjectPool.getByteBufferPool().release(aResponse.mResponseBodyByteBuffer);
            aResponse.mResponseBodyByteBuffer = null;
            aResponse.mResponseBodyLength = 0;
            aResponse.mJNIError = -44;
        }

        return aResponse;
    }


    /**
     * Resolves the PlayReady request type from the given request headers
     *
     * @param requestHeaders
     * @return the resolved request type
     */
    private static HTTPConnectionHelper.RequestType resolveRequestType( String requestHeaders ) {
        HTTPConnectionHelper.RequestType acqRequestType;

        if ( requestHeaders.contains("http://schemas.microsoft.com/DRM/2007/03/protocols/JoinDomain") ) {
            acqRequestType = HTTPConnectionHelper.RequestType.PLAYREADY_JOIN_DOMAIN;
        }
        else if ( requestHeaders.contains("http://schemas.microsoft.com/DRM/2007/03/protocols/AcknowledgeLicense") ) {
            acqRequestType = HTTPConnectionHelper.RequestType.PLAYREADY_LICENSE_ACKNOWLEDGEMENT;
        }
        else if ( requestHeaders.contains("http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense") ) {
            acqRequestType = HTTPConnectionHelper.RequestType.PLAYREADY_JOIN_DOMAIN;
        }
        else if ( requestHeaders.contains("http://schemas.microsoft.com/DRM/2007/03/protocols/LeaveDomain") ) {
            acqRequestType = HTTPConnectionHelper.RequestType.PLAYREADY_LEAVE_DOMAIN;
        }
        else if ( requestHeaders.contains("http://go.microsoft.com/fwlink/?LinkId=110086") ) {
            acqRequestType = HTTPConnectionHelper.RequestType.PLAYREADY_REVOCATION_LIST_RETRIEVAL;
        }
        else {
            acqRequestType = HTTPConnectionHelper.RequestType.UNKNOWN;
        }
        return acqRequestType;
    }

    /**
     * Adds header key-value pairs to request.
     * 
     * @param request
     * @param headerKeyValuePairs
     */
    private static void addHeaders(HttpRequestBase request, List<String[]> headerKeyValuePairs) {
        
        for (String[] header : headerKeyValuePairs) {
            
            if (!header[0].startsWith("Host")) {
                request.addHeader(header[0], header[1]);
            }
        }
    }

    /**
     * Reads all headers from the provided response
     * @param mHttpResponse
     * @return
     */
    private static String readHeaders(HttpResponse mHttpResponse) {
        Header[] headers = mHttpResponse.getAllHeaders();
        StringBuilder h = new StringBuilder();
        for (Header header : headers) {
            h.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
        }


        if ( DRMUtilities.isDebugLogging() ) {
            DRMUtilities.logDebug( "DRMAgentNativeBridge", "Found headers: " + h.toString() );
        }
        return h.toString();
    }

    public static void returnByteBufferToPool(ByteBuffer byteBuffer) {
        ObjectPool.getByteBufferPool().release(byteBuffer);
    }

    public static ByteBuffer acquireByteBufferFromPool(int size) {
        return (ByteBuffer) ObjectPool.getByteBufferPool().acquireWith(size);
    }

    /**
     * Reads the response body into a pooled buffer and sets the body buffer and length of the given callback response
     * @param req
     * @param httpResponse
     * @throws InterruptedException
     */
    private static void readResponse(HttpRequestBase req, HttpRequestCallbackResponse response, HttpResponse httpResponse) throws InterruptedException {
        HttpEntity httpEntity = httpResponse.getEntity();

        // getContentLength returns a negative value when the length is unknown. A positive length
        // reads at most that many bytes, and the reported length is the count actually copied. A
        // negative length buffers the whole stream first and then copies it. A zero length leaves
        // no body.
        int contentLength = (int) httpEntity.getContentLength();
        // The buffer is stored in the response before reading starts. If reading fails, the
        // caller's catch can still find the buffer and return it to the pool.
        response.mResponseBodyByteBuffer = null;
        response.mResponseBodyLength = 0;
        try {
            if (contentLength > 0) {
                InputStream is = httpEntity.getContent();
                try {
                    response.mResponseBodyByteBuffer = acquireByteBufferFromPool(contentLength);
                    ((Buffer) response.mResponseBodyByteBuffer).clear();
                    long totalContentCopied = StreamBufferUtils.readIntoBuffer( new BufferedInputStream( is ), contentLength, response.mResponseBodyByteBuffer );
                    ((Buffer) response.mResponseBodyByteBuffer).flip();
                    response.mResponseBodyLength = (int)totalContentCopied;
                } finally {
                    DRMUtilities.releaseRequest( req, httpResponse, is );
                }
            } else if (contentLength < 0) {
                InputStream is = httpEntity.getContent();
                try {
                    byte[] data = readBytes( is );
                    if (data.length > 0) {
                        response.mResponseBodyByteBuffer = acquireByteBufferFromPool(data.length);
                        ((Buffer) response.mResponseBodyByteBuffer).clear();
                        response.mResponseBodyByteBuffer.put(data);
                        ((Buffer) response.mResponseBodyByteBuffer).flip();
                        response.mResponseBodyLength = data.length;
                    }
                } finally {
                    DRMUtilities.releaseRequest( req, httpResponse, is );
                }
            }
        }
        catch (InterruptedException e) {
            // Interruption passes through unchanged. IOExceptions map to IO_HTTP_ERROR (-49 to
            // native). Everything else, including IO_ERROR from readBytes, is rewrapped as
            // IO_ERROR (-44).
            throw e;
        }
        catch (IOException e) {
            DRMUtilities.logErrorWithCause( "DRMAgentNativeBridge", "Error while reading data: " + e.getMessage(), e );
            throw new DRMAgentException( "Error while reading data", DRMError.IO_HTTP_ERROR, e );
        }
        catch (Exception e) {
            DRMUtilities.logErrorWithCause( "DRMAgentNativeBridge", "Error while reading data: " + e.getMessage(), e );
            throw new DRMAgentException( "Error while reading data", DRMError.IO_ERROR );
        }
    }

    /**
     * Native methods bind by name and signature. Changing a parameter list here breaks the binding
     * and the call throws UnsatisfiedLinkError.
     */
    private native static RetrieveJoinedDomainsResponse[] nativeDomainsGetInfo();
    private native static GenerateJoinDomainChallengeResponse nativeGenerateJoinDomainChallenge(
            InputStream versionsListStream, int versionListLength, String service_id, String account_id);
    private native static int nativeDatabaseStoreCleanup();
    private native static byte[] nativeGetPlayReadyDeviceID();
    private native static int nativeInitializeAgent(String applicationFilesDirectory, String providedNativeLibrariesLocation, String deviceId, int logLevelOrdinal,
                                                    byte[] radData, boolean pkiInstalled);
    private native static int nativeInstallDrmData(InputStream drmDataStream, int length, int entitlementRequestTypeOrdinal, String joinDomainFriendlyName,
                                                   String joinDomainCustomData, NativeInstallLicenseResponseHolder nativeResponseHolder);
    private native static int nativeIsSecureDevice();
    private native static int nativeIsTimeTrusted();
    private native static int nativeLoadPkiCredentials(byte[] pkiDataBuffer, int length, int pkiTypeOrdinal, String applicationFilesDirectoryPath);
    private native static int nativeUninitializeAgent();
    private native static int nativeShakedown();
    private native static int nativeGetLastError();
    private native static int nativeDatabaseStoreReset();
    private native static int nativeVerifyRootDetectionSupportFeature();
    private native static int nativeSetHdmiFromBroadcast(boolean isConnected);
    private native static int nativeSetHdcpFromBroadcast(boolean isProtected);
    private native static int nativeSetMiracastFromBroadcast(boolean isSessionOpen);

    /**
     * The listener to which errors reported from native code are propagated; it also supplies the agent
     * configuration to the native callbacks
     */
    static NativeCallbackListener errorListener = null;

    public interface NativeCallbackListener {

        void onErrorCode(int error, String url);

        void onDrmError(DRMError error, URI url);

        public DRMAgentConfiguration getConfiguration();
    }


    /**
     * Acts only when a listener exists and its configuration enables headless HLS. Otherwise the
     * playlist is ignored, and failures are only logged.
     */
    public static void nativePlaylistDownloadedCallback(String sessionId, String baseUrl, String url, String playlist) {
        DRMAgentConfiguration configuration = null;
        if ( errorListener != null ) configuration = errorListener.getConfiguration();
        if ( configuration != null && configuration.useHeadlessHLS() ) {
            try {
                // some tracking
                DRMUtilities.logDebug( "DRMAgentNativeBridge", String.format("Playlist downloaded: uuid=%s baseURL=%s url=%s", sessionId, baseUrl, url));
                DRMUtilities.logDebug( "DRMAgentNativeBridge", String.format("Playlist downloaded: playlist=%s", playlist));

                // and delegate the handling
                KeyExtensionManager.registerPlaylist( sessionId, baseUrl, url, playlist);
            }
            catch (Exception e) {
                DRMUtilities.logErrorWithCause("DRMAgentNativeBridge", "Error while handling downloaded playlist: " + e.getMessage(), e);
            }
        }
    }

    /**
     * This native callback is invoked to retrieve key information
     *
     * @param sessionId
     * @param baseUrl
     * @param url
     * @param target
     * @return the retrieved key information, or null if none was received
     */
    public static Object nativeRetriveKeyInformation(String sessionId, String baseUrl, String url, String target) {
        DRMAgentConfiguration configuration = null;
        if ( errorListener != null ) configuration = errorListener.getConfiguration();

        if ( configuration != null && configuration.useHeadlessHLS() ) {
            // log
            DRMUtilities.logDebug( "DRMAgentNativeBridge", "Retrieving key information: uuid=" + sessionId + " baseURL=" + baseUrl + " url=" + url + " target=" + target );

            // lets build the target url
            URI targetURI = null;
            if ( !target.startsWith("http://") && !target.startsWith("https://") ) {
                URI urlUri = URI.create(baseUrl).resolve( "." );
                urlUri = URI.create(urlUri.toString() + url).resolve("." );
                urlUri = URI.create(urlUri.toString() + target);
                targetURI = urlUri;
            }
            else {
                targetURI = URI.create(target);
            }

            // prepare the exchanger
            final Exchanger<Object> exchanger = new Exchanger<Object>();

            // invoke the key info retrieval
            final URI requestUri = targetURI;
            // The retrieval runs on a new thread so that the native caller's wait is bounded by
            // the exchange timeout below.
            Thread downloadThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    KeyExtensionManager.KeyInformation keyInfo = null;
                    try {
                        keyInfo = KeyExtensionManager.getKeyInformation(requestUri.toString());
                        DRMUtilities.logDebug("DRMAgentNativeBridge", "Key information received, pursuing exchange");

                        exchanger.exchange(keyInfo);
                    } catch (Exception e) {
                        DRMUtilities.logErrorWithCause("DRMAgentNativeBridge", "Error occurred during key information retrieval: " + e.getMessage(), e);
                    }

                }
            });
            downloadThread.start();

            // we log we are waiting
            DRMUtilities.logDebug( "DRMAgentNativeBridge", "Thread started, awaiting exchange" );

            // exchange
            try {
                // Waits at most 20 seconds for the worker. If the retrieval throws, the worker
                // logs the error and never exchanges, so this call waits the full 20 seconds and
                // then returns null. A null result also reaches the native side when the retrieval
                // itself returned null.
                Object result = exchanger.exchange(null, 20, TimeUnit.SECONDS);
                return result;
            } catch (Exception e) {
                DRMUtilities.logErrorWithCause("DRMAgentNativeBridge", "Error occurred while waiting for key information: " + e.getMessage(), e);
            }
        }

        return null;

    }

    /**
     * Retrieves a cached version of a fragment/media descriptor
     *
     * @param urlString
     * @param requestMethod
     * @param rangeFrom
     * @param rangeTo
     * @return the cached data, or null if none is cached
     *
     */
    public static byte[] nativeHttpRetrieveCachedData(String urlString, String requestMethod, long rangeFrom, long rangeTo) {
        // Unlike the HTTP callback, this lookup ignores the per-thread caching flags. Any failure
        // yields null.
        byte[] returnData = null;

        try {
            // log
            DRMUtilities.logDebug( "DRMAgentNativeBridge", "CACHE REQUEST: " + requestMethod + " " + urlString + " Range: " + rangeFrom + "-" + rangeTo );

            // determine the differentiator
            String key = CacheManager.makeKeyWithRange(urlString, createDifferentiator(urlString, requestMethod), null);

            if (CacheManager.contains(key)) {
                DRMUtilities.logDebug( "DRMAgentNativeBridge", "Found cached entry for life request: %s", requestMethod );
                CachedMediaContent cacheEntry = CacheManager.getMediaContent(key);
                returnData = cacheEntry.getData();
            } else {
                DRMUtilities.logDebug( "DRMAgentNativeBridge", "Cached entry not found: %s", requestMethod );
            }
        } catch (Exception e) {
            DRMUtilities.logErrorWithCause("DRMAgentNativeBridge", "Error while attempting to retrieve cached data: " + e.getMessage(), e);
        }

        // all done
        return returnData;
    }

    /**
     * Determines the differentiator used when building the cache key
     *
     * @param urlString
     * @param requestMethod
     * @return
     */
    private static String createDifferentiator(String urlString, String requestMethod) {
        // The differentiator replaces the method in the cache key. For example, if urlString
        // equals requestMethod and contains ".ism/manifest", the result is "MEDIA-DESCRIPTOR"; if
        // it is equal without that, the result is null. If the two differ and requestMethod
        // contains none of ".m3u8", ".ts", ".webvtt" or ".vtt", the result is "GET: " plus
        // requestMethod. Otherwise it is requestMethod unchanged. These are case-insensitive
        // substring tests, so they match anywhere in the string.
        String differentiator = requestMethod;

        // lets determine the type of differentiator to use: if method equals to the urlString is likely a descriptor retrieval request
        String requestMethodToLower = requestMethod.toLowerCase();
        if (urlString.equals(requestMethod)) {
            // could be playlist descriptor or media descriptor
            if ( requestMethodToLower.contains(".ism/manifest") ) {
                differentiator = "MEDIA-DESCRIPTOR";
            }
            else {
                differentiator = null;
            }
        } else {
            if (!requestMethodToLower.contains(".m3u8") && !requestMethodToLower.contains(".ts") && !requestMethodToLower.contains(".webvtt") && !requestMethodToLower.contains(".vtt")) {
                differentiator = "GET: " + requestMethod;
            }
        }

        return differentiator;
    }


    /**
     * Stores a cached version of a fragment/media descriptor
     *
     *
     * @param urlString
     * @param requestMethod
     * @param rangeFrom
     * @param rangeTo
     * @param totalLength
     * @param dataBuffer
     * @return always null
     *
     */
    public static String nativeHttpStoreCachedData(String urlString, String requestMethod, long rangeFrom, long rangeTo, long totalLength, byte[] dataBuffer) {
        try {
            // log
            DRMUtilities.logDebug( "DRMAgentNativeBridge", "Storing cached data for %s (%s) - %d/%d/%d/%d", requestMethod, urlString, rangeFrom, rangeTo, totalLength, dataBuffer.length);

            // determine the differentiator
            String key = CacheManager.makeKeyWithRange(urlString, createDifferentiator(urlString, requestMethod), null);

            // create the new cache
            CachedMediaContent cache = CacheManager.createMediaContent(key, "", dataBuffer.length, dataBuffer);

            // cache update
            CacheManager.store(cache);
        } catch (Exception e) {
            DRMUtilities.logErrorWithCause("DRMAgentNativeBridge", "Error while attempting to retrieve cached data: " + e.getMessage(), e);
        }

        return null;
    }

    /**
     * Reports QOS data relative to some download operation.
     * @param sessionId
     * @param requestMethod
     * @param mBitrate
     * @param rangeFrom
     * @param contentType
     * @param mStartTime
     * @param durationUntilData
     * @param iODuration
     * @param mEndTime
     * @param mBodyLength
     */
    public static void nativeReportDownload(
        String sessionId, String requestMethod, int mBitrate, int rangeFrom, String contentType, long mStartTime, int durationUntilData, int iODuration, long mEndTime, int mBodyLength) {
        // lets create the QOS event and send it
        try {
            if (DRMUtilities.qosManager.isQOSEnabled()) {
                if (DRMUtilities.isDebugLogging()) {
                    DRMUtilities.logDebug("DRMAgentNativeBridge", "Download: uuid=%s url=%s bitrate=%d sequenceNumber=%d contentType=%s startTime=%d endTime=%d durationUntilData=%d durationWhileInIO=%d dataLength=%d", sessionId, requestMethod, mBitrate, rangeFrom, contentType, mStartTime, mEndTime, durationUntilData, iODuration, mBodyLength);
                }

                // create the download event to fill, and now lets fill it
                QOSEvent.DownloadEvent downloadEvent = new QOSEvent.DownloadEvent(UUID.fromString(sessionId), URI.create(requestMethod));
                QOSInfo.MediaFragmentDownload mediaFragmentDownload = new QOSInfo.MediaFragmentDownload();

                // update download (from the native code we have no way to know this comes from cache if that is the case)
                mediaFragmentDownload.mDownloadClientType = QOSInfo.DownloadClientType.PLAYER;

                // update media fragment
                QOSInfo.MediaFragment mediaFragment = new QOSInfo.MediaFragment();
                mediaFragment.mDataSize = mBodyLength;
                mediaFragment.mDuration = mEndTime - mStartTime;
                mediaFragment.mForCache = false;
                mediaFragment.mBitrate = mBitrate;

                // create the downloaded data fragment
                QOSInfo.DownloadedDataFragment dataFragment = new QOSInfo.DownloadedDataFragment(contentType, mBodyLength, mEndTime - mStartTime, 200 /* (this is not always necessarily true at this point) */, rangeFrom);
                dataFragment.mDurationUntilData = durationUntilData;
                dataFragment.mStartTime = mStartTime;
                dataFragment.mEndTime = mEndTime;
                dataFragment.mDurationInIO = iODuration;
                dataFragment.setURL(new URL(requestMethod));

                // lets add it to our media fragment
                mediaFragment.addDownloadedDataFragment( dataFragment );

                // and now lets add it to the event
                mediaFragmentDownload.mMediaFragment = mediaFragment;
                downloadEvent.download = mediaFragmentDownload;

                // and finally lets trigger it
                DRMUtilities.qosManager.handleEvent( downloadEvent );
            }
        } catch(Exception e) {
            DRMUtilities.logErrorWithCause("DRMAgentNativeBridge", "Error while creating download event: " + e.getMessage(), e);
        }
    }

    /**
     * This methods enables the HTTP caching (from the native library side) for the calling thread
     */
    public static void enableHTTPCachingForThread() {
        // Affects only the calling thread, until it is disabled.
        httpCachingEnabled.set(Boolean.TRUE);
    }

    /**
     * This methods disables the HTTP caching (from the native library side) for the calling thread
     */
    public static void disableHTTPCachingForThread() {
        httpCachingEnabled.set(Boolean.FALSE);
    }

    public static void printVersionInfo() {
        DRMAgentVersionInfo versionInfo = DRMAgent.DRMAgentFactory.getDRMVersion();

        // The first key found wins, with "UNKNOWN" when neither key is present.
        String cpuInfo = readCPUInfo();

        String description = getCPUInfoField(cpuInfo, "model name");
        if (description == null) description = getCPUInfoField(cpuInfo, "Processor");
        if (description == null) description = "UNKNOWN";

        String vendor = getCPUInfoField( cpuInfo, "vendor_id" );
        if ( vendor == null ) vendor = getCPUInfoField( cpuInfo, "Hardware" );
        if ( vendor == null ) vendor = "UNKNOWN";

        // lets now print all version information to the log
        DRMUtilities.logDebug( "DRMAgentNativeBridge", "==========================================================================================" );
        DRMUtilities.logDebug( "DRMAgentNativeBridge", "" );
        DRMUtilities.logDebug( "DRMAgentNativeBridge", "INSIDE Secure DRM Fusion Downloadable Agent" );
        DRMUtilities.logDebug( "DRMAgentNativeBridge", "    API Version:          v" + versionInfo.getAPIVersion() + " built on " + versionInfo.getAPIBuildDate());
        DRMUtilities.logDebug( "DRMAgentNativeBridge", "    Platform Information: " + android.os.Build.MODEL + "/" + android.os.Build.PRODUCT + "/" +
                android.os.Build.VERSION.SDK_INT + "/" + android.os.Build.MANUFACTURER );
        DRMUtilities.logDebug( "DRMAgentNativeBridge", "    OS Information:       " + android.os.Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ") - " + System.getProperty("os.name")  + "/" + System.getProperty("os.version") + "/" + System.getProperty("os.arch") );
        DRMUtilities.logDebug( "DRMAgentNativeBridge", "    CPU Vendor:           " + vendor );
        DRMUtilities.logDebug( "DRMAgentNativeBridge", "    CPU Model:            " + description);
        DRMUtilities.logDebug( "DRMAgentNativeBridge", "" );
        DRMUtilities.logDebug( "DRMAgentNativeBridge", "==========================================================================================" );
    }

    /**
     * This method is capable of extracting a specific CPU info data from the full /proc/cpuinfo file
     *
     * @param cpuInfo
     * @param fieldName
     * @return
     */
    private static String getCPUInfoField(String cpuInfo, String fieldName) {
        // prepare the field name
        String field = null;
        // Two layouts are tried in turn: "name<TAB>: " anywhere in the text, then "name: " at the
        // start of a line. Only the first occurrence counts, so with several processors listed the
        // first entry wins.
        String fieldNamePrefix = fieldName + "\t: ";
        int index = cpuInfo.indexOf(fieldNamePrefix);
        if (index < 0) {
            fieldNamePrefix = "\n" + fieldName + ": ";
            index = cpuInfo.indexOf(fieldNamePrefix);
            if (index < 0) return null;
        }

        int start = index + fieldNamePrefix.length();
        // The value runs up to the next newline. readCPUInfo ends every line with "\n", so even
        // the last field has one. For example, "model name\t: Foo\n" yields "Foo".
        field = cpuInfo.substring(start, cpuInfo.indexOf("\n", start));

        return field;
    }

    private static String readCPUInfo() {
        // Returns "" if the file is missing or reading fails. Each line is terminated with "\n",
        // which getCPUInfoField relies on.
        String result = "";
        if (new File("/proc/cpuinfo").exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));

                try {
                    String aLine;
                    while ((aLine = br.readLine()) != null) {
                        result += aLine + "\n";
                    }
                } finally {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * This methods enables the in-memory HTTP caching (from the native library side) for the calling thread
     */
    public static void enableInMemoryHTTPCachingForThread() {
        // Separate from the flag set by enableHTTPCachingForThread. Either one enables caching in
        // the HTTP callback.
        inMemoryHttpCachingEnabled.set(Boolean.TRUE);
    }
    /**
     * This methods disables the in-memory HTTP caching (from the native library side) for the calling thread
     */
    public static void disableInMemoryHTTPCachingForThread() {
        inMemoryHttpCachingEnabled.set(Boolean.FALSE);
    }
}
