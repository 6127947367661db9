/*
 * Runs one ExoPlayer through a build-then-prepare cycle. prepare() posts to the main handler,
 * which asks the BuilderListener for renderers; an InternalRendererBuilderCallback posts the
 * result back to that same handler, where onRenderers configures the player and prepares it.
 * rendererBuildingState (idle, building, built) gates every push of surface, volume and track
 * selection to the player, so values set before the build are kept in fields and replayed once the
 * renderers exist. A later prepare, stop or release marks the pending callback canceled so that a
 * late build result is dropped. Player, renderer and source events go to whichever listeners are
 * set, and state changes are reported only when playWhenReady or the combined playback state
 * differs from the last report.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.obmelia.android.exoplayer.ExoPlaybackException;
import com.obmelia.android.exoplayer.ExoPlayer;
import com.obmelia.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.obmelia.android.exoplayer.MediaCodecTrackRenderer;
import com.obmelia.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.obmelia.android.exoplayer.TrackRenderer;
import com.obmelia.android.exoplayer.audio.AudioTrack;
import com.obmelia.android.exoplayer.chunk.ChunkSampleSource;
import com.obmelia.android.exoplayer.chunk.MultiTrackChunkSource;
import com.obmelia.drmagent.v2.internal.exoplayer.smoothstreaming.SubtitleTrackRenderer;

import java.io.IOException;

/**
 * Wraps an ExoPlayer for the SDK: a {@link BuilderListener} builds the renderers (slot 0 video,
 * 1 audio, 2 text), track selections made before that are kept and applied once they exist, and
 * the player's events go to the wrapper's listeners on the main handler's looper.
 */
public final class ExoPlayerWrapper implements ExoPlayer.Listener, ChunkSampleSource.EventListener,
        MediaCodecVideoTrackRenderer.EventListener, MediaCodecAudioTrackRenderer.EventListener,
        SubtitleTrackRenderer.TextOutput
{
    /** Builds the renderers for a content. */
    public interface BuilderListener
    {
        /** Hands the renderers to the callback, from any thread. */
        void buildRenderers(ExoPlayerWrapper player, RenderersCallback callback);
    }

    /**
     * The builder reports through this interface. The wrapper's implementation reposts both
     * outcomes onto the main handler, so a builder may call it from any thread.
     */
    public interface RenderersCallback
    {
        /**
         * @param trackNames per renderer slot, the names of its tracks; may be null.
         * @param multiTrackSources per renderer slot, the source whose track can be selected; may be
         *        null.
         * @param renderers the video, audio and text renderer; an entry is null when absent.
         */
        void onRenderers(String[][] trackNames, MultiTrackChunkSource[] multiTrackSources, TrackRenderer[] renderers);

        /**
         * Reaches the listeners as onRendererError plus onError, and the wrapper goes back to
         * idle.
         */
        void onRenderersError(Exception e);
    }

    /**
     * Each error arrives by kind: onRendererError from a failed build, onInternalError from the
     * player, onLoadError from upstream loading, and the decoder, crypto and audio-track errors
     * from the renderers.
     */
    public interface ExoErrorListener
    {
        void onRendererError(Exception e);

        void onAudioTrackInitializationError(AudioTrack.InitializationException e);

        void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onLoadError(IOException e);

        void onSourceError(IOException e);

        void onInternalError(Exception e);
    }

    /**
     * onError is called for both build failures and player errors, after the matching
     * ExoErrorListener method.
     */
    public interface ExoStateListener
    {
        /** @param state one of ExoPlayer's states 1 (idle) to 5 (ended). */
        void onStateChanged(boolean playWhenReady, int state);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height);
    }

    /**
     * onRenderingStarted fires on every onDrawnToSurface from the video renderer.
     */
    public interface ExoProgressListener
    {
        void onProgress(int progress);

        void onRenderingStarted();
    }

    public interface ExoTimedTextListener
    {
        void onTimedText(String text);
    }

    /**
     * Slot indices double as the player's renderer indices. They also index selectedTracks and
     * multiTrackSources.
     */
    private static final int RENDERER_COUNT = 3;
    private static final int TYPE_VIDEO = 0;
    private static final int TYPE_AUDIO = 1;
    private static final int TYPE_TEXT = 2;
    /**
     * Track index that means the renderer is disabled. The text slot starts at this value, while
     * video and audio start at track 0 from the int array default.
     */
    private static final int DISABLED_TRACK = -1;

    /**
     * IDLE holds before prepare and after stop, release or an error. BUILDING holds while the
     * builder runs. BUILT holds once the renderers are in and player.prepare has been called.
     */
    private static final int RENDERER_BUILDING_STATE_IDLE = 1;
    private static final int RENDERER_BUILDING_STATE_BUILDING = 2;
    private static final int RENDERER_BUILDING_STATE_BUILT = 3;

    private final BuilderListener builder;
    private final ExoPlayer player;
    private final Handler mainHandler;
    /**
     * The wanted track per slot. It survives rebuilds and is applied by pushTrackSelection only
     * while BUILT.
     */
    private final int[] selectedTracks = new int[RENDERER_COUNT];

    private int rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
    /**
     * The last values handed to stateListener. maybeReportPlayerState compares against them to
     * suppress duplicate notifications.
     */
    private boolean lastReportedPlayWhenReady;
    private int lastReportedPlaybackState = ExoPlayer.STATE_IDLE;
    /**
     * The callback of the newest build in flight, or null. Setting its canceled flag is how a
     * stale result is discarded.
     */
    private InternalRendererBuilderCallback builderCallback;

    private TrackRenderer videoRenderer;
    private TrackRenderer audioRenderer;
    private MultiTrackChunkSource[] multiTrackSources;
    private Surface surface;
    /**
     * Kept so that a setVolume before the build still takes effect when onRenderers calls
     * setVolume again.
     */
    private float volume = 1f;

    private ExoErrorListener errorListener;
    private ExoStateListener stateListener;
    private ExoProgressListener progressListener;
    private ExoTimedTextListener timedTextListener;

    public ExoPlayerWrapper(BuilderListener builder, int minBufferMs, int minRebufferMs)
    {
        this.builder = builder;
        // The player calls back on the same looper.
        this.mainHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        // Three renderer slots, plus the buffering thresholds in ms, which are passed straight to
        // the player.
        this.player = ExoPlayer.Factory.newInstance(RENDERER_COUNT, minBufferMs, minRebufferMs);
        this.player.addListener(this);
        // Text starts disabled. Video and audio default to track 0.
        this.selectedTracks[TYPE_TEXT] = DISABLED_TRACK;
    }

    public Handler getMainHandler()
    {
        return mainHandler;
    }

    public void setErrorListener(ExoErrorListener listener)
    {
        this.errorListener = listener;
    }

    public void setStateListener(ExoStateListener listener)
    {
        this.stateListener = listener;
    }

    public void setProgressListener(ExoProgressListener listener)
    {
        this.progressListener = listener;
    }

    public void setTimedTextListener(ExoTimedTextListener listener)
    {
        this.timedTextListener = listener;
    }

    public void setSurface(Surface surface)
    {
        this.surface = surface;
        // Non-blocking push. The video renderer is re-enabled only if this surface is valid.
        pushSurfaceAndVideoTrack(false);
    }

    public void clearSurface()
    {
        this.surface = null;
        // Uses the blocking send, so the video renderer has taken the null surface before this
        // returns.
        pushSurfaceAndVideoTrack(true);
    }

    public void setVolume(float volume)
    {
        this.volume = volume;
        // Before the build the value is only stored.
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILT && audioRenderer != null)
        {
            player.sendMessage(audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, volume);
        }
    }

    /**
     * Selects a track of a renderer, or disables the renderer for {@code index} -1. A selection made
     * before the renderers are built is applied once they are.
     */
    public void selectTrack(int type, int index)
    {
        // An unchanged selection pushes nothing, which avoids a needless disable and re-enable of
        // the renderer.
        if (selectedTracks[type] == index)
        {
            return;
        }
        selectedTracks[type] = index;
        // Audio and text may always enable. Video may enable only with a valid surface. Example:
        // selectTrack(0, 1) with no surface stores 1, and once built the video renderer stays
        // disabled until setSurface gives a valid surface.
        pushTrackSelection(type, type != TYPE_VIDEO || (surface != null && surface.isValid()));
    }

    /** Disables the renderer when {@code index} is its selected track. */
    public void deselectTrack(int type, int index)
    {
        // Only the currently selected index disables the renderer. Any other index is ignored.
        if (selectedTracks[type] == index)
        {
            selectTrack(type, DISABLED_TRACK);
        }
    }

    /** Starts building the renderers and returns; the player prepares once they are built. */
    public void prepare()
    {
        // Posted so that building starts on the main handler's thread, the same thread that later
        // receives the result.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILT)
                {
                    // Renderers from an earlier build are in the player, so it is stopped before
                    // new ones are prepared.
                    player.stop();
                }
                if (builderCallback != null)
                {
                    // A build still running for an earlier prepare must not deliver its renderers.
                    builderCallback.canceled = true;
                }
                rendererBuildingState = RENDERER_BUILDING_STATE_BUILDING;
                // Reports preparing, because getPlaybackState maps BUILDING to preparing.
                maybeReportPlayerState();
                builderCallback = new InternalRendererBuilderCallback();
                // The builder may answer at once or later from another thread. Either way the
                // result is reposted to mainHandler and checked against canceled there.
                builder.buildRenderers(ExoPlayerWrapper.this, builderCallback);
            }
        });
    }

    private void onRenderers(MultiTrackChunkSource[] multiTrackSources, TrackRenderer[] renderers)
    {
        // This build is finished, so there is nothing left to cancel.
        builderCallback = null;
        // With no multi-track sources every slot is null, so pushTrackSelection only enables or
        // disables renderers.
        this.multiTrackSources = multiTrackSources != null ? multiTrackSources : new MultiTrackChunkSource[RENDERER_COUNT];
        this.videoRenderer = renderers[TYPE_VIDEO];
        this.audioRenderer = renderers[TYPE_AUDIO];
        // Set before the pushes below, because each of them returns early unless the state is
        // BUILT.
        rendererBuildingState = RENDERER_BUILDING_STATE_BUILT;
        maybeReportPlayerState();
        pushSurfaceAndVideoTrack(false);
        // Replays the stored selections. Audio and text may enable; video was already handled by
        // pushSurfaceAndVideoTrack.
        pushTrackSelection(TYPE_AUDIO, true);
        pushTrackSelection(TYPE_TEXT, true);
        setVolume(volume);
        // Called last, after the enable flags, surface and volume have been set on the renderers.
        player.prepare(renderers);
    }

    private void onRenderersError(Exception e)
    {
        builderCallback = null;
        if (errorListener != null)
        {
            errorListener.onRendererError(e);
        }
        if (stateListener != null)
        {
            stateListener.onError(e);
        }
        // The listeners hear of the error first. Then the state drops to idle and is reported.
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        maybeReportPlayerState();
    }

    public void stop()
    {
        // Cancels a build in progress so that its result cannot prepare the player after the stop.
        if (builderCallback != null)
        {
            builderCallback.canceled = true;
            builderCallback = null;
        }
        player.stop();
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        maybeReportPlayerState();
    }

    public void release()
    {
        if (builderCallback != null)
        {
            builderCallback.canceled = true;
            builderCallback = null;
        }
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        surface = null;
        player.release();
        // Reported last. In the IDLE state getPlaybackState returns idle without asking the
        // released player.
        maybeReportPlayerState();
    }

    public void seekTo(long positionMs)
    {
        player.seekTo(positionMs);
    }

    public void setPlayWhenReady(boolean playWhenReady)
    {
        player.setPlayWhenReady(playWhenReady);
    }

    public boolean getPlayWhenReady()
    {
        return player.getPlayWhenReady();
    }

    /** One of ExoPlayer's states 1 (idle) to 5 (ended); preparing while the renderers are built. */
    public int getPlaybackState()
    {
        // Example: right after prepare, the state is BUILDING and this returns preparing whatever
        // the player says. Once BUILT, a player that is still idle also maps to preparing.
        // Otherwise the player's own state, such as buffering or ready, is returned.
        if (rendererBuildingState == RENDERER_BUILDING_STATE_IDLE)
        {
            return ExoPlayer.STATE_IDLE;
        }
        int playerState = player.getPlaybackState();
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILDING || playerState == ExoPlayer.STATE_IDLE)
        {
            return ExoPlayer.STATE_PREPARING;
        }
        return playerState;
    }

    public long getCurrentPosition()
    {
        return player.getCurrentPosition();
    }

    public long getDuration()
    {
        return player.getDuration();
    }

    public int getBufferedPercentage()
    {
        return player.getBufferedPercentage();
    }

    // ExoPlayer.Listener

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state)
    {
        // The player's arguments are ignored. The report uses current values and the combined
        // state from getPlaybackState.
        maybeReportPlayerState();
    }

    @Override
    public void onPlayerError(ExoPlaybackException e)
    {
        // No state change is reported here. The next maybeReportPlayerState call will see idle.
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        if (errorListener != null)
        {
            errorListener.onInternalError(e);
        }
        if (stateListener != null)
        {
            stateListener.onError(e);
        }
    }

    @Override
    public void onPlayWhenReadyCommitted()
    {
    }

    // Renderer and source events

    @Override
    public void onUpstreamError(int sourceId, IOException e)
    {
        if (errorListener != null)
        {
            errorListener.onLoadError(e);
        }
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e)
    {
        if (errorListener != null)
        {
            errorListener.onDecoderInitializationError(e);
        }
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e)
    {
        if (errorListener != null)
        {
            errorListener.onCryptoError(e);
        }
    }

    @Override
    public void onAudioTrackInitializationError(AudioTrack.InitializationException e)
    {
        if (errorListener != null)
        {
            errorListener.onAudioTrackInitializationError(e);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio)
    {
        if (stateListener != null)
        {
            stateListener.onVideoSizeChanged(width, height);
        }
    }

    @Override
    public void onDrawnToSurface(Surface surface)
    {
        if (progressListener != null)
        {
            progressListener.onRenderingStarted();
        }
    }

    @Override
    public void onText(String text)
    {
        if (timedTextListener != null)
        {
            timedTextListener.onTimedText(text);
        }
    }

    private void maybeReportPlayerState()
    {
        // Either value changing triggers one callback. The last values are updated even with no
        // stateListener set, so a listener set later hears only the changes that follow.
        boolean playWhenReady = player.getPlayWhenReady();
        int playbackState = getPlaybackState();
        if (lastReportedPlayWhenReady != playWhenReady || lastReportedPlaybackState != playbackState)
        {
            lastReportedPlayWhenReady = playWhenReady;
            lastReportedPlaybackState = playbackState;
            if (stateListener != null)
            {
                stateListener.onStateChanged(playWhenReady, playbackState);
            }
        }
    }

    /** The video renderer runs only while there is a valid surface to show it on. */
    private void pushSurfaceAndVideoTrack(boolean blockForSurfacePush)
    {
        // Nothing is pushed before the build, or when the content has no video renderer.
        // onRenderers calls this again once the state is BUILT.
        if (rendererBuildingState != RENDERER_BUILDING_STATE_BUILT || videoRenderer == null)
        {
            return;
        }
        if (blockForSurfacePush)
        {
            player.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
        }
        else
        {
            player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
        }
        // Video is enabled only with a valid surface. A null or invalid surface disables it even
        // when a track is selected.
        pushTrackSelection(TYPE_VIDEO, surface != null && surface.isValid());
    }

    private void pushTrackSelection(int type, boolean allowRendererEnable)
    {
        // Before the build, selections stay only in selectedTracks.
        if (rendererBuildingState != RENDERER_BUILDING_STATE_BUILT)
        {
            return;
        }
        int trackIndex = selectedTracks[type];
        if (trackIndex == DISABLED_TRACK)
        {
            player.setRendererEnabled(type, false);
        }
        else if (multiTrackSources[type] == null)
        {
            player.setRendererEnabled(type, allowRendererEnable);
        }
        else
        {
            // A multi-track source switches only while its renderer is disabled.
            boolean playWhenReady = player.getPlayWhenReady();
            // playWhenReady is saved first and restored last, so the caller's play intent survives
            // the temporary pause around the switch.
            player.setPlayWhenReady(false);
            player.setRendererEnabled(type, false);
            player.sendMessage(multiTrackSources[type], MultiTrackChunkSource.MSG_SELECT_TRACK, trackIndex);
            player.setRendererEnabled(type, allowRendererEnable);
            player.setPlayWhenReady(playWhenReady);
        }
    }

    /** Hands the builder's result to the wrapper on the main handler, unless a newer prepare replaced it. */
    private final class InternalRendererBuilderCallback implements RenderersCallback
    {
        /**
         * Volatile because it is set on the main thread while the builder may call in from another
         * thread.
         */
        private volatile boolean canceled;

        @Override
        public void onRenderers(String[][] trackNames, final MultiTrackChunkSource[] multiTrackSources,
                final TrackRenderer[] renderers)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked when the runnable runs, not when it is posted, so a prepare, stop or
                    // release in between wins.
                    if (!canceled)
                    {
                        ExoPlayerWrapper.this.onRenderers(multiTrackSources, renderers);
                    }
                }
            });
        }

        @Override
        public void onRenderersError(final Exception e)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!canceled)
                    {
                        ExoPlayerWrapper.this.onRenderersError(e);
                    }
                }
            });
        }
    }
}
