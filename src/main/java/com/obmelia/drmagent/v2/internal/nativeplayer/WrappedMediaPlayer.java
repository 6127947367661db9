/*
 * Adapts a platform android.media.MediaPlayer, or an LVMediaPlayer as a subclass of it, to the
 * agent's MediaPlayer API built on AbstractMediaPlayer. Playback, display, audio and timed-text
 * calls go straight to the one delegate held for the object's lifetime. Track selection is handled
 * here instead: indexes are positions in the list that prepareTrackInfos fills. Audio and subtitle
 * choices are mapped back to DRM content tracks through MediaPlayerHelper, then applied by the
 * delegate or stored on the content. Listener setters wrap callbacks so they report this wrapper
 * rather than the delegate.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.DrmBackend;
import com.obmelia.drmagent.v2.internal.mediaplayer.AbstractMediaPlayer;
import com.lifevibes.lvmediaplayer.LVMediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

/**
 * MediaPLayer wrapper class that we use when the android platform native media player or NXP's
 * LVMediaPlayer is used.
 * 
 * We simply delegate to the wrapped media player and implement the delegating methods that are
 * required to be implemented.
 */
public final class WrappedMediaPlayer
    extends AbstractMediaPlayer {
    
    /***********************************************************************************************
     * Fields
     ***********************************************************************************************/
    
    private MediaPlayer delegate;
    
    /***********************************************************************************************
     * Constructor
     ***********************************************************************************************/
    
    public WrappedMediaPlayer(DRMContentImpl drmContent, DrmBackend playerType,
            MediaPlayer mediaPlayer) {
        
        // selectTrack and deselectTrack later branch on the inherited _drmContentImpl and
        // _playerType fields.
        super(drmContent, playerType);
        
        // The check runs before delegate is assigned, because every forwarding method below
        // dereferences delegate without testing it.
        DRMUtilities.checkNotNull("mediaPlayer", mediaPlayer);
        
        this.delegate = mediaPlayer;
    }
    
    /***********************************************************************************************
     * Display methods
     ***********************************************************************************************/
    
    @Override
    public final void setDisplay(SurfaceHolder sh) {
        // No display state is kept here, so the surface or holder last given to the delegate is
        // the one in effect.
        delegate.setDisplay(sh);
    }

    @Override
    public final void setSurface(Surface surface) {
        delegate.setSurface(surface);
    }

    @Override
    public final void setVideoScalingMode(int mode) {
        delegate.setVideoScalingMode(mode);
    }

    
    /***********************************************************************************************
     * Media player implementation 
     ***********************************************************************************************/

    @Override
    public final void setDataSource(Context context, Uri uri) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        delegate.setDataSource(context, uri);
    }

    @Override
    public final void setDataSource(Context context, Uri uri, Map<String, String> headers)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        // MediaPlayerHelper.createPlayer tries this header-carrying overload first. If that fails,
        // it falls back to the two-argument setDataSource on the player returned by
        // retrieveMediaPlayer.
        delegate.setDataSource(context, uri, headers);
    }

    @Override
    public final void setDataSource(String path) throws IOException, IllegalArgumentException,
            SecurityException, IllegalStateException {
        delegate.setDataSource(path);
    }

    @Override
    public final void setDataSource(FileDescriptor fd) throws IOException,
            IllegalArgumentException, IllegalStateException {
        delegate.setDataSource(fd);
    }

    @Override
    public final void setDataSource(FileDescriptor fd, long offset, long length) throws IOException,
            IllegalArgumentException, IllegalStateException {
        delegate.setDataSource(fd, offset, length);
    }

    @Override
    public final void prepare() throws IOException, IllegalStateException {
        delegate.prepare();
    }

    @Override
    public final void prepareAsync() throws IllegalStateException {
        // Completion of an async prepare is reported through the adapter installed by
        // setOnPreparedListener, which passes this wrapper to the listener.
        delegate.prepareAsync();
    }

    @Override
    public final void start() throws IllegalStateException {
        delegate.start();
    }

    @Override
    public final void stop() throws IllegalStateException {
        delegate.stop();
    }

    @Override
    public final void pause() throws IllegalStateException {
        delegate.pause();
    }

    @Override
    public final void setWakeMode(Context context, int mode) {
        // Wake and screen-on settings live only in the delegate; this wrapper keeps no copy.
        delegate.setWakeMode(context, mode);
    }

    @Override
    public final void setScreenOnWhilePlaying(boolean screenOn) {
        delegate.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public final int getVideoWidth() {
        return delegate.getVideoWidth();
    }

    @Override
    public final int getVideoHeight() {
        return delegate.getVideoHeight();
    }

    @Override
    public final boolean isPlaying() {
        return delegate.isPlaying();
    }

    @Override
    public final void seekTo(int msec) throws IllegalStateException {
        // Besides plain seeks, selectTrack calls the same delegate seek to apply an audio switch
        // on LVMediaPlayer for non-HLS content.
        delegate.seekTo(msec);
    }

    @Override
    public final int getCurrentPosition() {
        return delegate.getCurrentPosition();
    }

    @Override
    public final int getDuration() {
        return delegate.getDuration();
    }

    @Override
    public final void setNextMediaPlayer(com.obmelia.drmagent.v2.mediaplayer.MediaPlayer nextPlayer) {
        // NOT IMPLEMENTED!
    }

    @Override
    public final void release() {
        delegate.release();
    }

    @Override
    public final void reset() {
        delegate.reset();
    }

    @Override
    public final void setAudioStreamType(int streamtype) {
        delegate.setAudioStreamType(streamtype);
    }

    @Override
    public final void setLooping(boolean looping) {
        delegate.setLooping(looping);
    }

    @Override
    public final boolean isLooping() {
        return false;
    }

    @Override
    public final void setVolume(float leftVolume, float rightVolume) {
        delegate.setVolume(leftVolume, rightVolume);
    }

    @Override
    public final void setAudioSessionId(int sessionId) throws IllegalArgumentException,
            IllegalStateException {
        // The session id goes to the delegate, so getAudioSessionId below reads back the
        // delegate's value.
        delegate.setAudioSessionId(sessionId);
    }

    @Override
    public final int getAudioSessionId() {
        return delegate.getAudioSessionId();
    }

    @Override
    public final void attachAuxEffect(int effectId) {
        delegate.attachAuxEffect(effectId);
    }

    @Override
    public final void setAuxEffectSendLevel(float level) {
        delegate.setAuxEffectSendLevel(level);
    }

    @Override
    public final TrackInfo[] getTrackInfo() throws IllegalStateException {
        // prepareTrackInfos runs before the list is read. The result is a fresh array sized to the
        // list, so changing its slots does not change _trackInfos.
        prepareTrackInfos();
        return _trackInfos.toArray(new TrackInfo[_trackInfos.size()]);
    }

    @Override
    public final void addTimedTextSource(String path, String mimeType) throws IOException,
            IllegalArgumentException, IllegalStateException {
        // Sources are added to the delegate, whose text events reach callers through the adapter
        // set by setOnTimedTextListener.
        delegate.addTimedTextSource(path, mimeType);
    }

    @Override
    public final void addTimedTextSource(Context context, Uri uri, String mimeType)
            throws IOException, IllegalArgumentException, IllegalStateException {
        delegate.addTimedTextSource(context, uri, mimeType);
    }

    @Override
    public final void addTimedTextSource(FileDescriptor fd, String mimeType)
            throws IllegalArgumentException, IllegalStateException {
        delegate.addTimedTextSource(fd, mimeType);
    }

    @Override
    public final void addTimedTextSource(FileDescriptor fd, long offset, long length,
            String mimeType) throws IllegalArgumentException, IllegalStateException {
        delegate.addTimedTextSource(fd, offset, length, mimeType);
    }

    @Override
    public final void selectTrack(int index) throws IllegalStateException {
        // Track indexes are positions in _trackInfos; an index outside it makes get throw
        // IndexOutOfBoundsException.
        prepareTrackInfos();
        
        TrackInfo trackInfo = _trackInfos.get(index);

        MediaPlayerHelper.isAudioOnly(_drmContentImpl);

        // The codes match those MediaPlayerHelper.getTrackInfos assigns: 1 video, 2 audio, 3
        // subtitle. The index arithmetic below assumes its order: one video entry unless the
        // content is audio-only, then audio, then subtitles.
        switch (trackInfo.getTrackType()) {
            case 1:
                // Video is a single entry, so selecting it changes nothing.
                break;

            case 2:

                // getAudioTrack subtracts the video entry count. With video present, index 2 maps
                // to audio track 1; for audio-only content, index 2 maps to audio track 2.
                DRMContent.AudioTrack audioTrack = MediaPlayerHelper.getAudioTrack(index, _drmContentImpl);

                // If the content is HLS, the media player itself has to switch the audio track.
                switch (_drmContentImpl.getDRMContentFormat()) {

                    // For HLS the delegate switches streams itself, so the choice is not stored on
                    // the content.
                    case HTTP_LIVE_STREAMING:

                        switch (_playerType) {

                            // LVMediaPlayer switches audio by track name, taken from the mapped
                            // DRM audio track; a null name is passed through as is.
                            case NXP_LIFEVIBES:

                                // Use the track name to select the audio track.
                                ((LVMediaPlayer) delegate).setAudioTrack(audioTrack.mName);
                                break;

                            // Other backends get the wrapper's index unchanged, so it has to line
                            // up with the delegate's own track numbering.
                            default:

                                // Android native media player, Exoplayer.
                                delegate.selectTrack(index);
                                break;
                        }
                        break;

                    default:

                        // Store the audio track selection.
                        _drmContentImpl.setAudioTrack(audioTrack);

                        // Non-HLS content records the choice on the content object. Only
                        // LVMediaPlayer then gets a follow-up call; other backends rely on the
                        // stored selection alone.
                        switch (_playerType) {

                            // A seek to the current position, with no jump in time, is the step
                            // that applies the newly stored audio track.
                            case NXP_LIFEVIBES:

                                // Seek to the current position to apply the selection.
                                delegate.seekTo(delegate.getCurrentPosition());
                                break;

                            default:
                                break;
                        }
                        break;
                }
                
                break;

            case 3:

                // Store the subtitle track selection.
                DRMContent.SubtitleTrack subtitleTrack = MediaPlayerHelper.getSubtitleTrack(index, _drmContentImpl);
                // getSubtitleTrack subtracts video plus audio counts: with video and two audio
                // tracks, index 3 maps to subtitle track 0.
                _drmContentImpl.setSubtitleTrack(subtitleTrack);
                break;

            default:
                // DRMAgentException is unchecked here, since the method declares only
                // IllegalStateException; it carries NOT_SUPPORTED for any type code other than 1,
                // 2 or 3.
                throw new DRMAgentException("Unhandled track type: " + trackInfo.getTrackType(),
                        DRMError.NOT_SUPPORTED);
        }
    }

    @Override
    public final void deselectTrack(int index) throws IllegalStateException {
        // The same index rules and lookups as selectTrack apply.
        prepareTrackInfos();
        
        TrackInfo trackInfo = _trackInfos.get(index);

        MediaPlayerHelper.isAudioOnly(_drmContentImpl);

        switch (trackInfo.getTrackType()) {
            case 1:
                break;

            // This branch repeats selectTrack's audio steps, so the track at index becomes the
            // active audio track.
            case 2:
                
                // Determine the audio track.
                DRMContent.AudioTrack audioTrack = MediaPlayerHelper.getAudioTrack(index, _drmContentImpl);

                // If the content is HLS, the media player itself has to switch the audio track.
                switch (_drmContentImpl.getDRMContentFormat()) {

                    case HTTP_LIVE_STREAMING:

                        switch (_playerType) {

                            case NXP_LIFEVIBES:

                                // Use the track name to select the audio track.
                                ((LVMediaPlayer) delegate).setAudioTrack(audioTrack.mName);
                                break;

                            default:

                                // Android native media player, Exoplayer.
                                delegate.selectTrack(index);
                                break;
                        }
                        break;

                    default:

                        // Store the audio track selection.
                        _drmContentImpl.setAudioTrack(audioTrack);

                        switch (_playerType) {

                            case NXP_LIFEVIBES:

                                // Seek to the current position to apply the selection.
                                delegate.seekTo(delegate.getCurrentPosition());
                                break;

                            default:
                                break;
                        }
                        break;
                }
                
                break;

            // Any subtitle index clears the selection to NO_SUBTITLE_TRACK; the index serves only
            // to read the entry's type.
            case 3:

                // Clear the subtitle track selection.
                _drmContentImpl.setSubtitleTrack(DRMContent.NO_SUBTITLE_TRACK);
                break;

            default:
                throw new DRMAgentException("Unhandled track type: " + trackInfo.getTrackType(),
                        DRMError.NOT_SUPPORTED);
        }
    }

    @Override
    public final void setOnPreparedListener(final OnPreparedListener listener) {
        // Null clears the delegate's listener. Otherwise the adapter swaps the delegate for this
        // wrapper in callbacks, so listeners see the API-level player.
        this.delegate.setOnPreparedListener(listener == null ? null : new MediaPlayer.OnPreparedListener() {
            @Override
            public final void onPrepared(MediaPlayer player) {
                listener.onPrepared(WrappedMediaPlayer.this);
            }
        });
    }

    @Override
    public final void setOnCompletionListener(final OnCompletionListener listener) {
        this.delegate.setOnCompletionListener(listener == null ? null
                : new MediaPlayer.OnCompletionListener() {
                    @Override
                    public final void onCompletion(MediaPlayer player) {
                        // The delegate argument is ignored and the wrapper is reported instead.
                        listener.onCompletion(WrappedMediaPlayer.this);
                    }
                });
    }

    @Override
    public final void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
        this.delegate.setOnBufferingUpdateListener(listener == null ? null : new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public final void onBufferingUpdate(MediaPlayer player, int percent) {
                // percent is passed on as received from the delegate.
                listener.onBufferingUpdate(WrappedMediaPlayer.this, percent);
            }
        });
    }

    @Override
    public final void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {
        this.delegate.setOnSeekCompleteListener(listener == null ? null : new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public final void onSeekComplete(MediaPlayer player) {
                listener.onSeekComplete(WrappedMediaPlayer.this);
            }
        });
    }

    @Override
    public final void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {
        this.delegate.setOnVideoSizeChangedListener(listener == null ? null
                : new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public final void onVideoSizeChanged(MediaPlayer player, int width, int height) {
                        // Dimensions are forwarded unchanged from the delegate's callback.
                        listener.onVideoSizeChanged(WrappedMediaPlayer.this, width, height);
                    }
                });
    }

    @Override
    public final void setOnTimedTextListener(final OnTimedTextListener listener) {
        this.delegate.setOnTimedTextListener(listener == null ? null : new MediaPlayer.OnTimedTextListener() {
            @Override
            public final void onTimedText(MediaPlayer player, TimedText text) {
                // The TimedText object is forwarded as received, with this wrapper replacing the
                // platform player.
                listener.onTimedText(WrappedMediaPlayer.this, text);
            }
        });
    }

    @Override
    public final void setOnErrorListener(final OnErrorListener listener) {
        this.delegate.setOnErrorListener(listener == null ? null : new MediaPlayer.OnErrorListener() {
            @Override
            public final boolean onError(MediaPlayer player, int what, int extra) {
                // Unlike the error adapter in LvMediaPlayerHelper, this one does not stop
                // playback. The listener's handled flag goes back to the delegate unchanged.
                return listener.onError(WrappedMediaPlayer.this, what, extra);
            }
        });
    }

    @Override
    public final void setOnInfoListener(final OnInfoListener listener) {
        this.delegate.setOnInfoListener(listener == null ? null : new MediaPlayer.OnInfoListener() {
            @Override
            public final boolean onInfo(MediaPlayer player, int what, int extra) {
                // Info codes what and extra pass through untouched.
                return listener.onInfo(WrappedMediaPlayer.this, what, extra);
            }
        });
    }

    @Override
    public final MediaPlayer retrieveMediaPlayer() {
        // Returns the live delegate, not a copy; LvMediaPlayerHelper casts it to LVMediaPlayer.
        // Listeners set directly on it replace this wrapper's adapters, and track calls on it skip
        // the mapping done in selectTrack.
        return this.delegate;
    }
}
