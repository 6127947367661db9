/*
 * Adapts an ExoPlayerWrapper to the MediaPlayer interface that AbstractMediaPlayer exposes,
 * turning calls into wrapper actions and wrapper callbacks into MediaPlayer listener events.
 * Control methods such as start, pause, seekTo and prepare first record a target in the shared
 * PlayerStateMachine and then drive the wrapper. The state listener installed by the constructor
 * later receives the wrapper's numeric playback states and reads that same state machine to choose
 * which application listener to notify and which state comes next. Control methods write that
 * state and wrapper callbacks read and change it, so each state write must come before the wrapper
 * call whose callback depends on it. Track selection maps the flat MediaPlayer track index onto
 * per-renderer indices and keeps the DRMContentImpl's chosen audio and subtitle tracks in step.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.obmelia.android.exoplayer.MediaCodecTrackRenderer;
import com.obmelia.android.exoplayer.audio.AudioTrack;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.DrmBackend;
import com.obmelia.drmagent.v2.internal.mediaplayer.AbstractMediaPlayer;
import com.obmelia.drmagent.v2.internal.nativeplayer.MediaPlayerHelper;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

/**
 * Each instance owns the wrapper given at construction. The content passed to the superclass is
 * what onError, notifyPrepared and the track methods consult through _drmContentImpl.
 */
public final class ExoplayerMediaPlayer extends AbstractMediaPlayer {
    private static final String LOG_TAG = "ExoplayerMediaPlayer";

    /**
     * Holds where playback is. The wrapper's callbacks branch on it, and isPlaying and prepare
     * read it. Control methods set it before calling the wrapper so the callback that call
     * triggers sees the new value.
     */
    private PlayerStateMachine stateHolder = new PlayerStateMachine();

    // Listeners
    private OnBufferingUpdateListener bufferingUpdateListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private OnPreparedListener preparedListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnTimedTextListener timedTextListener;
    private OnVideoSizeChangedListener videoSizeChangedListener;

    /**
     * Last size reported by onVideoSizeChanged; both stay 0 until the first report.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Set once in the constructor; every control call and track change goes through it.
     */
    private ExoPlayerWrapper player;

    /**
     * Registers the error, state and progress listeners on the wrapper and only then marks the
     * player IDLE, so a caller sees IDLE once construction returns.
     */
    public ExoplayerMediaPlayer (final DRMContentImpl drmContentImpl, final ExoPlayerWrapper exoPlayerWrapper) {
        super(drmContentImpl, DrmBackend.EXOPLAYER);
        this.player = exoPlayerWrapper;
        // Errors reported through this listener are only logged. None of these callbacks changes
        // state or notifies the application, so they neither end prepare() nor reach
        // errorListener; only the state listener's onError does that.
        this.player.setErrorListener(new ExoPlayerWrapper.ExoErrorListener() {
            @Override
            public final void onRendererError (final Exception ex) {
                DRMUtilities.logErrorWithCause(LOG_TAG, "[INTERNAL ERROR] Error occurred: " + ex.getMessage(), ex);
            }

            @Override
            public final void onAudioTrackInitializationError (final AudioTrack.InitializationException ex) {
                DRMUtilities.logErrorWithCause(LOG_TAG, "[INTERNAL ERROR] Error occurred: " + ex.getMessage(), ex);
            }

            @Override
            public final void onDecoderInitializationError (final MediaCodecTrackRenderer.DecoderInitializationException ex) {
                DRMUtilities.logErrorWithCause(LOG_TAG, "Error occurred: " + ex.getMessage(), ex);
            }

            @Override
            public final void onCryptoError (final MediaCodec.CryptoException ex) {
                DRMUtilities.logErrorWithCause(LOG_TAG, "[INTERNAL ERROR] Error occurred: " + ex.getMessage(), ex);
            }

            @Override
            public final void onLoadError (final IOException ex) {
                DRMUtilities.logErrorWithCause(LOG_TAG, "[INTERNAL ERROR] Error occurred: " + ex.getMessage(), ex);
            }

            @Override
            public final void onSourceError (final IOException ex) {
                DRMUtilities.logErrorWithCause(LOG_TAG, "[INTERNAL ERROR] Error occurred: " + ex.getMessage(), ex);
            }

            @Override
            public final void onInternalError (final Exception ex) {
                DRMUtilities.logErrorWithCause(LOG_TAG, "[INTERNAL ERROR] Error occurred: " + ex.getMessage(), ex);
            }
        });

        // The numeric states are those the debug messages name: 1 idle, 2 preparing, 3 buffering,
        // 4 ready, 5 completed. Any other value is only logged.
        this.player.setStateListener(new ExoPlayerWrapper.ExoStateListener() {
            @Override
            public final void onStateChanged (final boolean playWhenReady, final int state) {
                final PlayerStateMachine.PlayerState state2;
                switch (state) {
                case 1:
                    DRMUtilities.logDebug(LOG_TAG, "Media playback entered idle state: %b/%d", playWhenReady, state);
                    state2 = stateHolder.getCurrentState();
                    switch (state2) {
                    // An idle report while RELEASING is taken as the end of release() and moves to
                    // END.
                    case RELEASING:
                        stateHolder.changeState(PlayerStateMachine.PlayerState.END);
                        break;

                    // ERROR is kept so a later idle report cannot replace the failure that
                    // prepare() waits for.
                    case ERROR:
                        break;

                    default:
                        stateHolder.changeState(PlayerStateMachine.PlayerState.IDLE);
                        break;
                    }
                    break;

                // The preparing report only logs; PREPARING was already set by prepare() or
                // prepareAsync().
                case 2:
                    DRMUtilities.logDebug(LOG_TAG, "Media playback entered preparing state: %b/%d", playWhenReady, state);
                    break;

                case 3:
                    DRMUtilities.logDebug(LOG_TAG, "Media playback entered buffering state: %b/%d", playWhenReady, state);
                    switch (stateHolder.getCurrentState()) {
                    // Returning here also skips the buffering-percentage update below.
                    case RELEASING:
                        // no buffering notifications while releasing
                        return;

                    // Repeated buffering reports send no second 701 info but still reach the
                    // percentage update below.
                    case BUFFERING:
                        // nothing to do
                        break;

                    // Entering buffering from any other state, SEEKING and PREPARING included,
                    // replaces that state. The ready branch re-reads the state after
                    // notifyBufferingEnded to find out whether a seek or preparation is pending
                    // again.
                    default:
                        stateHolder.changeState(PlayerStateMachine.PlayerState.BUFFERING);
                        if ( infoListener != null ) {
                            infoListener.onInfo(ExoplayerMediaPlayer.this, 701, player.getBufferedPercentage());
                        }
                        break;
                    }
                    // Sent on every buffering report outside release, carrying the wrapper's
                    // current buffered percentage.
                    if ( bufferingUpdateListener != null ) {
                        bufferingUpdateListener.onBufferingUpdate(ExoplayerMediaPlayer.this, player.getBufferedPercentage());
                    }
                    break;

                // Ready produces notifications only when something was pending; in any state other
                // than BUFFERING, SEEKING or PREPARING it just logs.
                case 4:
                    DRMUtilities.logDebug(LOG_TAG, "Media playback entered ready state: %b/%d", playWhenReady, state);
                    state2 = stateHolder.getCurrentState();
                    switch ( state2 ) {
                    case BUFFERING:
                        // Ends the buffering episode first, then falls through so that whatever
                        // state that leaves can still be completed below.
                        notifyBufferingEnded();

                        // fall through to handle further

                    case SEEKING:
                    case PREPARING:
                        // Read again instead of reusing state2 because notifyBufferingEnded has
                        // just changed the state. If the new state is SEEKING or PREPARING, the
                        // matching notification fires in this same callback; otherwise nothing
                        // more happens.
                        final PlayerStateMachine.PlayerState state3 = stateHolder.getCurrentState();
                        switch (state3) {

                        case SEEKING:
                            notifySeekComplete();
                            break;

                        case PREPARING:
                            notifyPrepared();
                            break;

                        default:
                            break;
                        }
                        break;

                    default:
                        break;
                    }
                    break;

                case 5:
                    DRMUtilities.logDebug(LOG_TAG, "Media playback entered completed state: %b/%d", playWhenReady, state);

                    // Completion is reported only when playback was meant to run. With
                    // playWhenReady false the player moves to END without calling
                    // completionListener.
                    if ( player.getPlayWhenReady() ) {
                        // Unwinds any pending buffering or seek, each notify changing the state,
                        // so listeners get the end of those episodes before onCompletion. The loop
                        // exits at the first state that is neither.
                        for ( boolean repeat = true; repeat ; ) {
                            switch (stateHolder.getCurrentState()) {
                            case BUFFERING:
                                notifyBufferingEnded();
                                break;

                            case SEEKING:
                                notifySeekComplete();
                                break;

                            default:
                                repeat = false;
                                break;
                            }
                        }
                        // COMPLETE is set before onCompletion, so a listener that calls seekTo or
                        // start moves the state on from COMPLETE.
                        stateHolder.changeState(PlayerStateMachine.PlayerState.COMPLETE);
                        if ( completionListener != null ) {
                            completionListener.onCompletion(ExoplayerMediaPlayer.this);
                        }
                    } else {
                        stateHolder.changeState(PlayerStateMachine.PlayerState.END);
                    }
                    break;

                default:
                    DRMUtilities.logDebug(LOG_TAG, "Media playback enterered unknown state: %b/%d", playWhenReady, state);
                    break;
                }
            }

            @Override
            public final void onError (final Exception ex) {
                DRMUtilities.logErrorWithCause(LOG_TAG, "Error: " + ex.getMessage(), ex);
                // Looks through ex for a DRMAgentException. When one is found, its DRMError and
                // the content's original URL are also passed to the native layer.
                final DRMAgentException drmAgentException = (DRMAgentException)DRMUtilities.findDRMAgentException(ex);
                if ( drmAgentException != null ) {
                    try {
                        // If the original URI cannot be turned into a URL, the native callback is
                        // skipped but the error is still reported below.
                        DRMAgentNativeBridge.nativeErrorCallback(drmAgentException.getDRMError(), _drmContentImpl.getOriginalContentURI().toURL());
                    } catch (MalformedURLException e) {
                        // ignore
                    }
                }
                // ERROR is set before the listener runs, and a blocked prepare() throws
                // IOException on its next poll.
                stateHolder.changeState(PlayerStateMachine.PlayerState.ERROR);
                if ( errorListener != null ) {
                    // The listener always gets what and extra as 0, whatever the cause; the detail
                    // is only in the log and the native callback.
                    errorListener.onError(ExoplayerMediaPlayer.this, 0, 0);
                }
            }

            @Override
            public final void onVideoSizeChanged (final int width, final int height) {
                DRMUtilities.logDebug(LOG_TAG, "Video size change: " + width + "/" + height);
                // Stored before the listener fires, so getVideoWidth and getVideoHeight called
                // from the listener already return the new size.
                videoWidth = width;
                videoHeight = height;
                if ( videoSizeChangedListener != null ) {
                    videoSizeChangedListener.onVideoSizeChanged(ExoplayerMediaPlayer.this, width, height);
                }
            }
        });

        // Progress callbacks change no state; they are forwarded as info events only when an
        // infoListener is set.
        this.player.setProgressListener(new ExoPlayerWrapper.ExoProgressListener() {
            @Override
            public final void onProgress (final int progression) {
                // Sent as info 700, with the wrapper's progression value as extra.
                if ( infoListener != null ) {
                    infoListener.onInfo(ExoplayerMediaPlayer.this, 700, progression);
                }
            }

            @Override
            public final void onRenderingStarted () {
                // Sent as info 3 with extra 0 when rendering starts.
                if ( infoListener != null ) {
                    infoListener.onInfo(ExoplayerMediaPlayer.this, 3, 0);
                }
            }
        });
        stateHolder.changeState(PlayerStateMachine.PlayerState.IDLE);
    }

    /**
     * Notify of last buffering update to be fired.
     */
    private void notifyBufferingEnded() {
        // The state moves on before the listeners run, so calls made from them see the
        // post-buffering state.
        stateHolder.changeState(PlayerStateMachine.PlayerState.LAST_PUSHED_STATE);
        // A final percentage update, followed by info 702; both carry the wrapper's current
        // buffered percentage.
        if ( bufferingUpdateListener != null ) {
            bufferingUpdateListener.onBufferingUpdate(ExoplayerMediaPlayer.this, player.getBufferedPercentage());
        }
        if ( infoListener != null ) {
            infoListener.onInfo(ExoplayerMediaPlayer.this, 702, player.getBufferedPercentage());
        }
    }

    /**
     * Notify of prepared safely.
     */
    private void notifyPrepared() {
        // PREPARED is set before onPrepared so the prepare() poll loop can stop, and a listener
        // calling start() moves on to PLAYING.
        stateHolder.changeState(PlayerStateMachine.PlayerState.PREPARED);

        if ( preparedListener != null ) {
            preparedListener.onPrepared(ExoplayerMediaPlayer.this);
        }

        // Live content also gets info 801, after onPrepared.
        if ( infoListener != null &&
             _drmContentImpl.isLive() ) {
            infoListener.onInfo(ExoplayerMediaPlayer.this, 801, 0);
        }
    }

    /**
     * Notify when seek is done.
     */
    private void notifySeekComplete() {
        // Only a diagnostic; the wrapper's playback state does not change what follows.
        DRMUtilities.logDebug(LOG_TAG, "Playback state after seek is: " + player.getPlaybackState());
        // The state moves before onSeekComplete, so a listener that seeks again sets SEEKING
        // afresh and is not overwritten afterwards.
        stateHolder.changeState(PlayerStateMachine.PlayerState.LAST_PUSHED_STATE);
        if ( seekCompleteListener != null ) {
            seekCompleteListener.onSeekComplete(ExoplayerMediaPlayer.this);
        }
    }

    /**
     * @see MediaPlayer#addTimedTextSource(Context, Uri, String)
     */
    @Override
    public final void addTimedTextSource(final Context context, final Uri uri, final String mimeType) throws IOException, IllegalArgumentException, IllegalStateException {
        // Throws UnsupportedOperationException, which is unchecked and outside the declared
        // exceptions; the other unsupported methods below behave the same way.
        throw new UnsupportedOperationException("Not Supported");
    }

    /**
     * @see MediaPlayer#addTimedTextSource(FileDescriptor, String)
     */
    @Override
    public final void addTimedTextSource(final FileDescriptor fileDescriptor, final String mimeType) throws IllegalArgumentException, IllegalStateException {
        throw new UnsupportedOperationException("Not Supported");
    }

    /**
     * @see MediaPlayer#addTimedTextSource(FileDescriptor, long, long, String)
     */
    @Override
    public final void addTimedTextSource(final FileDescriptor fileDescriptor, final long l2, final long l3, final String mimeType) throws IllegalArgumentException, IllegalStateException {
        throw new UnsupportedOperationException("Not Supported");
    }

    /**
     * @see MediaPlayer#addTimedTextSource(String, String)
     */
    @Override
    public final void addTimedTextSource(final String path, final String mimeType) throws IOException, IllegalArgumentException, IllegalStateException {
        throw new UnsupportedOperationException("Not Supported");
    }

    /**
     * @see MediaPlayer#attachAuxEffect(int)
     */
    @Override
    public final void attachAuxEffect(final int effectId) {
        throw new UnsupportedOperationException("Not Supported");
    }

    /**
     * @see MediaPlayer#deselectTrack(int)
     */
    @Override
    public final void deselectTrack(final int index) throws IllegalStateException {
        // Track infos are prepared before indexing, so index refers to the same list that
        // getTrackInfo returns.
        prepareTrackInfos();
        final TrackInfo trackInfo = _trackInfos.get(index);
        final boolean audioOnly = MediaPlayerHelper.isAudioOnly(_drmContentImpl);
        final int subtitleIndex;
        switch (trackInfo.getTrackType()) {
        case 3:
            // Maps the flat index to a subtitle index. The list has one leading entry unless the
            // content is audio-only, then the audio tracks, then subtitles. With video and 2 audio
            // tracks, index 4 gives 4 - (1 + 2) = 1.
            subtitleIndex = index - ((audioOnly ? 0 : 1) + _drmContentImpl.getAudioTracks().size());
            player.deselectTrack(2, subtitleIndex);
            _drmContentImpl.setSubtitleTrack(DRMContent.NO_SUBTITLE_TRACK);
            break;

        case 2:
            // The audio index skips the single leading entry: index 2 with video gives wrapper
            // audio track 1, and audio-only content uses the index unchanged.
            final int i = index - (audioOnly ? 0 : 1);
            player.deselectTrack(1, i);

            // Fall back to the first audio track
            player.selectTrack(1, 0);
            // Reselecting track 0 keeps one audio track active and keeps DRMContentImpl in step.
            // With an empty audio track list, get(0) throws IndexOutOfBoundsException.
            _drmContentImpl.setAudioTrack(_drmContentImpl.getAudioTracks().get(0));
            break;

        // Type 1 entries are accepted but change nothing, here and in selectTrack.
        case 1:
            break;

        default:
            // Any other type is rejected with a NOT_SUPPORTED DRMAgentException before anything is
            // changed.
            throw new DRMAgentException("Unhandled track type: " + trackInfo.getTrackType(), DRMError.NOT_SUPPORTED);
        }
    }

    /**
     * @see MediaPlayer#getAudioSessionId()
     */
    @Override
    public final int getAudioSessionId() {
        throw new UnsupportedOperationException("Not Supported");
    }

    /**
     * @see MediaPlayer#getCurrentPosition()
     */
    @Override
    public final int getCurrentPosition () {
        // Narrows the wrapper's long position to int; a value above Integer.MAX_VALUE would wrap.
        return (this.player == null) ? 0 : (int)this.player.getCurrentPosition();
    }

    /**
     * @see MediaPlayer#getDuration()
     */
    @Override
    public final int getDuration () {
        // Also narrowed to int; seekTo uses this value as its upper bound.
        return (int)this.player.getDuration();
    }

    /**
     * @see MediaPlayer#getTrackInfo()
     */
    @Override
    public final TrackInfo[] getTrackInfo() throws IllegalStateException {
        prepareTrackInfos();
        return _trackInfos.toArray(new TrackInfo[_trackInfos.size()]);
    }

    /**
     * @see MediaPlayer#getVideoHeight()
     */
    @Override
    public final int getVideoHeight () {
        return this.videoHeight;
    }

    /**
     * @see MediaPlayer#getVideoWidth()
     */
    @Override
    public final int getVideoWidth () {
        return this.videoWidth;
    }

    /**
     * @see MediaPlayer#isLooping()
     */
    @Override
    public final boolean isLooping() {
        throw new UnsupportedOperationException("Not Supported");
    }

    /**
     * @see MediaPlayer#isPlaying()
     */
    @Override
    public final boolean isPlaying () {
        boolean isPlaying = false;
        // Playing means the wrapper wants to play and the state is PLAYING, BUFFERING or SEEKING,
        // so a stall or seek during playback still reports true. PAUSED, COMPLETE or PREPARED
        // report false.
        if ( this.player != null && this.player.getPlayWhenReady()) {
            boolean shouldBePlaying = false;
            switch (stateHolder.getCurrentState()) {
            case BUFFERING:
            case SEEKING:
            case PLAYING:
                shouldBePlaying = true;
                break;

            default:
                break;
            }
            if ( shouldBePlaying ) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    /**
     * @see MediaPlayer#pause()
     */
    @Override
    public final void pause () throws IllegalStateException {
        // The state is set first and the wrapper second, so any callback from setPlayWhenReady
        // already sees PAUSED.
        this.stateHolder.changeState(PlayerStateMachine.PlayerState.PAUSED);
        this.player.setPlayWhenReady(false);
    }

    /**
     * @see MediaPlayer#prepare()
     */
    @Override
    public final void prepare () throws IOException, IllegalStateException {
        // PREPARING must be set before the wrapper starts, because the ready callback calls
        // notifyPrepared only from PREPARING, either directly or after buffering.
        this.stateHolder.changeState(PlayerStateMachine.PlayerState.PREPARING);
        // The wrapper's prepare is called from the caller's thread; readiness arrives only through
        // the state listener.
        this.player.prepare();
        // Maybe use condition instead. A prepared listener may have started playback already.
        while ( stateHolder.getCurrentState() != PlayerStateMachine.PlayerState.PREPARED
                && stateHolder.getCurrentState() != PlayerStateMachine.PlayerState.PLAYING ) {
            // Blocks the caller, polling every 50 ms, until the state reaches PREPARED, or PLAYING
            // if onPrepared already called start(). An ERROR set by onError ends the wait with
            // IOException. There is no timeout.
            if ( stateHolder.getCurrentState() == PlayerStateMachine.PlayerState.ERROR ) {
                throw new IOException("Preparation failed");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt becomes an IOException; Thread.sleep clears the thread's interrupt
                // flag when it throws.
                throw new IOException("Interrupted while waiting for preparation");
            }
        }
    }

    /**
     * @see MediaPlayer#prepareAsync()
     */
    @Override
    public final void prepareAsync () throws IllegalStateException {
        // Unlike prepare(), returns at once. Each call starts a new thread that runs the wrapper's
        // prepare, and the result arrives only through onPrepared or onError.
        this.stateHolder.changeState(PlayerStateMachine.PlayerState.PREPARING);
        new Thread(new Runnable() {

            @Override
            public final void run () {
                ExoplayerMediaPlayer.this.player.prepare();
            }
        }).start();
    }

    /**
     * @see MediaPlayer#release()
     */
    @Override
    public final void release () {
        // RELEASING is set first, so the idle report that follows becomes END and buffering
        // reports during teardown are ignored.
        this.stateHolder.changeState(PlayerStateMachine.PlayerState.RELEASING);
        this.player.setPlayWhenReady(false);
        // Failures from stop or release are logged and swallowed, so release() does not throw from
        // them; the move to END still depends on the idle callback.
        try {
            this.player.stop();
            this.player.release();
        } catch (Exception ex) {
            DRMUtilities.logErrorWithCause(LOG_TAG, "Error while releasing player: " + ex.getMessage(), ex);
        }
    }

    /**
     * @see MediaPlayer#reset()
     */
    @Override
    public final void reset () {
        // Ignored
    }

    /**
     * @see MediaPlayer#seekTo(int)
     */
    @Override
    public final void seekTo (final int msec) throws IllegalStateException {
        this.stateHolder.changeState(PlayerStateMachine.PlayerState.SEEKING);
        // Clamped to the range 0 to duration: -500 seeks to 0, and 90000 with a 60000 duration
        // seeks to 60000. SEEKING is set first so the ready report calls notifySeekComplete.
        this.player.seekTo(Math.min(Math.max(0, msec), this.getDuration()));
    }

    /**
     * @see MediaPlayer#selectTrack(int)
     */
    @Override
    public final void selectTrack(final int index) throws IllegalStateException {
        prepareTrackInfos();
        // Uses the same index layout as deselectTrack: a leading entry unless the content is
        // audio-only, then the audio tracks, then the subtitles.
        final TrackInfo trackInfo = _trackInfos.get(index);
        final boolean audioOnly = MediaPlayerHelper.isAudioOnly(_drmContentImpl);
        int trackTypeIndex;
        switch (trackInfo.getTrackType()) {
        case 3:
            // DRMContentImpl is updated from the flat index through MediaPlayerHelper before the
            // wrapper is told.
            _drmContentImpl.setSubtitleTrack(MediaPlayerHelper.getSubtitleTrack(index, _drmContentImpl));
            trackTypeIndex = index - ((audioOnly ? 0 : 1) + _drmContentImpl.getAudioTracks().size());
            player.selectTrack(2, trackTypeIndex);
            break;

        case 2:
            _drmContentImpl.setAudioTrack(MediaPlayerHelper.getAudioTrack(index, _drmContentImpl));
            // For example, index 1 with video selects wrapper audio track 0.
            trackTypeIndex = index - (audioOnly ? 0 : 1);
            player.selectTrack(1, trackTypeIndex);
            break;

        case 1:
            break;

        default:
            throw new DRMAgentException("Unhandled track type: " + trackInfo.getTrackType(), DRMError.NOT_SUPPORTED);
        }
    }

    /**
     * @see MediaPlayer#setAudioSessionId(int)
     */
    @Override
    public final void setAudioSessionId(final int sessionId) throws IllegalArgumentException, IllegalStateException {
        throw new UnsupportedOperationException("Not Supported");
    }

    /**
     * @see MediaPlayer#setAudioStreamType(int)
     */
    @Override
    public final void setAudioStreamType (final int streamType) {
        // Ignored
    }

    /**
     * @see MediaPlayer#setAuxEffectSendLevel(float)
     */
    @Override
    public final void setAuxEffectSendLevel(final float level) {
        throw new UnsupportedOperationException("Not Supported");
    }

    /**
     * @see MediaPlayer#setDataSource(Context, Uri)
     */
    @Override
    public final void setDataSource(final Context context, final Uri uri) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        throw new UnsupportedOperationException("Not Supported");
    }

    /**
     * @see MediaPlayer#setDataSource(Context, Uri, Map)
     */
    @Override
    public final void setDataSource(final Context context, final Uri uri, final Map<String, String> headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        // The arguments are not used, since the content came with the constructor; this only moves
        // the state to INITIALIZED.
        this.stateHolder.changeState(PlayerStateMachine.PlayerState.INITIALIZED);
    }

    /**
     * @see MediaPlayer#setDataSource(FileDescriptor)
     */
    @Override
    public final void setDataSource(final FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException {
        throw new UnsupportedOperationException("Not Supported");
    }

    /**
     * @see MediaPlayer#setDataSource(FileDescriptor, long, long)
     */
    @Override
    public final void setDataSource(final FileDescriptor fd, final long offset, final long length) throws IOException, IllegalArgumentException, IllegalStateException {
        throw new UnsupportedOperationException("Not Supported");
    }

    /**
     * @see MediaPlayer#setDataSource(String)
     */
    @Override
    public final void setDataSource(final String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        throw new UnsupportedOperationException("Not Supported");
    }

    /**
     * @see MediaPlayer#setDisplay(SurfaceHolder)
     */
    @Override
    public final void setDisplay (final SurfaceHolder surfaceHolder) {
        // A null holder detaches video output through clearSurface instead of passing null to the
        // wrapper.
        if ( surfaceHolder != null ) {
            this.player.setSurface(surfaceHolder.getSurface());
        } else {
            this.player.clearSurface();
        }
    }

    /**
     * @see MediaPlayer#setLooping(boolean)
     */
    @Override
    public final void setLooping (final boolean looping) {
        throw new UnsupportedOperationException("Not Supported");
    }

    /**
     * @see MediaPlayer#setNextMediaPlayer(MediaPlayer)
     */
    @Override
    public final void setNextMediaPlayer (final MediaPlayer nextPlayer) {
        throw new UnsupportedOperationException("Not Supported");
    }

    /**
     * @see MediaPlayer#setOnBufferingUpdateListener(OnBufferingUpdateListener)
     */
    @Override
    public final void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
        this.bufferingUpdateListener = listener;
    }

    /**
     * @see MediaPlayer#setOnCompletionListener(OnCompletionListener)
     */
    @Override
    public final void setOnCompletionListener (final OnCompletionListener listener) {
        this.completionListener = listener;
    }

    /**
     * @see MediaPlayer#setOnErrorListener(OnErrorListener)
     */
    @Override
    public final void setOnErrorListener (final OnErrorListener listener) {
        this.errorListener = listener;
    }

    /**
     * @see MediaPlayer#setOnInfoListener(OnInfoListener)
     */
    @Override
    public final void setOnInfoListener (final OnInfoListener listener) {
        this.infoListener = listener;
    }

    @Override
    public final android.media.MediaPlayer retrieveMediaPlayer() {
        // Returns null, since playback runs through the wrapper and not an
        // android.media.MediaPlayer.
        return null;
    }

    /**
     * @see MediaPlayer#setOnPreparedListener(OnPreparedListener)
     */
    @Override
    public final void setOnPreparedListener (final OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    /**
     * @see MediaPlayer#setOnSeekCompleteListener(OnSeekCompleteListener)
     */
    @Override
    public final void setOnSeekCompleteListener (final OnSeekCompleteListener listener) {
        this.seekCompleteListener = listener;
    }

    /**
     * @see MediaPlayer#setOnTimedTextListener(OnTimedTextListener)
     */
    @Override
    public final void setOnTimedTextListener(final OnTimedTextListener listener) {
        this.timedTextListener = listener;
        // Each call installs a fresh wrapper listener. Timed text is only written to the debug
        // log, and only while a listener is set.
        player.setTimedTextListener(new ExoPlayerWrapper.ExoTimedTextListener() {
            @Override
            public final void onTimedText(final String textTrack) {
                if ( timedTextListener != null ) {
                    DRMUtilities.logDebug(LOG_TAG, "Timed text available: " + textTrack);
                }
            }
        });
    }

    /**
     * @see MediaPlayer#setOnVideoSizeChangedListener(OnVideoSizeChangedListener)
     */
    @Override
    public final void setOnVideoSizeChangedListener (final OnVideoSizeChangedListener listener) {
        this.videoSizeChangedListener = listener;
    }

    /**
     * @see MediaPlayer#setScreenOnWhilePlaying(boolean)
     */
    @Override
    public final void setScreenOnWhilePlaying (final boolean apply) {
        // Ignored
    }

    /**
     * @see MediaPlayer#setSurface(Surface)
     */
    @Override
    public final void setSurface (final Surface surface) {
        if ( surface != null ) {
            this.player.setSurface(surface);
        } else {
            this.player.clearSurface();
        }
    }

    /**
     * @see MediaPlayer#setVideoScalingMode(int)
     */
    @Override
    public final void setVideoScalingMode (final int mode) {
        throw new UnsupportedOperationException("Not Supported");
    }

    /**
     * @see MediaPlayer#setVolume(float, float)
     */
    @Override
    public final void setVolume (final float leftVolume, final float rightVolume) {
        // Only equal channel volumes are supported, passed to the wrapper as one value: 0.5f and
        // 0.5f works, 0.5f and 0.3f throws IllegalArgumentException.
        if ( leftVolume == rightVolume ) {
            this.player.setVolume(leftVolume);
        } else {
            throw new IllegalArgumentException("Different volumes left/rigth is not supported");
        }
    }

    /**
     * @see MediaPlayer#setWakeMode(Context, int)
     */
    @Override
    public final void setWakeMode(final Context context, final int mode) {
        throw new UnsupportedOperationException("Not Supported");
    }

    /**
     * @see MediaPlayer#start()
     */
    @Override
    public final void start () throws IllegalStateException {
        // PLAYING is set before setPlayWhenReady(true), so isPlaying is true at once and the
        // prepare() loop can end when start() is called from onPrepared.
        this.stateHolder.changeState(PlayerStateMachine.PlayerState.PLAYING);
        this.player.setPlayWhenReady(true);
    }

    /**
     * @see MediaPlayer#stop()
     */
    @Override
    public final void stop () throws IllegalStateException {
        // Only clears playWhenReady and does not call the wrapper's stop, so it differs from pause
        // only in setting STOPPED.
        this.stateHolder.changeState(PlayerStateMachine.PlayerState.STOPPED);
        this.player.setPlayWhenReady(false);
    }

}
