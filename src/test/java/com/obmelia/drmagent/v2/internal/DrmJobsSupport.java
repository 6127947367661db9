/*
 * Test helpers that prepare a Robolectric application for the DRM agent and build DRMContentImpl
 * objects without going through the agent. prepare sets the device id and native library
 * directory, loads the agent's JNI library, installs a new configuration and sets the cache
 * directory, all held in static state that persists for later calls. open builds cleartext content
 * for a URL and attaches what its format needs. fromHeader builds PlayReady PIFF content from a
 * generated header. Both give the content a new random session id.
 */
package com.obmelia.drmagent.v2.internal;

import android.content.Context;
import android.provider.Settings;

import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.MP4NativeBridge;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothStreamingManifest2;
import com.obmelia.drmagent.v2.internal.playlist.HlsPlaylist2;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

/** Sets up what the agent's constructor sets up before its activation check, and opens content the way getDRMContent does after it. */
final class DrmJobsSupport {

    static Context prepare(File cacheDir) {
        Context context = RuntimeEnvironment.getApplication();
        // the device's id and where the app's native libraries are installed
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // Set before the load on the next line, which receives this context and so sees the
        // changed application info.
        context.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        DRMAgentNativeBridge.loadAgentLibrary(context, "libdrmagent_downloadable_jni.so", false);
        DRMUtilities.configuration = new DRMAgentConfigurationImpl();
        // The trailing slash lets file names be appended to the directory directly.
        CacheManager.cacheDirectory = cacheDir.getAbsolutePath() + "/";
        return context;
    }

    /** Opens cleartext content of a format, as DRMAgentImpl.getDRMContent does past its checks. */
    static DRMContentImpl open(String url, DRMContentFormat format) throws Exception {
        URI uri = new URI(url);
        DRMContentImpl content = new DRMContentImpl(uri, DRMScheme.CLEARTEXT, format, new ArrayList<DRMHeaderInfo>());
        switch (format) {
            case HTTP_LIVE_STREAMING:
                HlsPlaylist2 playlist = new HlsPlaylist2(uri.toURL(), false);
                // Parsed at once, so the content gets a ready playlist as its cache controller.
                playlist.parse(null);
                content.setCacheController(playlist);
                break;
            case SMOOTH_STREAMING:
                content.setSmoothManifest(SmoothStreamingManifest2.fetch(uri.toURL()));
                break;
            case PIFF:
                // PIFF content is built again with an empty, unmodifiable header list, and its MP4
                // manifest comes from the native bridge with the bridge's default flags.
                content = new DRMContentImpl(uri, DRMScheme.CLEARTEXT, format, Collections.<DRMHeaderInfo>emptyList());
                content.setMP4Manifest(MP4NativeBridge.createManifest(uri, format, false, MP4NativeBridge.sDefaultFlags));
                break;
            // Other formats get no manifest, only the settings below.
            default:
        }
        content.setQosReporter(DRMUtilities.qosManager);
        content.setSessionID(UUID.randomUUID());
        content.setPlayerType(DrmBackend.ANDROID_NATIVE);
        return content;
    }

    /** Protected content from a PlayReady header (UTF-16LE) naming its licence server. */
    static DRMContentImpl fromHeader(String licenceUrl) {
        String header = "<WRMHEADER version=\"4.0.0.0\"><DATA><KID>AAECAwQFBgcICQoLDA0ODw==</KID>"
                + "<LA_URL>" + licenceUrl + "</LA_URL></DATA></WRMHEADER>";
        DRMContentImpl content = new DRMContentImpl(DRMContentFormat.PIFF, DRMScheme.PLAYREADY, header.getBytes(StandardCharsets.UTF_16LE));
        content.setSessionID(UUID.randomUUID());
        return content;
    }
}
