/*
 * Static helpers shared across the agent: logging to the platform log gated by a level, MD5 and
 * 64-bit hashing with hex output, byte-order conversion, lookup of the data and native library
 * directories, device identity, and one pooled HTTP client. The logging methods read the static
 * log level set by setLogLevel, and most other helpers log through them, so a missing format
 * argument can become a DRMAgentException in the middle of unrelated work. getHttpClient caches
 * one client built by ThreadSafeHttpClients from the static timeout and connection fields and the
 * user agent from configuration. resetHttpClient drops both references so that the next call
 * rebuilds the client. A background thread started by startHdcpMonitor polls external displays and
 * pushes HDMI and HDCP state to the native bridge until stopHdcpMonitor runs. The data directory
 * is cached after its first successful lookup, and initDeviceId stores the device id for later
 * reads.
 */
package com.obmelia.drmagent.v2.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.Display;

import com.obmelia.drmagent.v2.DRMAgentConfiguration;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMLogLevel;
import com.obmelia.drmagent.v2.HTTPConnectionHelper;
import com.obmelia.drmagent.v2.internal.subtitle.TextEncoding;
import com.obmelia.drmagent.v2.internal.download.DownloadManager;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayerProperties;
import com.obmelia.drmagent.v2.internal.qos.QOSManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.MissingFormatArgumentException;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class DRMUtilities {

    public static boolean offlineMode = false;

    // Detailed logging until setLogLevel is called
    private static int logLevel = DRMLogLevel.DETAIL.ordinal();

    private static boolean verboseLogging = false;

    /**
     * When set and its getUserAgent returns non-null, that string replaces the default user agent
     * whenever a client is built or reconfigured.
     */
    public static DRMAgentConfiguration configuration;

    public static boolean secondaryEnabled = false;

    /**
     * Created once when the class loads and shared by every caller through these static fields.
     */
    public static final QOSManagerImpl qosManager = new QOSManagerImpl();
    public static final DownloadManager downloadManager = new DownloadManager();

    /**
     * Default User Agent string to be used for Http Requests
     */
    private static final String defaultUserAgent = "ObmeLia/" + BuildInfo.version + " (DRM Fusion Agent for Android)";

    /**
     *  Connection timeout in seconds for the http client
     */
    public static int connectTimeoutSeconds = 15;

    /**
     *  Socket timeout while reading from server. Approximately time taken to receive the data after connection is established
     */
    public static int socketTimeoutSeconds = 15;

    /**
     *  Max connections per route in http client
     */
    private static int maxConnectionsPerRoute = 50;

    /**
     * Max total connections in http client
     */
    private static int maxTotalConnections = 50;

    /**
     * Thread local digest cache
     */
    private static ThreadLocal<Map<String, MessageDigest>> digestCache = new ThreadLocal<Map<String, MessageDigest>>() {
        // Gives each thread its own empty map on its first get(), so cached MessageDigest
        // instances, which hold per-call state, are never shared across threads.
        @Override
        protected final Map<String, MessageDigest> initialValue() {
            return new HashMap<String, MessageDigest>();
        };
    };

    /**
     * HTTP client
     */
    private static HttpClient httpClient;

    /**
     * Path to application data directory
     */
    public static String dataDirectory;

    public static boolean inMemoryMediaCache = false;

    /**
     * Hex chars
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Filled by initDeviceId and null until then.
     */
    public static String deviceId;

    /**
     * Keys are checked after upper-casing: one or more letters or digits, then one or more
     * letters, dots or dashes. "model" passes as "MODEL", while "ABC1" fails because the tail
     * cannot hold digits, and a single character fails because both groups need one.
     */
    static final Pattern devicePropertyKeyPattern = Pattern.compile("[A-Z0-9]+[A-Z.-]+");

    public static HTTPConnectionHelper connectionHelper;

    /**
     * Stores the enum ordinal. The log methods compare ordinals, so the checks depend on
     * DRMLogLevel's declaration order: NONE turns off errors, and any ordinal at or above WARNING
     * lets warnings through.
     */
    public static void setLogLevel(DRMLogLevel logLevel) {
        DRMUtilities.logLevel = logLevel.ordinal();
    }

    public static void setVerboseLogging(boolean verboseLogging) {
        DRMUtilities.verboseLogging = verboseLogging;
    }

    /**
     * Errors are logged at every level except NONE. A format exception from the platform call is
     * logged separately, and any other failure of Log.e falls back to standard output so the
     * message is still printed.
     */
    public static void logError(String tag, String errorMessage) {
        if (logLevel != DRMLogLevel.NONE.ordinal()) {
            try {
                Log.e(tag, errorMessage);
            }
            catch (IllegalFormatException e) {
                Log.e("DRMUtilities", "Log format error: " + e.getMessage(), e);
            }
            catch (Exception e) {
                System.out.println(String.format("[ERROR][%s] %s", tag, errorMessage));
            }
        }
    }

    public static void logError(String tag, String errorMessage, Throwable cause) {
        logErrorWithCause(tag, errorMessage, cause);
    }

    /**
     * String.format runs before the level check, so a bad format throws to the caller even when
     * error logging is off.
     */
    public static void logError(String tag, String messageFormat, Object... args) {
        logError(tag, String.format(messageFormat, args));
    }

    /**
     * Passes the cause to Log.e so its stack trace is written; the standard output fallback prints
     * only the tag and the message.
     */
    public static void logErrorWithCause(String tag, String errorMessage, Throwable cause) {
        if (logLevel != DRMLogLevel.NONE.ordinal()) {
            try {
                Log.e(tag, errorMessage, cause);
            }
            catch (IllegalFormatException e) {
                Log.e("DRMUtilities", "Log format error: " + e.getMessage(), e);
            }
            catch (Exception e) {
                System.out.println(String.format("[ERROR][%s] %s", tag, errorMessage));
            }
        }
    }

    /**
     * Formats only after the level check passes. A MissingFormatArgumentException becomes a
     * DRMAgentException through logFormatError, and other format errors are logged as errors.
     */
    public static void logWarning(String tag, String messageFormat, Object... args) {
        if (logLevel >= DRMLogLevel.WARNING.ordinal()) {
            try {
                Log.w(tag, String.format(messageFormat, args));
            }
            catch (IllegalFormatException e) {
                logFormatError("DRMUtilities", e);
            }
            catch (Exception e) {
                System.out.println(String.format("[WARN][%s] %s", tag, String.format(messageFormat, args)));
            }

        }
    }

    /**
     * Same gating as logWarning, one level lower: it logs only when the ordinal is at or above
     * INFO.
     */
    public static void logInfo(String tag, String messageFormat, Object... args) {
        if (logLevel >= DRMLogLevel.INFO.ordinal()) {
            try {
                Log.i(tag, String.format(messageFormat, args));
            }
            catch (IllegalFormatException e) {
                logFormatError("DRMUtilities", e);
            }
            catch (Exception e) {
                System.out.println(String.format("[INFO][%s] %s", tag, String.format(messageFormat, args)));
            }
        }
    }

    /**
     * Takes a finished message, so no formatting happens and no format exception can arise from
     * the message itself.
     */
    public static void logInfo(String tag, String message) {
        if (logLevel >= DRMLogLevel.INFO.ordinal()) {
            try {
                Log.i(tag, message);
            }
            catch (IllegalFormatException e) {
                logFormatError("DRMUtilities", e);
            }
            catch (Exception e) {
                System.out.println(String.format("[INFO][%s] %s", tag, message));
            }
        }
    }

    /**
     * Debug output needs the level to be exactly DETAIL, not merely at or above it.
     */
    public static void logDebug(String tag, String message) {
        if (logLevel == DRMLogLevel.DETAIL.ordinal()) {
            try {
                Log.d(tag, message);
            }
            catch (IllegalFormatException e) {
                logFormatError("DRMUtilities", e);
            }
            catch (Exception e) {
                System.out.println(String.format("[DEBUG][%s] %s", tag, message));
            }
        }
    }

    /**
     * Behaves the same as logDebug(String, String).
     */
    public static void logDebug2(String tag, String message) {
        if (logLevel == DRMLogLevel.DETAIL.ordinal()) {
            try {
                Log.d(tag, message);
            }
            catch (IllegalFormatException e) {
                logFormatError("DRMUtilities", e);
            }
            catch (Exception e) {
                System.out.println(String.format("[DEBUG][%s] %s", tag, message));
            }
        }
    }

    /**
     * Unlike the other formatted variants, format errors here are reported under the caller's tag
     * rather than "DRMUtilities".
     */
    public static void logDebug(String tag, String messageFormat, Object... args) {
        if (logLevel == DRMLogLevel.DETAIL.ordinal()) {
            try {
                Log.d(tag, String.format(messageFormat, args));
            }
            catch (IllegalFormatException e) {
                logFormatError(tag, e);
            }
            catch (Exception e) {
                System.out.println(String.format("[DEBUG][%s] %s", tag, String.format(messageFormat, args)));
            }
        }
    }

    /**
     * Because it may throw, a log call with too few arguments for its format aborts the caller,
     * but only when the level actually lets that message through.
     */
    private static void logFormatError(String tag, Exception e) {
        // Missing format arguments are raised as an agent error, other format errors are only logged.
        if (e instanceof MissingFormatArgumentException) {
            throw new DRMAgentException(
                    "Missing format argument exception: " + e.getMessage(),
                    DRMError.INVALID_STATE,
                    e);
        }
        else {
            logErrorWithCause(tag, "Logging format error: " + e.getMessage(), e);
        }
    }

    /**
     * This and isDebugLogging are both true only at DETAIL, the same condition that gates
     * logDebug.
     */
    public static boolean isDetailLogging() {
        return logLevel == DRMLogLevel.DETAIL.ordinal();
    }

    public static boolean isDebugLogging() {
        return logLevel == DRMLogLevel.DETAIL.ordinal();
    }

    /**
     * The exception message is the parameter name, e.g. checkNotNull("context", null) throws
     * NullPointerException("context").
     */
    public static void checkNotNull(String parameterName, Object paramater) {
        if (paramater == null) {
            throw new NullPointerException(parameterName);
        }
    }

    /**
     * Read each time configureHttpParams runs, so a changed configuration reaches the shared
     * client on the next getHttpClient call.
     */
    public static String getUserAgent() {
        String userAgent = defaultUserAgent;

        if (configuration != null) {
            String overriddenUserAgent = configuration.getUserAgent();

            if (overriddenUserAgent != null) {
                userAgent = overriddenUserAgent;
            }
        }

        return userAgent;
    }

    /**
     * Hashes the whole array and returns 32 lowercase hex characters, since MD5 yields 16 bytes.
     */
    public static String md5Hex(byte[] input) {
        byte[] md5Bytes = md5Digest(input, input.length);

        return toHex(md5Bytes);
    }

    /**
     * Fills b[0..7] with the most significant byte first, e.g. 1L sets b[7] to 1 and the rest to
     * 0. An array shorter than 8 throws ArrayIndexOutOfBoundsException.
     */
    public static void putLongLittleEndian(long longInt, byte[] b) {
        int bytes = 8;

        long shift = 0;
        while (--bytes >= 0) {
            b[0 + bytes] = (byte) (longInt >> shift);
            shift += 8;
        }
    }

    /**
     * Hashes only the first len bytes and appends the 32 hex characters to md5Hash instead of
     * returning them.
     */
    public static void appendMd5Hash(StringBuilder md5Hash, byte[] input, int len) {
        byte[] md5Bytes = md5Digest(input, len);
        appendHex(md5Hash, md5Bytes);
    }

    /**
     * Looks up this thread's cached MD5 instance and creates and caches it on first use. Any
     * failure, such as an unavailable algorithm or bounds past the array end, is rethrown as a
     * DRMAgentException that carries only the message.
     */
    private static byte[] md5Digest(byte[] input, int len) {

        try {
            MessageDigest md5Digest = digestCache.get().get("MD5");

            if (md5Digest == null) {
                md5Digest = MessageDigest.getInstance("MD5");
                digestCache.get().put("MD5", md5Digest);
            }

            // update() accumulates the input, digest() completes the hash and resets the digest.
            md5Digest.update(input, 0, len);

            return md5Digest.digest();
        }
        catch (Exception e) {
            throw new DRMAgentException(e.getMessage());
        }
    }

    // MurmurHash64A over the first len bytes, appended as hex
    public static void appendHash64(StringBuilder hashSb, byte[] bytes, int len) {
        // Full 8-byte blocks are read little-endian and mixed one at a time; the switch below
        // handles the remaining len % 8 bytes.
        int nblocks = len / 8;

        // The starting value depends on len, so inputs that differ only in length begin from
        // different states.
        long h = 0xe17a1465L ^ len * -4132994306676758123L;

        for (int i = 0; i < nblocks; i++) {
            int start = i * 8;

            // Masking each byte with 0xFF before shifting stops sign extension, so a byte of -1
            // adds 0xFF rather than all ones.
            long k = ((((long) bytes[start + 0]) & 0x00000000000000FF) +
                      ((((long) bytes[start + 1]) & 0x00000000000000FF) << 8) +
                      ((((long) bytes[start + 2]) & 0x00000000000000FF) << 16) +
                      ((((long) bytes[start + 3]) & 0x00000000000000FF) << 24) +
                      ((((long) bytes[start + 4]) & 0x00000000000000FF) << 32) +
                      ((((long) bytes[start + 5]) & 0x00000000000000FF) << 40) +
                      ((((long) bytes[start + 6]) & 0x00000000000000FF) << 48) +
                      ((((long) bytes[start + 7]) & 0x00000000000000FF) << 56));

            // Each block is multiplied, folded with its own top 17 bits through the 47-bit
            // unsigned shift, and multiplied again before it is mixed into h.
            k *= -4132994306676758123L;
            k ^= k >>> 47;
            k *= -4132994306676758123L;

            h ^= k;
            h *= -4132994306676758123L;
        }

        // Clearing the low three bits gives the start of the tail, e.g. len 13 gives 8, leaving
        // bytes 8 to 12.
        final int length = len & ~7;

        // The cases fall through without break. For len 13 the tail holds 5 bytes, so case 5 runs
        // and continues through case 1, XORing bytes 12 down to 8 into h before one multiply. A
        // len that is a multiple of 8 skips the tail.
        switch (len % 8) {
            case 7:
                h ^= ((long) bytes[length + 6] & 0xff) << 48;
            case 6:
                h ^= ((long) bytes[length + 5] & 0xff) << 40;
            case 5:
                h ^= ((long) bytes[length + 4] & 0xff) << 32;
            case 4:
                h ^= ((long) bytes[length + 3] & 0xff) << 24;
            case 3:
                h ^= ((long) bytes[length + 2] & 0xff) << 16;
            case 2:
                h ^= ((long) bytes[length + 1] & 0xff) << 8;
            case 1:
                h ^= ((long) bytes[length] & 0xff);
                h *= -4132994306676758123L;
                break;
            default:
                break;
        }

        // The final shift, multiply and shift spread the high bits into the low bits before
        // output.
        h ^= h >>> 47;
        h *= -4132994306676758123L;
        h ^= h >>> 47;

        // toLittleEndianBytes puts the most significant byte first, so the 16 hex characters read
        // as h printed in hex with zero padding, e.g. 0x0123456789abcdef gives "0123456789abcdef".
        byte[] finalBytes = toLittleEndianBytes(h, 8);

        appendHex(hashSb, finalBytes);
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first. Masking before the unsigned
     * shift keeps negative bytes in range, e.g. (byte) 0xA5 gives "a5", and an empty array gives
     * an empty string.
     */
    public static String toHex(byte[] byteArray) {
        char[] hexCharBytes = new char[byteArray.length * 2];

        for (int i = 0; i < byteArray.length; i++) {
            hexCharBytes[i * 2] = HEX_DIGITS[(byteArray[i] & 0xF0) >>> 4];
            hexCharBytes[i * 2 + 1] = HEX_DIGITS[(byteArray[i] & 0x0F)];
        }

        return new String(hexCharBytes);
    }

    /**
     * Same conversion as toHex, but it appends to an existing builder instead of creating a
     * String.
     */
    private static void appendHex(StringBuilder sb, byte[] byteArray) {
        char[] hexCharBytes = new char[byteArray.length * 2];

        for (int i = 0; i < byteArray.length; i++) {
            hexCharBytes[i * 2] = HEX_DIGITS[(byteArray[i] & 0xF0) >>> 4];
            hexCharBytes[i * 2 + 1] = HEX_DIGITS[(byteArray[i] & 0x0F)];
        }

        sb.append(hexCharBytes);
    }

    /**
     * The first resolved directory is cached in dataDirectory and returned on later calls without
     * checking the context or the file system again.
     */
    public static String getApplicationDataDirectory(Context context) {
        if (dataDirectory != null) {
            return dataDirectory;
        }

        String dir = null;

        // Read the data directory through reflection, falling back to the parent of the files directory.
        try {
            // getField finds only public fields, so a platform without a public dataDir field goes
            // to the fallback.
            Field f = ApplicationInfo.class.getField("dataDir");
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            dir = (String) f.get(applicationInfo);
            logDebug("DRMUtilities", "Found application directory in the application info: " + dir);
        }
        catch (Exception ex) {
            logWarning("DRMUtilities", "Error evaluating application directory from application info, will try good old way");

            // The fallback takes the parent of the files directory.
            File file = context.getFilesDir();
            if (file != null) {
                logDebug("DRMUtilities", "Application directory in context: " + file.getAbsolutePath());
                dir = file.getParent();
            }
        }

        // Reached only when reflection failed and getFilesDir returned null.
        if (dir == null) {
            logError("DRMUtilities", "Unable to resolve application data directory");
            throw new DRMAgentException("Unable to resolve application data directory", DRMError.CONFIGURATION_REQUIRED_DATA_NOT_AVAILABLE);
        }

        // Existence and read access are checked before caching, so a failed check leaves
        // dataDirectory null and the next call tries again.
        File file = new File(dir);
        if (!file.exists()) {
            throw new DRMAgentException("Application data directory not found: " + dir, DRMError.IO_FILE_NOT_FOUND);
        }
        if (!file.canRead()) {
            throw new DRMAgentException("Application data directory can not be read: " + dir, DRMError.IO_FILE_ACCESS_DENIED);
        }
        // The result always ends with a slash, so callers can append file names directly.
        if (!dir.endsWith("/")) {
            dir = dir + "/";
        }

        logDebug("DRMUtilities", "Application data directory resolved and verified to: " + dir);

        dataDirectory = dir;
        return dir;
    }

    /**
     * Only an AndroidHttpClient is closed here; the shared DefaultHttpClient is just dropped.
     */
    public static void resetHttpClient(HttpClient httpClient) {
        if (httpClient != null && httpClient instanceof AndroidHttpClient) {
            ((AndroidHttpClient) httpClient).close();
        }

        // Clearing both this cache and the holder makes the next getHttpClient build a new client
        // with the current settings, including a new trustAll choice.
        DRMUtilities.httpClient = null;

        // Close the HTTP Client in the thread safe HTTP clients.
        ThreadSafeHttpClients.closeClient();
    }

    public static void addAkamaiPragma(HttpGet request) {
        if (NativePlayerProperties.getProperty(NativePlayerProperties.GeneralProperties.HttpProperties.sendAkamaiCacheDebugHeaders)) {
            request.addHeader(new BasicHeader("Pragma", "akamai-x-cache-on, " +
                                                        "akamai-x-cache-remote-on, " +
                                                        "akamai-x-check-cacheable, " +
                                                        "akamai-x-get-cache-key, " +
                                                        "akamai-x-get-extracted-values, " +
                                                        "akamai-x-get-nonces, " +
                                                        "akamai-x-get-ssl-client-session-id, " +
                                                        "akamai-x-get-true-cache-key, " +
                                                        "akamai-x-serial-no"));
        }
    }

    public static void logAkamaiHeaders(HttpResponse response) {
        if (isDetailLogging() && NativePlayerProperties.getProperty(NativePlayerProperties.GeneralProperties.HttpProperties.sendAkamaiCacheDebugHeaders)) {
            String tag = "DRMUtilities";
            logDebug(tag, "Akamai Server Info");

            Header header = response.getFirstHeader("X-Cache");
            if (header != null) {
                logDebug(tag, "  X-Cache:                  " + header.getValue());
            }

            header = response.getFirstHeader("X-Cache-Key");
            if (header != null) {
                logDebug(tag, "  X-Cache-Key:              " + header.getValue());
            }

            header = response.getFirstHeader("X-True-Cache-Key");
            if (header != null) {
                logDebug(tag, "  X-True-Cache-Key:         " + header.getValue());
            }

            header = response.getFirstHeader("X-Check-Cacheable");
            if (header != null) {
                logDebug(tag, "  X-Check-Cacheable:        " + header.getValue());
            }

            header = response.getFirstHeader("X-Akamai-Session-Info");
            if (header != null) {
                logDebug(tag, "  X-Akamai-Session-Info:    " + header.getValue());
            }

            header = response.getFirstHeader("X-Serial");
            if (header != null) {
                logDebug(tag, "  X-Serial:                 " + header.getValue());
            }
        }
    }

    /**
     * Unlike the data directory, this result is not cached, so each call repeats the lookup and
     * the checks.
     */
    public static String getNativeLibraryDirectory(Context context) {
        String nativeLibraryDirectory = null;

        ApplicationInfo applicationInfo = context.getApplicationInfo();

        // Read the native library directory through reflection, falling back to "lib" under the data directory.
        try {
            Field f = ApplicationInfo.class.getField("nativeLibraryDir");
            Object value = f.get(applicationInfo);
            nativeLibraryDirectory = (String) value;
            logDebug("DRMUtilities", "Found native library directory in the application info: " + nativeLibraryDirectory);
        }
        catch (Exception ex) {
            logDebug("DRMUtilities", "Error evaluating directory from application info, will try good old way");

            // The fallback can throw from getApplicationDataDirectory instead of returning null.
            String applicationDataDirectory = getApplicationDataDirectory(context);
            if (applicationDataDirectory != null && !TextUtils.isEmpty(applicationDataDirectory)) {
                nativeLibraryDirectory = applicationDataDirectory + "/lib";
                logDebug("DRMUtilities", "Native library directory good old way: " + nativeLibraryDirectory);
            }
        }

        if (nativeLibraryDirectory == null) {
            logError("DRMUtilities", "Could not resolve a good native library directory");
            throw new DRMAgentException("Could not resolve a good native library directory", DRMError.CONFIGURATION_REQUIRED_DATA_NOT_AVAILABLE);
        }

        // A missing directory and an unreadable one are logged and thrown with different error
        // codes so that callers can tell them apart.
        File file = new File(nativeLibraryDirectory);
        if (!file.exists()) {
            logError("DRMUtilities", "Native library directory does not exists: " + nativeLibraryDirectory);
            throw new DRMAgentException("Specified native library directory does not exist: " + nativeLibraryDirectory,
                                        DRMError.IO_FILE_NOT_FOUND);
        }
        if (!file.canRead()) {
            logError("DRMUtilities", "Native library directory can not be reaed: " + nativeLibraryDirectory);
            throw new DRMAgentException("Specified native library directory can not be read: " + nativeLibraryDirectory,
                                        DRMError.IO_FILE_ACCESS_DENIED);
        }

        logDebug("DRMUtilities", "Found and validated native library directory: " + nativeLibraryDirectory);

        // Slash terminate to make things easier later.
        String slashTerminator = nativeLibraryDirectory.endsWith("/") ? "" : "/";

        return nativeLibraryDirectory + slashTerminator;
    }

    /**
     * Walks the cause chain starting at e itself and returns the first DRMAgentException, or null
     * when there is none or e is null.
     */
    public static Throwable findDRMAgentException(Throwable e) {
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof DRMAgentException) {
                return cause;
            }
        }

        return null;
    }

    /**
     * Writes the current static settings into params, both at creation and on every later
     * getHttpClient call. Timeouts are given in seconds and converted to milliseconds, e.g. the
     * default 15 becomes 15000. Redirects are not followed, so callers receive 3xx responses
     * themselves, and the socket buffer is 1,024,000 bytes.
     */
    private static void configureHttpParams(HttpParams params) {
        // User agent
        params.setParameter(CoreProtocolPNames.USER_AGENT, getUserAgent());

        // Set max connections per route and total max connectins
        ConnPerRouteBean maxHttpConnPerRoute = new ConnPerRouteBean(maxConnectionsPerRoute);
        // With 50 connections per route and 50 in total, a single host can take the whole pool.
        ConnManagerParams.setMaxConnectionsPerRoute(params, maxHttpConnPerRoute);
        ConnManagerParams.setMaxTotalConnections(params, maxTotalConnections);

        // Disable / handle redirect manually.
        params.setParameter(ClientPNames.HANDLE_REDIRECTS, false);

        // Connection timeout
        HttpConnectionParams.setConnectionTimeout(params, connectTimeoutSeconds * 1000);

        // Socket buffer size
        HttpConnectionParams.setSocketBufferSize(params, 1000 * 1024);

        // Socket read timeout
        HttpConnectionParams.setSoTimeout(params, socketTimeoutSeconds * 1000);

        // Turn off Nagle's algorithm
        HttpConnectionParams.setTcpNoDelay(params, true);
    }

    /**
     * Uses no trust override, although once a client is cached the flag no longer matters.
     */
    public static HttpClient getDefaultHttpClient() {
        return getHttpClient(false);
    }

    /**
     * trustAll applies only when no client is cached. A later call with a different flag gets the
     * existing client, so a switch needs resetHttpClient first.
     */
    public static HttpClient getHttpClient(boolean trustAll) {
        if (httpClient == null) {
            httpClient = ThreadSafeHttpClients.getOrCreate(trustAll);
        }
        else {
            // Re-apply the current settings
            configureHttpParams(httpClient.getParams());
        }
        return httpClient;
    }

    /**
     * Puts the lowest byte at the last index, most significant first: value 0x0102 with length 2
     * gives {0x01, 0x02}. Only the low length bytes are kept, length 0 returns an empty array, and
     * a negative length fails when the array is created.
     */
    public static byte[] toLittleEndianBytes(long value, int length) {
        if (length > 8) {
            throw new IllegalArgumentException("Argument length is to long: " + length);
        }

        byte[] result = new byte[length];


        long shift = 0;
        while (--length >= 0) {
            result[length] = (byte) (value >> shift);
            shift += 8;
        }

        return result;
    }

    /**
     * Reverses in place by swapping ends toward the middle. For odd lengths the middle byte stays
     * put, e.g. {1,2,3} becomes {3,2,1}.
     */
    public static void reverseBytes(byte[] buf) {
        int tail = buf.length;
        int to = buf.length / 2;
        for (int from = 0; from < to; from++) {
            tail--;
            byte temp = buf[tail];
            buf[tail] = buf[from];
            buf[from] = temp;
        }
    }

    /**
     * The two calls together emit the least significant byte first: 0x0102 is written as 0x02 then
     * 0x01, and bits above 16 are dropped.
     */
    public static void writeShort(OutputStream stream, int value) throws IOException {
        byte[] shortVal = DRMUtilities.toLittleEndianBytes(value, 2);
        DRMUtilities.reverseBytes(shortVal);
        stream.write(shortVal);
    }

    /**
     * Same scheme with four bytes: 0x01020304 is written as 04 03 02 01.
     */
    public static void writeInt(OutputStream stream, int value) throws IOException {
        byte[] intVal = DRMUtilities.toLittleEndianBytes(value, 4);
        DRMUtilities.reverseBytes(intVal);
        stream.write(intVal);
    }

    public static long readLong(byte[] buf) {
        return readLittleEndianLong(buf);
    }

    /**
     * Keeps only the low 32 bits of the combined value, e.g. {0x00, 0x00, 0x01, 0x02} gives 258.
     */
    public static int readInt(byte[] buf) {
        return (int) readLittleEndianLong(buf);
    }

    /**
     * Treats the last byte as least significant, e.g. {0x01, 0x02} gives 0x0102 = 258, and an
     * empty array gives 0. Past 8 bytes the shift distance wraps, because Java uses only the low
     * six bits of a long shift.
     */
    private static long readLittleEndianLong(byte[] buf) {
        long value = 0;
        int bytes = buf.length;
        long shift = 0;

        while (--bytes >= 0) {
            value += (0xFFL & buf[bytes]) << shift;
            shift += 8;
        }

        return value;
    }

    /**
     * Reads two characters per byte, e.g. "0aff" gives {0x0a, (byte) 0xff}. An odd trailing
     * character is ignored because the loop needs a full pair, an empty string gives an empty
     * array, and a non-hex pair throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hexStr) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        for (int i = 0; i < hexStr.length() - 1; i++, i++) {
            String hex = "" + hexStr.charAt(i) + hexStr.charAt(i + 1);
            int b = Integer.parseInt(hex, 16);
            baos.write(b);
        }

        return baos.toByteArray();
    }

    /**
     * Returns name and value pairs in input order and keeps duplicates. Null input gives an empty
     * list, and blank lines and a GET, POST or HEAD request line are skipped.
     */
    public static List<String[]> parseHeaders(String headersString) {
        List<String[]> headers = new ArrayList<String[]>();

        if (headersString != null) {
            Pattern requestFirstLine = Pattern.compile("^(POST|GET|HEAD) .* HTTP/1.[012]$");

            String[] lines = headersString.split("\r\n");
            for (String line : lines) {
                if (line.trim().equals("")) {
                    continue;
                }

                // Skip the first line that includes the request method and the request URI.
                if (!requestFirstLine.matcher(line).matches()) {
                    // Splits at the first colon only, so "Host: a:80" gives "Host" and "a:80". A
                    // non-blank line without a colon makes substring throw
                    // StringIndexOutOfBoundsException.
                    int sepIndex = line.indexOf(":");
                    String headerName = line.substring(0, sepIndex).trim();

                    String headerValue = line.substring(sepIndex + 1).trim();

                    new StringBuilder("Found header: ").append(headerName).append(" = ").append(headerValue);
                    headers.add(new String[] {headerName, headerValue});
                }
            }
        }

        return headers;
    }

    /**
     * Removes everything inside dir but keeps dir itself. Entries that cannot be deleted are
     * scheduled for deletion on JVM exit instead of failing the call.
     */
    public static void clearDirectory(File dir) {
        if (!dir.exists()) {
            throw new DRMAgentException(
                    "Input directory " + dir.getAbsolutePath() + " does not exist, check your logic?", DRMError.INVALID_STATE);
        }
        else if (!dir.isDirectory()) {
            throw new DRMAgentException(
                    "Input directory " + dir.getAbsolutePath() + " is not a directory, can not delete", DRMError.INVALID_STATE);
        }

        // listFiles returns null on an I/O error, and then nothing is deleted.
        File[] content = dir.listFiles();
        if (content != null) {
            for (File f : content) {
                deleteRecursively(f);
            }
        }
    }

    /**
     * Children go first because File.delete fails on a non-empty directory. Returns true only if
     * this file was removed now.
     */
    private static boolean deleteRecursively(File file) {
        boolean deleteOnExit = false;
        boolean deleted = false;

        if (file.exists()) {
            if (file.isDirectory()) {
                File[] subFiles = file.listFiles();
                if (subFiles != null) {
                    for (File subFile : subFiles) {
                        deleteRecursively(subFile);
                    }
                }
            }

            if (!file.delete()) {
                deleteOnExit = true;
            }
            else {
                deleted = true;
            }
        }

        if (deleteOnExit) {
            // Delete later.
            file.deleteOnExit();
        }

        return deleted;
    }

    /**
     * Maps the detected text encoding to an Xml.Encoding and then to a charset name, so the result
     * is always one of the four names below.
     */
    public static String detectXmlEncoding(byte[] bytes) {
        String encoding = "UTF-8";

        final TextEncoding detected = TextEncoding.detect(bytes);
        Xml.Encoding xmlEncoding;

        // Byte order is not kept, since both UTF-16 variants map to UTF_16. A detected value other
        // than UTF8, UTF16 or NONE maps to US_ASCII.
        switch (detected) {
            case UTF8:
                xmlEncoding = Xml.Encoding.UTF_8;
                break;
            case UTF16_LE:
            case UTF16_BE:
                xmlEncoding = Xml.Encoding.UTF_16;
                break;
            case NONE:  // Sensible default.
                xmlEncoding = Xml.Encoding.UTF_8;
                break;
            default:
                // Default to US_ASCII
                xmlEncoding = Xml.Encoding.US_ASCII;
                break;
        }

        logDebug("DRMUtilities", "Detected encoding: " + xmlEncoding);

        // Map the detected encoding to its charset name.
        switch (xmlEncoding) {
            case UTF_8:
                encoding = "UTF-8";
                break;
            case US_ASCII:
                encoding = "US-ASCII";
                break;
            case UTF_16:
                encoding = "UTF-16";
                break;
            case ISO_8859_1:
                encoding = "ISO-8859-1";
                break;
            // Any Xml.Encoding without a case above lands here and keeps the UTF-8 starting value.
            default:
                logWarning("DRMUtilities", "Unhandled encoding, will default to UTF8");
        }
        return encoding;
    }

    /**
     * Enum.valueOf throws NullPointerException for a null property and IllegalArgumentException
     * for an unknown name, and both are rethrown as INVALID_CONFIGURATION_PARAMETER.
     */
    public static DrmBackend getMediaPlayerType() {
        String mediaPlayerTypeStr =
                NativePlayerProperties.getProperty(NativePlayerProperties.GeneralProperties.selectedMediaPlayer);

        try {
            return DrmBackend.valueOf(mediaPlayerTypeStr);
        }
        catch (Exception e) {
            logError("DRMUtilities", "Invalid media player type specified: " + mediaPlayerTypeStr);
            throw new DRMAgentException(
                    "Invalid media player type specified: " + mediaPlayerTypeStr, DRMError.INVALID_CONFIGURATION_PARAMETER);
        }
    }

    /**
     * Tries the telephony device id first and falls back to the ANDROID_ID secure setting. The
     * result is returned but not stored.
     */
    public static String getDeviceId(Context context) throws DRMAgentException {
        String id = null;
        logInfo("DRMUtilities", "Retrieving device parameters from context: " + context);

        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            throw new DRMAgentException("Cannot retrieve Telephony Manager", DRMError.CONFIGURATION_REQUIRED_DATA_NOT_AVAILABLE);
        }
        // Any exception raised inside is logged as a warning and rethrown wrapped, with
        // CONFIGURATION_REQUIRED_DATA_NOT_AVAILABLE.
        try {
            String deviceIdString = telephonyManager.getDeviceId();
            if (deviceIdString == null) {
                logWarning("DRMUtilities", "No device id returned while querying telephony manager, attempting system settings");

                deviceIdString = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                if (deviceIdString == null) {
                    logError("DRMUtilities", "No device id returned while querying system settings");
                    throw new DRMAgentException(
                            "No device id returned while querying system settings", DRMError.CONFIGURATION_REQUIRED_DATA_NOT_AVAILABLE);
                }
            }
            id = deviceIdString;
            logInfo("DRMUtilities", "Retrieved device identifier: " + id);
        }
        catch (Exception e) {
            // The device identifier is mandatory for the agent to function properly.
            logWarning("DRMUtilities", "Failed to get the device ID or subscriber ID: " + e.getMessage());
            throw new DRMAgentException(
                    "Failed to get the device ID or subscriber ID: " + e.getMessage(),
                    DRMError.CONFIGURATION_REQUIRED_DATA_NOT_AVAILABLE,
                    e);
        }

        return id;
    }

    /**
     * Stores the result in the static deviceId. A failure propagates and leaves the previous value
     * in place.
     */
    public static void initDeviceId(Context context) {
        deviceId = getDeviceId(context);
    }

    /**
     * The comparison is case-sensitive, so "HTTP" does not match, and a URI without a scheme
     * yields null and returns false.
     */
    public static boolean isHttpUri(URI uri) {
        final String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme);
    }

    /**
     * Set by startHdcpMonitor and cleared by stopHdcpMonitor, both synchronized on the class.
     */
    private static HdcpMonitorThread hdcpThread;

    /**
     * Polls the external display state and hands it to the native bridge, and it runs until
     * stopMonitoring clears its flag.
     */
    private static final class HdcpMonitorThread extends Thread {

        int flagMask = 1;  // Display.FLAG_SUPPORTS_PROTECTED_BUFFERS
        private boolean running = true;
        private Context context;

        // 5 sec
        private int sleepMillis = 1000 * 5;

        public HdcpMonitorThread(Context context) {
            this.context = context;
        }

        /**
         * Clears the loop flag. stopHdcpMonitor also interrupts the thread so a pending sleep ends
         * at once and the loop sees the flag.
         */
        public final void stopMonitoring() {
            running = false;
        }

        @Override
        public final void run() {
            logDebug("DRMUtilities", "HDCP check background thread starting");

            // Each pass reads the display state, pushes the HDMI and then the HDCP state to the
            // native bridge, and sleeps sleepMillis. Other errors are logged, and the loop goes
            // on.
            while (running) {
                try {
                    final HdcpStatus extDisplayStatus = detectExternalDisplays(context);
                    final boolean hdmiStatus = extDisplayStatus.hdmiConnected;
                    final boolean hdcpStatus = extDisplayStatus.hdcpSupported;

                    Object[] stateArgs = {hdmiStatus, hdcpStatus};

                    DRMAgentNativeBridge.setHDMIState(hdmiStatus);
                    DRMAgentNativeBridge.setHDCPState(hdcpStatus);

                    Thread.sleep(sleepMillis);
                }
                catch (InterruptedException e) {
                    // Ignore, as we're stopping..
                }
                catch (Exception e) {
                    logErrorWithCause("DRMUtilities", "Error occurred while checking status: " + e.getMessage(), e);
                }
            }
            Log.d("DRMUtilities", "HDCP check background thread stopping");
        }

        /**
         * DisplayManager is reached through reflection. Below API level 17, or when reflection
         * fails before a display is found, both flags stay false.
         */
        private HdcpStatus detectExternalDisplays(Context context) {
            HdcpStatus status = new HdcpStatus();

            if (Build.VERSION.SDK_INT >= 17) {
                Object[] displays = null;

                try {

                    // Get the display manager class.
                    final Class<?> dmClass = Class.forName("android.hardware.display.DisplayManager");

                    // Get the display manager instance.
                    final Object dmInstance = context.getSystemService(Context.DISPLAY_SERVICE);

                    if (dmInstance == null) {
                        logWarning("DRMUtilities", "Could not obtain DisplayManager instance");
                    }
                    else {
                        // This is so we'd get all the external outputs.
                        final String DISPLAY_CATEGORY_PRESENTATION_DISPLAY = "android.hardware.display.category.PRESENTATION";

                        // Get the display array
                        final Method method = dmClass.getDeclaredMethod("getDisplays", String.class);
                        // Filtering by the presentation category returns only displays the
                        // platform offers for presentations.
                        displays = (Object[]) method.invoke(dmInstance, DISPLAY_CATEGORY_PRESENTATION_DISPLAY);

                        // Determine the connection status from the first presentation display.
                        if (displays.length > 0) {
                            // Any presentation display counts as a connected HDMI output, but only
                            // displays[0] is checked for HDCP.
                            status.hdmiConnected = true;

                            // Get the first connected output
                            Object primaryOutput = displays[0];

                            // Extract the flags
                            final Class<?> dClass = Class.forName("android.view.Display");
                            final Method flagsMethod = dClass.getDeclaredMethod("getFlags");
                            // An exception from here on leaves hdmiConnected true and
                            // hdcpSupported false.
                            int flags = (Integer) flagsMethod.invoke(primaryOutput);

                            // HDCP is assumed when the display is secure or supports protected buffers.
                            if ((flags & Display.FLAG_SECURE) == Display.FLAG_SECURE || (flags & flagMask) == flagMask) {
                                status.hdcpSupported = true;
                            }
                            else {
                                status.hdcpSupported = false;
                            }
                        }
                    }
                }
                catch (Exception e) {
                    logErrorWithCause("DRMUtilities", "Error checking external output: " + e.getMessage(), e);
                }
            }

            return status;
        }

        /**
         * The false defaults are what the native bridge receives when no display is found.
         */
        private static final class HdcpStatus {
            public boolean hdmiConnected = false;
            public boolean hdcpSupported = false;
        }
    }

    /**
     * Reuses the held thread object when there is one.
     */
    public static synchronized void startHdcpMonitor(Context context) {
        if (hdcpThread == null) {
            hdcpThread = new HdcpMonitorThread(context);
        }

        hdcpThread.start();
    }

    /**
     * Dropping the reference lets the next start create a fresh thread.
     */
    public static synchronized void stopHdcpMonitor() {
        if (hdcpThread != null) {
            hdcpThread.stopMonitoring();
            hdcpThread.interrupt();

            hdcpThread = null;
        }
    }

    /**
     * Audio-only counts as present either when it is the sole level or when the AUDIO_ONLY
     * constant appears anywhere in the list by reference.
     */
    public static boolean containsAudioOnly(List<DRMContent.VideoQualityLevel> qualities) {

        boolean result = false;

        if (isSingleAudioOnly(qualities)) {
            result = true;
        }
        else {
            for (DRMContent.VideoQualityLevel level : qualities) {
                if (level == DRMContent.AUDIO_ONLY_VIDEO_QUALITY_LEVEL) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * True only for a list of exactly one element equal to the audio-only level; null and empty
     * lists give false.
     */
    public static boolean isSingleAudioOnly(List<DRMContent.VideoQualityLevel> qualities) {
        boolean result = false;

        if (qualities == null || qualities.isEmpty()) {
            result = false;
        }
        else if (qualities.size() == 1 && qualities.contains(DRMContent.AUDIO_ONLY_VIDEO_QUALITY_LEVEL)) {
            // Audio only.
            result = true;
        }

        return result;
    }

    /**
     * Stops at the first bad entry in map iteration order. A key failing the pattern or a null
     * value throws INVALID_CONFIGURATION_PARAMETER, and a null key fails in toUpperCase.
     */
    public static void validateDeviceProperties(Map<String, Object> properties) {
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            String key = entry.getKey();
            String upperCaseKey = key.toUpperCase();

            if (!devicePropertyKeyPattern.matcher(upperCaseKey).matches()) {
                throw new DRMAgentException("Invalid device properties key '" + key + "'",
                                            DRMError.INVALID_CONFIGURATION_PARAMETER);
            }
            if (entry.getValue() == null) {
                throw new DRMAgentException("Invalid null device properties value for key '" + key + "'",
                                            DRMError.INVALID_CONFIGURATION_PARAMETER);
            }
        }
    }

    /**
     * Holds the one pooled client shared by all threads. Both methods are synchronized on this
     * class, so concurrent first calls build only one client.
     */
    public static final class ThreadSafeHttpClients {

        private static DefaultHttpClient httpClient;

        public static synchronized DefaultHttpClient getOrCreate(boolean trustAll) {
            if (httpClient != null) {
                logDebug("DRMUtilities", "Already have a thread safe HTTPClient, will return it.");
            }
            else {
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                // Plain HTTP always uses port 80 through the platform socket factory.
                schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

                if (trustAll) {
                    try {
                        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                        // Loading with null creates an empty key store, which is then passed to
                        // the factory.
                        trustStore.load(null, null);

                        SSLSocketFactory sf = new TrustAllSocketFactory(trustStore);
                        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                        schemeRegistry.register(new Scheme("https", sf, 443));

                        logDebug(
                                "DRMUtilities",
                                "A new thread safe HTTPClient created; for the HTTPS connections " + "this uses the platform SSL certificate validation.");
                    }
                    catch (Exception e) {
                        // When this fails, no https scheme is registered, yet the new client is
                        // still cached and returned.
                        logErrorWithCause("DRMUtilities", "Error while preparing the HTTPS Client: " + e.getMessage(), e);
                    }
                }
                else {
                    // Without trustAll, the library's default SSL factory handles https on port
                    // 443.
                    schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                }

                HttpParams params = new BasicHttpParams();
                configureHttpParams(params);

                // The thread-safe manager pools connections within the limits set by
                // configureHttpParams, which lets threads share the client.
                ClientConnectionManager tsCxnMgr = new ThreadSafeClientConnManager(params, schemeRegistry);

                httpClient = new DefaultHttpClient(tsCxnMgr, params);

                // Reuse and keep-alive follow the response headers, so pooled connections can
                // serve later requests.
                httpClient.setReuseStrategy(new DefaultConnectionReuseStrategy());
                httpClient.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy());

                logDebug("DRMUtilities", "A new thread safe HTTPClient created.");
            }

            return httpClient;
        }

        /**
         * Only drops the reference; the previous client's connection manager is not shut down
         * here.
         */
        public static synchronized void closeClient() {
            // So that it can be created when needed.
            httpClient = null;

            logDebug("DRMUtilities", "HTTP Client closed.");
        }
    }

    /**
     * Builds TLS sockets from its own SSLContext instead of the parent's, with host names checked
     * by the verifier set on the factory.
     */
    public static final class TrustAllSocketFactory extends SSLSocketFactory {

        /**
         * Java runs field initializers as part of each constructor, so a NoSuchAlgorithmException
         * here reaches the caller through the constructor's throws clause.
         */
        final SSLContext sslContext = SSLContext.getInstance("TLS");

        public TrustAllSocketFactory(KeyStore trustStore) throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            // The parent keeps the given store, but every socket this class creates comes from
            // sslContext.
            super(trustStore);

            // Uses the platform's default trust managers for certificate validation.
            sslContext.init(null, null, new SecureRandom());
        }

        @Override
        public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over an already connected socket and then checks the host name. verify
            // throws on a mismatch, so the socket is returned only after the check passes.
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public final Socket createSocket() throws IOException {
            // Returns an unconnected TLS socket from sslContext for the connection manager to
            // connect.
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Pre-sized to expectedSize so that toByteArray can hand out the internal buffer without
     * copying it.
     */
    public final static class FixedSizeByteArrayOutputStream extends ByteArrayOutputStream {

        private int expectedSize;

        public FixedSizeByteArrayOutputStream(int expectedSize) {
            super(expectedSize);
            this.expectedSize = expectedSize;
        }

        @Override
        public final synchronized byte[] toByteArray() {
            // If the capacity was determined ok, buf.length and expectedSize would be same.
            if (buf.length == expectedSize) {
                // The caller gets the live internal buffer, so later writes change the returned
                // array. The check compares capacity, not count, so a short write still returns
                // expectedSize bytes with a zero tail.
                return buf;
            }
            else {
                // Writing past expectedSize makes ByteArrayOutputStream replace buf with a larger
                // array, which ends up here.
                throw new IllegalStateException("Buffer is not the exact size you'd expected");
            }
        }
    }

    /**
     * Aborts the request if the current thread was interrupted, then closes the stream and consumes the
     * response entity.
     *
     * @param base the request, may be null
     * @param response the response, may be null
     * @param toSoakUp the response stream, may be null
     */
    public static void releaseRequest(HttpRequestBase base, HttpResponse response, InputStream toSoakUp) {
        // Abort happens only on an interrupted thread, so a normal release keeps the connection
        // fit for reuse.
        boolean interrupted = Thread.currentThread().isInterrupted();

        if (interrupted && base != null && !base.isAborted()) {
            try {
                base.abort();
            }
            catch (Exception e) {
                logWarning("DRMUtilities", "Error while aborting request" + e.getMessage(), e);
            }
        }

        // The stream is closed before the entity is consumed.
        if (toSoakUp != null) {
            try {
                toSoakUp.close();
            }
            catch (IOException e) {
                logWarning("DRMUtilities", "Error while closing request objects: " + e.getMessage(), e);
            }
        }

        try {
            // consumeContent reads out whatever is left of the entity, which lets the pooled
            // connection return to the manager.
            if (response != null && response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
        }
        catch (IOException e) {
            logWarning("DRMUtilities", "Error while closing request objects: " + e.getMessage(), e);
        }
    }

}
