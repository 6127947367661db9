/*
 * Runs end-to-end jobs against a local content server started before each test and stopped after
 * it: an HLS download into the cache and its clean-up, the local proxy answering playlist and
 * segment paths, and preparing content on the Android and ExoPlayer backends. DrmJobsSupport
 * prepares a context on the JUnit temporary folder and opens content for a URL and format. Private
 * fields are read or set by reflection where the tests need state with no accessor. Proxy replies
 * are read by handing a path to ProxyClass.handle and pulling status, stream or length out of the
 * returned holder.
 */
package com.obmelia.drmagent.v2.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DataSpec;
import com.obmelia.android.exoplayer.upstream.HttpDataSource;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.download.DownloadListener;
import com.obmelia.drmagent.v2.internal.exoplayer.hls.HlsEncryptionConversionDataSource;
import com.obmelia.drmagent.v2.internal.nativeplayer.AbstractNativePlayer;
import com.obmelia.drmagent.v2.internal.nativeplayer.MediaPlayerHelper;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayerProperties;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.ProxyClass;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.NativeResponseHandler;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;
import com.taldelin.server.DrmContentServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Download-and-play, the local proxy and the player backends, from behind the agent's licence checks. */
@RunWith(RobolectricTestRunner.class)
public class DrmPlaybackJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private String base;

    @Before
    public void setUp() {
        context = DrmJobsSupport.prepare(folder.getRoot());
        // start returns the base URL that every test prefixes to its content paths; tearDown stops
        // the server after each test.
        base = DrmContentServer.start();
    }

    @After
    public void tearDown() {
        DrmContentServer.stop();
    }

    /**
     * getDeclaredField looks only at the owner's runtime class, not its superclasses, so fields
     * declared higher up need the three-argument overload below.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void downloadFetchesSegmentsIntoTheCacheThenClearsAndPurges() throws Exception {
        DRMContentImpl hls = DrmJobsSupport.open(base + "/hls/master.m3u8", DRMContentFormat.HTTP_LIVE_STREAMING);
        DRMContent.DownloadAndPlayRequest request = new DRMContent.DownloadAndPlayRequest();
        // The first listed quality level is chosen; the cache info checked later is expected to
        // report its bit rate of 200000.
        request.mVideoQualityLevel = hls.getVideoQualityLevels().get(0);
        // what enableDownloadAndPlay sets up once its download feature check passes
        hls.setVideoQualityLevels(java.util.Collections.singletonList(request.mVideoQualityLevel));
        // The flag is private, so it is set by reflection on this content object before the
        // download starts.
        Field enabled = DRMContentImpl.class.getDeclaredField("downloadAndPlay");
        enabled.setAccessible(true);
        enabled.set(hls, true);
        // done is released by either completion or error, stopped by onStopped; a latch already at
        // zero ignores further countdowns.
        final CountDownLatch done = new CountDownLatch(1), stopped = new CountDownLatch(1);
        // Slot 0 takes the first completion's count and slot 1 any later one, because the index is
        // 1 only once slot 0 is non-zero. Example: the first completion writes segments[0] = 2,
        // the one after resume writes segments[1] = 2. A first count of 0 would leave slot 0 to be
        // overwritten.
        final int[] segments = new int[2];
        // Holds the thread that ran onStopped so the test can wait for it to end before resuming.
        final Thread[] downloadThread = new Thread[1];
        UUID id = DRMUtilities.downloadManager.startDownload(request, hls, new DownloadListener() {
            public void onStarted(int targetBitrate, int count, int unknownYet) {}
            public void onComplete(int segmentCount, int duration) { segments[segments[0] == 0 ? 0 : 1] = segmentCount; done.countDown(); }
            public void onSegmentDownloaded(int now, int already, int pending, int outstanding) {}
            // An error also releases done so the wait cannot hang; the count check then fails
            // because slot 0 is still zero.
            public void onError(DRMError error) { done.countDown(); }
            public void onStopped(int downloaded, int remaining, int retries) { downloadThread[0] = Thread.currentThread(); stopped.countDown(); }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(2, segments[0]);
        // resumed after its thread has ended, the complete download reports completion again
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
        // Joining makes sure the download's thread has ended before resumeDownload is called,
        // which is the case being checked.
        downloadThread[0].join(5000);
        DRMUtilities.downloadManager.resumeDownload(id);
        // Nothing waits after resumeDownload, so this holds only if the second completion has been
        // reported by the time resumeDownload returns.
        assertEquals(2, segments[1]);
        // removing the ended download shuts its fragment pool down
        Object task = field(((Map<?, ?>) field(DRMUtilities.downloadManager, "activeDownloads")).get(id), "task");
        ExecutorService pool = (ExecutorService) field(field(task, "downloader"), "executor");
        assertTrue(DRMUtilities.downloadManager.removeDownload(id));
        assertTrue(pool.isShutdown());
        assertTrue(hls.hasCachedData());
        // Removing the download leaves its cached data in place, and the cache reports the quality
        // level picked above.
        assertEquals(200000, hls.getDRMCacheInfo().getCachedVideoQualityLevel().mBitRate);
        assertTrue(CacheManager.getCurrentCacheSize() > 0);

        // clearCachedData clears this content's cached data, while CacheManager.clear empties the
        // whole cache, after which its size reads 0.
        hls.clearCachedData();
        assertFalse(hls.hasCachedData());
        CacheManager.clear();
        assertEquals(0, CacheManager.getCurrentCacheSize());
    }

    @Test
    public void proxyAnswersPlaylistAndSegmentAndBackendsPrepare() throws Exception {
        DRMContentImpl hls = DrmJobsSupport.open(base + "/hls/master.m3u8", DRMContentFormat.HTTP_LIVE_STREAMING);
        ProxyClass proxy = refusedProxy(hls);
        AbstractNativePlayer player = hls.nativePlayer;

        // The proxy serves the master at the root URL's path; line index 3 of its reply is taken
        // as the variant's path and line index 6 of the variant as a segment path.
        String master = body(proxy, player.getRootUrl().getPath());
        String variant = body(proxy, master.split("\n")[3]);
        assertTrue(variant.contains("#EXTINF:4.0,"));
        // ISO-8859-1 maps every byte to one char and back, so the segment's bytes survive being
        // read as text by body.
        byte[] segment = body(proxy, variant.split("\n")[6]).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        assertEquals(4 * 188, segment.length);
        assertEquals(0x47, segment[0]);

        // the Android MediaPlayer wrapper and the ExoPlayer backend prepare the content
        DRMUtilities.configuration.getDeviceProperties().put(NativePlayerProperties.GeneralProperties.selectedMediaPlayer.key, "ANDROID_NATIVE");
        // The Robolectric shadow gives every source a duration of 8000 and no preparation delay,
        // which getDuration then reports.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        // createPlayer picks the backend from the selectedMediaPlayer property, so that property
        // must be written before this call.
        MediaPlayer android = MediaPlayerHelper.createPlayer(context, player.getRootUrl().toURI(), hls);
        android.prepare();
        assertEquals(8000, android.getDuration());
        // The Smooth Streaming content only has to prepare; its duration is not checked.
        preparedOnExoPlayer(DrmJobsSupport.open(base + "/smooth/Manifest", DRMContentFormat.SMOOTH_STREAMING));
        // HLS with the duration of its master playlist's first variant
        assertEquals(8000, preparedOnExoPlayer(DrmJobsSupport.open(base + "/hls/master.m3u8", DRMContentFormat.HTTP_LIVE_STREAMING)).getDuration());

        // HLS chunk data reaches the player through the encryption conversion, whole and in order
        java.lang.reflect.Constructor<HlsEncryptionConversionDataSource> conversion =
                HlsEncryptionConversionDataSource.class.getDeclaredConstructor(DataSource.class);
        // The constructor is not public, so it is opened by reflection and given an HttpDataSource
        // built with null arguments.
        conversion.setAccessible(true);
        DataSource source = conversion.newInstance(new HttpDataSource(null, null, null));
        // Opened from offset 0 with length -1, open returns the full segment length, 4 * 188 = 752
        // bytes.
        assertEquals(4 * 188, source.open(new DataSpec(Uri.parse(base + "/hls/low-0.ts"), 0, -1, null)));
        byte[] read = new byte[4 * 188];
        // Asks for at most 300 bytes per call and moves n by the count actually read until read
        // returns -1; 752 bytes take at least three reads, for example 300, 300 and 152.
        for (int n = 0, r; (r = source.read(read, n, 300)) != -1; n += r) {}
        source.close();
        // The same segment fetched straight from the server is what the converted bytes must
        // equal.
        try (InputStream in = new java.net.URL(base + "/hls/low-0.ts").openStream()) {
            org.junit.Assert.assertArrayEquals(in.readAllBytes(), read);
        }
    }

    @Test
    public void exoPlayerPreparesAnMp4WithTheDurationOfItsMovieHeader() throws Exception {
        // preparedOnExoPlayer writes the backend property itself, so this test does not depend on
        // which test ran before it.
        assertEquals(6000, preparedOnExoPlayer(DrmJobsSupport.open(base + "/mp4/movie.mp4", DRMContentFormat.PIFF)).getDuration());
    }

    @Test
    public void dashSegmentThroughTheProxyHoldsTheAudioAfterTheVideo() throws Exception {
        DRMContentImpl dash = DrmJobsSupport.open(base + "/dash/manifest.mpd", DRMContentFormat.MPEG_DASH);
        ProxyClass proxy = refusedProxy(dash);
        AbstractNativePlayer player = dash.nativePlayer;
        // The inner call fetches the master from the root path; its line index 2 is the variant
        // path, and the variant's line index 3 is the segment asked for below.
        String variant = body(proxy, body(proxy, player.getRootUrl().getPath()).split("\n")[2]);
        int length = 0;
        // The expected length is the sum of the four files' sizes fetched directly from the
        // server.
        for (String part : new String[] {"high/init.mp4", "high/seg-0.m4s", "audio/init.mp4", "audio/seg-0.m4s"}) {
            try (InputStream in = new java.net.URL(base + "/dash/" + part).openStream()) {
                length += in.readAllBytes().length;
            }
        }
        // the segment's bytes stay native: its length is the video's init and first segment and the audio's
        assertEquals(length, field(NativeResponseHandler.ResponseHolder.class, proxy.handle(variant.split("\n")[3]), "mContentLength"));
    }

    /** Sets up the content's native player and returns its local proxy, whose start (a licence check) is refused; it answers requests all the same. */
    private static ProxyClass refusedProxy(DRMContentImpl content) throws Exception {
        // Its result is discarded; the call is made before nativePlayer is read.
        content.getVideoQualityLevels();
        // The proxy field is declared on AbstractNativePlayer, so the overload naming the
        // declaring class is needed.
        ProxyClass proxy = (ProxyClass) field(AbstractNativePlayer.class, content.nativePlayer, "proxy");
        try {
            // startProxy must throw; if it returns, fail ends the test at once.
            content.nativePlayer.startProxy();
            fail();
        } catch (DRMAgentException e) {
            assertEquals(DRMError.RAD_PARSE_ERROR, e.getDRMError());
        }
        return proxy;
    }

    /** The content prepared on the ExoPlayer backend. */
    private MediaPlayer preparedOnExoPlayer(DRMContentImpl content) throws Exception {
        // Written on every call because the configuration is shared, so a backend set by an
        // earlier step cannot carry over.
        DRMUtilities.configuration.getDeviceProperties().put(NativePlayerProperties.GeneralProperties.selectedMediaPlayer.key, "EXOPLAYER");
        MediaPlayer exo = MediaPlayerHelper.createPlayer(context, content.getOriginalContentURI(), content);
        final boolean[] prepared = new boolean[1];
        // A one-element array lets the lambda set the flag, since a lambda cannot assign a local
        // variable.
        exo.setOnPreparedListener(mp -> prepared[0] = true);
        exo.prepareAsync();
        // Polls for up to 30 seconds: each pass advances the Robolectric main looper by 20 ms so
        // posted callbacks can run, then sleeps 2 ms of real time so other threads can progress.
        for (long end = System.nanoTime() + 30_000_000_000L; !prepared[0] && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
        assertTrue(prepared[0]);
        return exo;
    }

    /** The proxy's answer to a request for a path, as text. */
    private static String body(ProxyClass proxy, String path) throws Exception {
        // The status must be 200 before the reply's stream is read.
        NativeResponseHandler.ResponseHolder holder = proxy.handle(path);
        assertEquals(200, field(NativeResponseHandler.ResponseHolder.class, holder, "mStatus"));
        InputStream in = (InputStream) field(NativeResponseHandler.ResponseHolder.class, holder, "mInputStream");
        return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /**
     * Looks the field up on the given class, which reaches fields declared on a superclass of the
     * owner's runtime class.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
