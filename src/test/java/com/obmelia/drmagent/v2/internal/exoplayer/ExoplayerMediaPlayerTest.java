/*
 * Tests an ExoplayerMediaPlayer end to end over an ExoPlayerWrapper whose renderers come from
 * in-memory audio chunk sources. newPlayer wires every listener to append a label to the shared
 * events list. Each test then acts on the player and polls with await, which drives the
 * Robolectric main looper, until the expected label appears. Renderers are handed back from a
 * separate thread, and one case prepares on its own thread, so the list is written and read across
 * threads. The last test uses reflection to check that the codec facade keeps a native context
 * value wider than 32 bits.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodec;
import android.os.Looper;

import com.obmelia.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.obmelia.android.exoplayer.MediaFormat;
import com.obmelia.android.exoplayer.TrackInfo;
import com.obmelia.android.exoplayer.TrackRenderer;
import com.obmelia.android.exoplayer.chunk.Chunk;
import com.obmelia.android.exoplayer.chunk.ChunkOperationHolder;
import com.obmelia.android.exoplayer.chunk.ChunkSampleSource;
import com.obmelia.android.exoplayer.chunk.ChunkSource;
import com.obmelia.android.exoplayer.chunk.MediaChunk;
import com.obmelia.android.exoplayer.chunk.MultiTrackChunkSource;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExoplayerMediaPlayerTest {

    /**
     * Listeners and the preparing thread append here while await reads on the test thread, and a
     * copy-on-write list allows both without locking.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();

    /** A chunk source of one audio track of the given duration; it fails with {@code error} once enabled. */
    private static final class AudioChunkSource implements ChunkSource {
        private final TrackInfo trackInfo;
        private final IOException error;
        /**
         * Set by enable and cleared by disable, so getError reports the configured failure only
         * while the track is enabled.
         */
        private boolean enabled;

        AudioChunkSource(long durationUs, IOException error) {
            this.trackInfo = new TrackInfo("audio/mp4a-latm", durationUs);
            this.error = error;
        }

        @Override public TrackInfo getTrackInfo() { return trackInfo; }
        /**
         * Audio only, so the output format is left untouched.
         */
        @Override public void getMaxVideoDimensions(MediaFormat out) {}
        @Override public void enable() { enabled = true; }
        @Override public void disable(List<? extends MediaChunk> queue) { enabled = false; }
        @Override public void continueBuffering(long playbackPositionUs) {}
        /**
         * The holder is never filled, so this source never offers a chunk to load.
         */
        @Override public void getChunkOperation(List<? extends MediaChunk> queue, long seekPositionUs,
                long playbackPositionUs, ChunkOperationHolder out) {}
        /**
         * Gives null before enable, so building the renderers succeeds and a configured failure
         * shows only once the track is enabled.
         */
        @Override public IOException getError() { return enabled ? error : null; }
        @Override public void onChunkLoadError(Chunk chunk, Exception e) {}
    }

    /** Builds an audio renderer over one source per track, the way the renderer builders do. */
    private static ExoPlayerWrapper.BuilderListener audioBuilder(final ChunkSource... tracks) {
        return new ExoPlayerWrapper.BuilderListener() {
            @Override
            public void buildRenderers(ExoPlayerWrapper player, final ExoPlayerWrapper.RenderersCallback callback) {
                // All tracks go into one multi-track source, so a track index chosen on the
                // wrapper picks among the given sources in the order passed.
                final MultiTrackChunkSource audio = new MultiTrackChunkSource(tracks);
                // The wrapper's main handler and the wrapper itself are given as event handler and
                // listener, so the source's events reach the wrapper on the main looper that await
                // drives.
                final ChunkSampleSource source = new ChunkSampleSource(audio, null, 0, true, player.getMainHandler(), player, 1);
                // The renderers are handed back from a new thread, so the wrapper has to accept
                // onRenderers off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each array has three slots, with audio in slot 1 and the others null;
                        // slot 1 is the renderer index that selectTrack(1, 1) names in the
                        // track-selection test.
                        callback.onRenderers(null, new MultiTrackChunkSource[] { null, audio, null },
                                new TrackRenderer[] { null, new MediaCodecAudioTrackRenderer(source), null });
                    }
                }).start();
            }
        };
    }

    private ExoplayerMediaPlayer newPlayer(ExoPlayerWrapper wrapper) throws Exception {
        Constructor<DRMContentImpl> constructor =
                DRMContentImpl.class.getDeclaredConstructor(DRMContentFormat.class, DRMScheme.class, byte[].class);
        // The content constructor is made accessible before use, so the test works whatever its
        // declared visibility.
        constructor.setAccessible(true);
        ExoplayerMediaPlayer player = new ExoplayerMediaPlayer(
                constructor.newInstance(DRMContentFormat.CFF, DRMScheme.CLEARTEXT, new byte[0]), wrapper);
        player.setOnPreparedListener(mp -> events.add("prepared"));
        player.setOnSeekCompleteListener(mp -> events.add("seek complete"));
        player.setOnCompletionListener(mp -> events.add("completed"));
        player.setOnErrorListener((mp, what, extra) -> events.add("error"));
        // Info events keep their what code, so a test can check the exact order, for example
        // buffering start (701) before buffering end (702).
        player.setOnInfoListener((mp, what, extra) -> events.add("info " + what));
        // A data source is set, with null arguments, before the player is returned, so tests can
        // go straight to preparing.
        player.setDataSource(null, null, null);
        return player;
    }

    /** Runs the main looper, moving the clock on, until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 30 seconds of wall time (30_000_000_000 ns). Each round moves the main
        // looper on by 20 ms of virtual time, then sleeps 2 ms of real time so other threads can
        // run.
        for (long end = System.nanoTime() + 30_000_000_000L; !condition.getAsBoolean() && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
        // Checked once more after the loop, so a timeout fails the test instead of falling
        // through.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void preparesPlaysPausesSeeksAndCompletes() throws Exception {
        // One audio track of 2,000,000 µs (two seconds) with no error.
        ExoplayerMediaPlayer player = newPlayer(new ExoPlayerWrapper(
                audioBuilder(new AudioChunkSource(2000000, null)), 1000, 5000));

        player.prepareAsync();
        await(() -> events.contains("prepared"));
        // Buffering start (701) and buffering end (702) must both arrive, in that order, before
        // prepared.
        assertEquals("[info 701, info 702, prepared]", events.toString());
        // Duration is reported in milliseconds: 2,000,000 µs gives 2000.
        assertEquals(2000, player.getDuration());

        player.start();
        assertTrue(player.isPlaying());
        await(() -> player.getCurrentPosition() >= 500);
        player.pause();
        assertFalse(player.isPlaying());

        // Cleared so the seek-complete check cannot match an older event.
        events.clear();
        player.seekTo(1500);
        await(() -> events.contains("seek complete"));
        // A seek made while paused lands exactly on the requested position and does not resume
        // playback.
        assertEquals(1500, player.getCurrentPosition());
        assertFalse(player.isPlaying());

        player.start();
        // From 1500 ms the remaining 500 ms play out, the completion listener fires, and playback
        // stops.
        await(() -> events.contains("completed"));
        assertFalse(player.isPlaying());
        player.release();

        // A blocking prepare returns when the prepared listener starts playback at once
        ExoplayerMediaPlayer started = newPlayer(new ExoPlayerWrapper(
                audioBuilder(new AudioChunkSource(2000000, null)), 1000, 5000));
        started.setOnPreparedListener(mp -> mp.start());
        // prepare blocks, and the main looper advances only when await idles it on the test
        // thread, so prepare has to run on another thread.
        Thread preparing = new Thread(() -> {
            try {
                started.prepare();
            } catch (IOException e) {
                events.add("prepare failed");
            }
        });
        preparing.start();
        // The thread ends when prepare returns, so this waits out the blocking prepare.
        await(() -> !preparing.isAlive());
        // The start called from inside the prepared listener took effect.
        assertTrue(started.isPlaying());
        started.release();
    }

    @Test
    public void appliesATrackSelectionMadeBeforePrepare() throws Exception {
        // Two tracks of one and three seconds; selectTrack(1, 1) picks the second track of
        // renderer slot 1 before any player exists.
        ExoPlayerWrapper wrapper = new ExoPlayerWrapper(audioBuilder(
                new AudioChunkSource(1000000, null), new AudioChunkSource(3000000, null)), 1000, 5000);
        wrapper.selectTrack(1, 1);
        ExoplayerMediaPlayer player = newPlayer(wrapper);

        player.prepareAsync();
        await(() -> events.contains("prepared"));
        // A duration of 3000 ms shows the selection made before prepare was applied.
        assertEquals(3000, player.getDuration());
        player.release();
    }

    @Test
    public void reportsBuildAndPlaybackErrors() throws Exception {
        ExoplayerMediaPlayer failedBuild = newPlayer(new ExoPlayerWrapper(new ExoPlayerWrapper.BuilderListener() {
            @Override
            public void buildRenderers(ExoPlayerWrapper player, ExoPlayerWrapper.RenderersCallback callback) {
                // The builder fails at once on the calling thread, without building any renderer.
                callback.onRenderersError(new IOException("manifest not found"));
            }
        }, 1000, 5000));
        failedBuild.prepareAsync();
        await(() -> events.contains("error"));
        // A failed build reports an error and never reports prepared.
        assertFalse(events.contains("prepared"));
        failedBuild.release();

        events.clear();
        ExoplayerMediaPlayer failedLoad = newPlayer(new ExoPlayerWrapper(
                audioBuilder(new AudioChunkSource(2000000, new IOException("segment not found"))), 1000, 5000));
        failedLoad.prepareAsync();
        await(() -> events.contains("error"));
        assertFalse(events.contains("prepared"));
        failedLoad.release();
    }

    @Test
    public void keepsTheWholeNativeCodecPointer() throws Exception {
        MediaCodec codec = MediaCodec.createDecoderByType("audio/mp4a-latm");
        Field context = MediaCodec.class.getDeclaredField("mNativeContext");
        context.setAccessible(true);
        // The value is wider than 32 bits: cut to an int it would read 0x12345678, so the check
        // below catches any narrowing.
        context.setLong(codec, 0x7f0012345678L);
        NativeMediaCodecFacade facade = new NativeMediaCodecFacade(null);
        facade.mediaCodecCreated(codec);
        Field pointer = NativeMediaCodecFacade.class.getDeclaredField("nativeCodecPtr");
        pointer.setAccessible(true);
        // Read through Number, so the comparison holds whatever numeric type the field is declared
        // with.
        assertEquals(0x7f0012345678L, ((Number) pointer.get(facade)).longValue());
        codec.release();
    }
}
