/*
 * Wraps a delegate media player in the DRM-aware player type, so callers hold one object while the
 * DRM content is told about playback. Most calls pass straight to the delegate. start and stop
 * also start and stop consumption on the DRM content unless its scheme is cleartext, and seekTo,
 * reset, release and the error callback also call into the DRM content. Each listener setter
 * branches on the player type: two types wrap the caller's listener in an adapter that reports
 * this wrapper instead of the delegate, and one more type is routed through LvMediaPlayerHelper.
 * Calls made by reflection turn any failure into a DRMAgentException.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer;

import android.content.Context;
import android.media.TimedText;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.obmelia.drmagent.v2.AuthenTecMediaPlayer;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.DrmBackend;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class DelegatingMediaPlayer extends AuthenTecMediaPlayer
{
    public static String logTag = "DelegatingMediaPlayer";
    
    /**
     * The delegate that does the real playback work. It is set once in the constructor and cleared
     * by finalize; only getCurrentPosition and isPlaying check it for null before use.
     */
    protected MediaPlayer mediaPlayer; 
    
    /**
     * Serializes the body of release so two threads cannot tear down the DRM content and delegate
     * at the same time.
     */
    private Lock lock = new ReentrantLock();
    
    /**
     * Set only after stopPlayback, clearPlayer and the delegate's release have all returned, so a
     * release that threw leaves this false and a later call runs the whole sequence again.
     */
    private boolean released = false;
    
    public DelegatingMediaPlayer(
            final DRMContentImpl drmContentImpl, 
            final DrmBackend drmBackend, 
            final MediaPlayer mediaPlayer)
    {
        super(drmContentImpl, drmBackend);
        
        // Almost every method below dereferences the delegate without a null check, so it is
        // validated here before being stored.
        DRMUtilities.checkNotNull("mediaPlayer", mediaPlayer);
        
        this.mediaPlayer = mediaPlayer;
        
    }

    @Override
    public int getDuration()
    {
        return this.mediaPlayer.getDuration();
    }
    
    @Override
    public int getCurrentPosition()
    {
        // Reports position 0 rather than failing once finalize has dropped the delegate.
        return this.mediaPlayer == null ? 0 : this.mediaPlayer.getCurrentPosition();
    }

    @Override
    public void pause() throws IllegalStateException
    {
        this.mediaPlayer.pause();
    }

    @Override
    public void start() throws IllegalStateException
    {
        // Cleartext content has no consumption to track. Consumption starts before the delegate
        // starts, so if the delegate's start throws, consumption has already begun.
        if (this._drmContentImpl.getDRMScheme() != DRMScheme.CLEARTEXT)
        {
            this._drmContentImpl.startConsumption();
        }

        this.mediaPlayer.start();
    }

    @Override
    public void stop() throws IllegalStateException
    {
        try
        {
            // Failures from the delegate are logged and swallowed instead of rethrown, so the
            // stopConsumption step below always runs. Despite the throws clause, an
            // IllegalStateException from the delegate never reaches the caller.
            this.mediaPlayer.stop();
            
            // Queried after stopping; a player left in an illegal state is reported below
            this.mediaPlayer.isPlaying();
        }
        catch (Exception e)
        {
            DRMUtilities.logDebug2(logTag, "Error stopping player: " + e.getMessage());
        }
        
        if (this._drmContentImpl.getDRMScheme() != DRMScheme.CLEARTEXT)
        {
            this._drmContentImpl.stopConsumption();
        }
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException
    {
        // One player type seeks on the delegate alone. Every other type, including any type not
        // listed, first hands the target position in milliseconds to applyNativeSetting on the DRM
        // content, for example 30000 for a seek to 30 seconds, and then seeks the delegate.
        switch(this._playerType)
        {
            case EXOPLAYER:
                
                break;
            
            default:
                
                this._drmContentImpl.applyNativeSetting(msec);
                
                break;
        }

        this.mediaPlayer.seekTo(msec);
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener)
    {
        // This setter and the other listener setters below share one shape. For a non-null
        // listener they install an adapter or hand the listener to the helper; for null they clear
        // the delegate's listener. A player type not named in the switch leaves the delegate's
        // listener untouched.
        if (listener != null)
        {
            switch (this._playerType)
            {
                case EXOPLAYER:
                case ANDROID_NATIVE:
                    
                    // The adapter ignores the delegate passed in as mp and passes this wrapper to
                    // the caller's listener, so callers never see the delegate object.
                    this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                    {
                        @Override
                        public void onPrepared(MediaPlayer mp)
                        {
                            listener.onPrepared(DelegatingMediaPlayer.this);
                        }
                    });
                    
                    break;
                    
                case NXP_LIFEVIBES:
                    
                    // The helper receives both the delegate and this wrapper, so it can register
                    // on the delegate and report the wrapper.
                    LvMediaPlayerHelper.setOnPreparedListener2(
                            this.mediaPlayer, 
                            this, 
                            listener);
                    
                    break;
            }   
        }
        else
        {
            switch (this._playerType)
            {
                case EXOPLAYER:
                case ANDROID_NATIVE:
                    
                    this.mediaPlayer.setOnPreparedListener(null);
                    
                    break;
                    
                case NXP_LIFEVIBES:
                    
                    LvMediaPlayerHelper.setOnPreparedListener2(
                            this.mediaPlayer, 
                            this, 
                            (OnPreparedListener)null);
                    
                    break;
            }   
        }
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener)
    {
        if (listener != null)
        {   
            switch(this._playerType)
            {
                case EXOPLAYER:
                case ANDROID_NATIVE:
                    
                    this.mediaPlayer.setOnErrorListener(
                            new MediaPlayer.OnErrorListener()
                            {
                                @Override
                                public boolean onError(MediaPlayer mp, int what, int extra)
                                {
                                    // DRM playback is stopped before the caller's listener runs,
                                    // so it is stopped even if the listener throws. The listener's
                                    // return value is passed back to the delegate unchanged as the
                                    // handled flag.
                                    DelegatingMediaPlayer.this._drmContentImpl.stopPlayback();
                                    
                                    return listener.onError(DelegatingMediaPlayer.this, what, extra);
                                }
                            });
                    
                    break;
                    
                case NXP_LIFEVIBES:

                    // Unlike the other helper calls, this one also receives the DRM content, so
                    // the helper path has access to the content on error as well.
                    LvMediaPlayerHelper.setOnErrorListener2(
                            this.mediaPlayer, 
                            this,
                            this._drmContentImpl,
                            listener);
                    break;
            }   
        }
        else
        {
            switch(this._playerType)
            {
            case EXOPLAYER:
                case ANDROID_NATIVE:
                    
                    // Clearing removes the adapter, so the stopPlayback call made on error no
                    // longer happens through this path.
                    this.mediaPlayer.setOnErrorListener(null);
                    
                    break;
                    
                case NXP_LIFEVIBES:

                    LvMediaPlayerHelper.setOnErrorListener2(
                            this.mediaPlayer, 
                            this, 
                            this._drmContentImpl,
                            null);
                    
                    break;
            }
        }
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener)
    {
        if (listener != null)
        {
            switch (this._playerType)
            {
                case EXOPLAYER:
                case ANDROID_NATIVE:
                    
                    this.mediaPlayer.setOnCompletionListener(
                            new MediaPlayer.OnCompletionListener()
                            {
                                @Override
                                public void onCompletion(MediaPlayer mp)
                                {
                                    // The adapter forwards completion with this wrapper as the
                                    // source, as the other adapters do.
                                    listener.onCompletion(DelegatingMediaPlayer.this);
                                }
                            });
                    
                    break;
                    
                case NXP_LIFEVIBES:

                    LvMediaPlayerHelper.setOnCompletionListener2(
                            this.mediaPlayer, 
                            this, 
                            listener);
                    
                    break;
            }   
        }
        else
        {
            switch (this._playerType)
            {
                case EXOPLAYER:
                case ANDROID_NATIVE:
                    
                    this.mediaPlayer.setOnCompletionListener(null);
                    
                    break;

                case NXP_LIFEVIBES:
                    
                    LvMediaPlayerHelper.setOnCompletionListener2(
                            this.mediaPlayer, 
                            this, 
                            (OnCompletionListener)null);
                    
                    break;
            }
        }
    }

    @Override
    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener)
    {
        if (listener != null)
        {
            switch (this._playerType)
            {
                case EXOPLAYER:
                case ANDROID_NATIVE:
                    
                    this.mediaPlayer.setOnVideoSizeChangedListener(
                            new MediaPlayer.OnVideoSizeChangedListener()
                            {
                                @Override
                                public void onVideoSizeChanged(
                                        MediaPlayer mp, int width, int height)
                                {
                                    // Width and height are passed through unchanged from the
                                    // delegate.
                                    listener.onVideoSizeChanged(DelegatingMediaPlayer.this, width, height);
                                }
                            });
                    
                    break;
                    
                case NXP_LIFEVIBES:

                    LvMediaPlayerHelper.setOnVideoSizeChangedListener2(
                            this.mediaPlayer, 
                            this, 
                            listener);
                    
                    break;
            }   
        }
        else
        {
            switch (this._playerType)
            {
                case EXOPLAYER:
                case ANDROID_NATIVE:
                    
                    this.mediaPlayer.setOnVideoSizeChangedListener(null);
                    
                    break;
                    
                case NXP_LIFEVIBES:

                    LvMediaPlayerHelper.setOnVideoSizeChangedListener2(
                            this.mediaPlayer, 
                            this, 
                            (OnVideoSizeChangedListener)null);
                    
                    break;
            }
        }
    }

    @Override
    public void reset()
    {
        // The delegate's reset runs on a worker thread while stopPlayback runs on the calling
        // thread, so the two steps proceed at the same time instead of one after the other.
        final Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    DelegatingMediaPlayer.this.mediaPlayer.reset();
                }
                catch (Exception e)
                {
                    // An exception from the worker is logged only; reset never reports a failure
                    // to its caller.
                    DRMUtilities.logErrorWithCause(logTag, "Error while resetting player: " + e.getMessage(), e);
                }
            }
        });
        
        t.start();
        
        this._drmContentImpl.stopPlayback();
        
        try
        {
            // Waiting here means reset returns only after the delegate's reset has finished or
            // failed.
            t.join();
        }
        catch (InterruptedException e)
        {
            // Interrupted while waiting for the reset; ignored
        }
    }

    @Override
    public void release()
    {
        // A second call after a successful release returns at once without touching the lock.
        if (this.released)
        {
            return;
        }
        
        this.lock.lock();
        
        try
        {
            final long startMs = System.currentTimeMillis();
        
            // Stop the playback of the DRM content if it hasn't been done
            
            this._drmContentImpl.stopPlayback();
            
            // Now unload the player and finally release the player
            
            this._drmContentImpl.clearPlayer();
            
            // The delegate is released only after the DRM content has stopped playback and cleared
            // its player.
            this.mediaPlayer.release();
            
            this.released = true;
        }
        
        finally
        {
            // Unlocking in finally keeps the lock usable when any step above throws.
            this.lock.unlock();
        }
    }

    @Override
    protected void finalize()
    {
        // Drops the delegate reference; afterwards getCurrentPosition returns 0 and isPlaying
        // returns false.
        this.mediaPlayer = null;
    }
   
    @Override
    public int getVideoHeight()
    {
        return this.mediaPlayer.getVideoHeight();
    }

    @Override
    public int getVideoWidth()
    {
        return this.mediaPlayer.getVideoWidth();
    }

    @Override
    public boolean isLooping()
    {
        return this.mediaPlayer.isLooping();
    }

    @Override
    public boolean isPlaying()
    {
        // Defaults to false, which is also returned when the delegate is gone or throws
        // IllegalStateException; that exception is logged, not rethrown.
        boolean playing = false;
        
        if (this.mediaPlayer != null)
        {
            try
            {
                playing = this.mediaPlayer.isPlaying();
            }
            catch (IllegalStateException e)
            {
                DRMUtilities.logErrorWithCause(logTag, "Called isPlaying() while player in illegal state", e);
            }
        }
        
        return playing;
    }

    @Override
    public void prepare() throws IOException, IllegalStateException
    {
        this.mediaPlayer.prepare();
    }

    @Override
    public void prepareAsync() throws IllegalStateException
    {
        this.mediaPlayer.prepareAsync();
    }

    @Override
    public void setAudioStreamType(int streamType)
    {
        this.mediaPlayer.setAudioStreamType(streamType);
    }

    @Override
    public void setDataSource(Context context, Uri uri)
            throws IOException, IllegalArgumentException, SecurityException,
            IllegalStateException
    {
        this.mediaPlayer.setDataSource(context, uri);
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IOException,
            IllegalArgumentException, IllegalStateException
    {
        this.mediaPlayer.setDataSource(fd);
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length)
            throws IOException, IllegalArgumentException, IllegalStateException
    {
        this.mediaPlayer.setDataSource(fd, offset, length);
    }

    @Override
    public void setDataSource(String path) throws IOException,
            IllegalArgumentException, IllegalStateException
    {
        this.mediaPlayer.setDataSource(path);
    }

    @Override
    public void setDataSource(Context context, Uri uri,
            Map<String, String> headers)
    {
        try
        {
            // The method is looked up on the MediaPlayer type and invoked on the delegate, so the
            // delegate's own implementation runs. Method.invoke wraps anything the delegate throws
            // in InvocationTargetException, and the catch turns every failure, whether lookup,
            // access or the delegate's own error, into a DRMAgentException that carries only a
            // fixed message.
            final Method method = MediaPlayer.class.getDeclaredMethod(
                    "setDataSource", Context.class, Uri.class, Map.class);
            
            method.invoke(this.mediaPlayer, context, uri, headers);
        }
        catch (Exception e)
        {
            DRMUtilities.logDebug2(logTag, "Error calling setDataSource on the delegated player: " + e.getMessage());
            // DRMAgentException must be unchecked, since this override declares no throws clause.
            throw new DRMAgentException("Error while calling setDataSource on the delegated player");
        }
    }

    @Override
    public void setDisplay(SurfaceHolder sh)
    {
        try
        {
            // Only IllegalStateException is caught; it is logged and the display is left as the
            // delegate had it.
            this.mediaPlayer.setDisplay(sh);
        }
        catch (IllegalStateException e)
        {
            DRMUtilities.logErrorWithCause(logTag, "Called setDisplay() while player in illegal state", e);
        }
    }

    @Override
    public void setSurface(Surface surface)
    {
        try
        {
            DRMUtilities.logDebug(logTag, "Calling setSurface on the delegated player");
            
            // Same reflective pattern as setDataSource with headers: lookup and invoke on the
            // delegate, and any failure logged and rethrown as DRMAgentException.
            final Method method = MediaPlayer.class.getDeclaredMethod(
                    "setSurface", Surface.class);
            
            method.invoke(this.mediaPlayer, surface);
        }
        catch (Exception e)
        {
            DRMUtilities.logDebug2(logTag, "Error calling setSurfaceMethod on the delegated player: " + e.getMessage());
            throw new DRMAgentException("Error while calling setSurfaceMethod on the delegated player");
        }
    }

    @Override
    public void setLooping(boolean looping)
    {
        this.mediaPlayer.setLooping(looping);
    }

    @Override
    public void setOnBufferingUpdateListener(
            final OnBufferingUpdateListener listener)
    {
        if (listener != null)
        {   
            switch(this._playerType)
            {
                case EXOPLAYER:
                case ANDROID_NATIVE:
                    
                    this.mediaPlayer.setOnBufferingUpdateListener(
                            new MediaPlayer.OnBufferingUpdateListener()
                            {
                                @Override
                                public void onBufferingUpdate(
                                        MediaPlayer mp, int percent)
                                {
                                    listener.onBufferingUpdate(
                                            DelegatingMediaPlayer.this, percent);
                                }
                            });
                    
                    break;
                    
                case NXP_LIFEVIBES:

                    LvMediaPlayerHelper.setOnBufferingUpdateListener2(
                            this.mediaPlayer, 
                            this, 
                            listener);
                    
                    break;
            }   
        }
        else
        {
            switch(this._playerType)
            {
                case EXOPLAYER:
                case ANDROID_NATIVE:
                    
                    this.mediaPlayer.setOnBufferingUpdateListener(null);
                    
                    break;
                    
                case NXP_LIFEVIBES:

                    LvMediaPlayerHelper.setOnBufferingUpdateListener2(
                            this.mediaPlayer, 
                            this, 
                            (OnBufferingUpdateListener)null);
                    
                    break;
            }
        }
    }

    @Override
    public void setOnInfoListener(final OnInfoListener listener)
    {
        switch(this._playerType)
        {
            case EXOPLAYER:
            case ANDROID_NATIVE:
                
                // Built once and passed to the delegate for both the non-null and null cases: null
                // clears the delegate's listener, otherwise the adapter forwards info events with
                // this wrapper as the source and returns the caller's handled flag.
                MediaPlayer.OnInfoListener listener2 = null;
                
                if (listener != null)
                {   
                    listener2 = 
                            new MediaPlayer.OnInfoListener()
                            {
                                @Override
                                public boolean onInfo(
                                        MediaPlayer mp, int what,
                                        int extra)
                                {
                                    return listener.onInfo(
                                            DelegatingMediaPlayer.this, what, extra);
                                }
                            };
                }
                
                this.mediaPlayer.setOnInfoListener(listener2);
                
                break;
                
            case NXP_LIFEVIBES:

                // Both non-null and null listeners go to the helper unchanged.
                LvMediaPlayerHelper.setOnInfoListener2(
                        this.mediaPlayer, 
                        this, 
                        listener);
                
                break;
        }
    }

    @Override
    public android.media.MediaPlayer retrieveMediaPlayer()
    {
        // Stays null for any type not listed below, so callers must handle a null result, for
        // example for the EXOPLAYER type.
        android.media.MediaPlayer result = null;        
        
        switch(this._playerType)
        {
            case ANDROID_NATIVE:
            case NXP_LIFEVIBES:
                
                // The delegate supplies the platform player for the two listed types.
                result = this.mediaPlayer.retrieveMediaPlayer();
                
                break;
        }
            
        return result;
    }

    @Override
    public void setOnSeekCompleteListener(final OnSeekCompleteListener listener)
    {
        if (listener != null)
        {
            switch (this._playerType)
            {
                case EXOPLAYER:
                case ANDROID_NATIVE:
                    
                    this.mediaPlayer.setOnSeekCompleteListener(
                            new MediaPlayer.OnSeekCompleteListener()
                            {
                                @Override
                                public void onSeekComplete(MediaPlayer mp)
                                {
                                    listener.onSeekComplete(DelegatingMediaPlayer.this);
                                }
                            });
                    
                    break;
                    
                case NXP_LIFEVIBES:

                    LvMediaPlayerHelper.setOnSeekCompleteListener2(
                            this.mediaPlayer, 
                            this, 
                            listener);
                    
                    break;
            }   
        }
        else
        {
            switch (this._playerType)
            {
                case EXOPLAYER:
                case ANDROID_NATIVE:
                    
                    this.mediaPlayer.setOnSeekCompleteListener(null);
                    
                    break;
                    
                case NXP_LIFEVIBES:
                    
                    LvMediaPlayerHelper.setOnSeekCompleteListener2(
                            this.mediaPlayer, 
                            this, 
                            (OnSeekCompleteListener)null);
                    
                    break;
            }   
        }
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn)
    {
        this.mediaPlayer.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume)
    {
        this.mediaPlayer.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void setWakeMode(Context context, int mode)
    {
        this.mediaPlayer.setWakeMode(context, mode);
    }

    @Override
    public void selectTrack(int index)
    {
        this.mediaPlayer.selectTrack(index);
    }

    @Override
    public void deselectTrack(int index)
    {
        this.mediaPlayer.deselectTrack(index);
    }

    @Override
    public void setVideoScalingMode(int mode)
    {
        try
        {
            // Same reflective pattern as the other reflective calls, so the caller sees
            // DRMAgentException rather than the delegate's own exception.
            final Method method = MediaPlayer.class.getDeclaredMethod(
                    "setVideoScalingMode", int.class);
            
            method.invoke(this.mediaPlayer, mode);
        }
        catch (Exception e)
        {
            DRMUtilities.logDebug2(logTag, "Error calling setVideoScalingMode on the delegated player: " + e.getMessage());
            throw new DRMAgentException("Error while calling setVideoScalingMode on the delegated player");
        }
    }

    @Override
    public void setAuxEffectSendLevel(float level)
    {
        try
        {
            final Method method = MediaPlayer.class.getDeclaredMethod(
                    "setAuxEffectSendLevel", float.class);
            
            method.invoke(this.mediaPlayer, level);
        }
        catch (Exception e)
        {
            DRMUtilities.logDebug2(logTag, "Error calling setAuxEffectSendLevel on the delegated player: " + e.getMessage());
            throw new DRMAgentException("Error while calling setAuxEffectSendLevel on the delegated player");
        }
    }

    @Override
    public void setAudioSessionId(int sessionId) throws IllegalArgumentException,
    IllegalStateException
    {
        try
        {
            final Method method = MediaPlayer.class.getDeclaredMethod(
                    "setAudioSessionId", int.class);
            
            method.invoke(this.mediaPlayer, sessionId);
        }
        catch (Exception e)
        {
            DRMUtilities.logDebug2(logTag, "Error calling setAudioSessionId on the delegated player: " + e.getMessage());
            throw new DRMAgentException("Error while calling setAudioSessionId on the delegated player");
        }
    }

    @Override
    public int getAudioSessionId()
    {
        int result = 0;
        
        try
        {
            final Method method = MediaPlayer.class.getDeclaredMethod(
                    "getAudioSessionId");
            
            // Method.invoke boxes the int result; a null result maps to 0, as does the initial
            // value of result.
            final Integer intWrapper = (Integer)method.invoke(this.mediaPlayer);
            
            result = intWrapper == null ? 0 : intWrapper;
        }
        catch (Exception e)
        {
            DRMUtilities.logDebug2(logTag, "Error calling getAudioSessionId on the delegated player: " + e.getMessage());
            throw new DRMAgentException("Error while calling getAudioSessionId on the delegated player");
        }
        
        return result;
    }

    @Override
    public void attachAuxEffect(int effectId)
    {
        try
        {
            // Same reflective pattern as the other reflective calls; the effect id is passed
            // unchanged.
            final Method method = MediaPlayer.class.getDeclaredMethod(
                    "attachAuxEffect", int.class);
            
            method.invoke(this.mediaPlayer, effectId);
        }
        catch (Exception e)
        {
            DRMUtilities.logDebug2(logTag, "Error calling attachAuxEffect on the delegated player: " + e.getMessage());
            throw new DRMAgentException("Error while calling attachAuxEffect on the delegated player");
        }
    }

    @Override
    public void addTimedTextSource(String path, String mimeType)
            throws IOException, IllegalArgumentException, IllegalStateException
    {
        try
        {
            // Because every exception is caught, checked exceptions from the delegate, such as
            // IOException, reach the caller only as DRMAgentException.
            final Method method = MediaPlayer.class.getDeclaredMethod(
                 "addTimedTextSource", String.class, String.class);
            
            method.invoke(this.mediaPlayer, path, mimeType);
        }
        catch (Exception e)
        {
            DRMUtilities.logDebug2(logTag, "Error calling addTimedTextSource on the delegated player: " + e.getMessage());
            throw new DRMAgentException("Error while calling addTimedTextSource on the delegated player");
        }
    }

    @Override
    public void addTimedTextSource(FileDescriptor fd, long offset,
            long length, String mimeType) throws IllegalArgumentException,
            IllegalStateException
    {
        try
        {
            // The offset and length are looked up as primitive long parameters, and the boxed Long
            // arguments are unboxed by Method.invoke.
            final Method method = MediaPlayer.class.getDeclaredMethod(
               "addTimedTextSource", FileDescriptor.class, 
               long.class, long.class, String.class);
            
            method.invoke(this.mediaPlayer, fd, offset, length, mimeType);
        }
        catch (Exception e)
        {
            DRMUtilities.logDebug2(logTag, "Error calling addTimedTextSource on the delegated player: " + e.getMessage());
            throw new DRMAgentException("Error while calling addTimedTextSource on the delegated player");
        }
    }

    @Override
    public void addTimedTextSource(FileDescriptor fd, String mimeType)
            throws IllegalArgumentException, IllegalStateException
    {
        try
        {
            // Same reflective pattern as the other addTimedTextSource overloads.
            final Method method = MediaPlayer.class.getDeclaredMethod(
                    "addTimedTextSource", FileDescriptor.class, String.class);
            
            method.invoke(this.mediaPlayer, fd, mimeType);
        }
        catch (Exception e)
        {
            DRMUtilities.logDebug2(logTag, "Error calling addTimedTextSource on the delegated player: " + e.getMessage());
            throw new DRMAgentException("Error while calling addTimedTextSource on the delegated player");
        }
    }

    @Override
    public void addTimedTextSource(Context context, Uri uri, String mimeType)
            throws IOException, IllegalArgumentException, IllegalStateException
    {
        try
        {
            // Same reflective pattern as the other addTimedTextSource overloads.
            final Method method = MediaPlayer.class.getDeclaredMethod(
              "addTimedTextSource", Context.class, Uri.class, String.class);
            
            method.invoke(this.mediaPlayer, context, uri, mimeType);
        }
        catch (Exception e)
        {
            DRMUtilities.logDebug2(logTag, "Error calling addTimedTextSource on the delegated player: " + e.getMessage());
            throw new DRMAgentException("Error while calling addTimedTextSource on the delegated player");
        }
    }

    @Override
    public TrackInfo[] getTrackInfo() throws IllegalStateException
    {
        // The delegate's track array is returned as is.
        return this.mediaPlayer.getTrackInfo();
    }

    @Override
    public void setNextMediaPlayer(MediaPlayer next)
    {
        // The next player is passed as given, so callers supply a delegate-level MediaPlayer, not
        // this wrapper.
        this.mediaPlayer.setNextMediaPlayer(next);
    }

    @Override
    public void setOnTimedTextListener(
            final OnTimedTextListener listener)
    {
        if (listener != null)
        {
            switch (this._playerType)
            {
                case EXOPLAYER:
                case ANDROID_NATIVE:
                    
                    this.mediaPlayer.setOnTimedTextListener(
                            new MediaPlayer.OnTimedTextListener()
                            {
                                @Override
                                public void onTimedText(MediaPlayer mp, TimedText text)
                                {
                                    // The timed text object from the delegate is forwarded
                                    // unchanged, with this wrapper as the source.
                                    listener.onTimedText(
                                            DelegatingMediaPlayer.this, text);
                                }
                            });
                    
                    break;
                    
                case NXP_LIFEVIBES:

                    LvMediaPlayerHelper.setOnTimedTextListener2(
                            this.mediaPlayer, 
                            this, 
                            listener);
                    
                    break;
            }   
        }
        else
        {
            switch (this._playerType)
            {
                case EXOPLAYER:
                case ANDROID_NATIVE:
                    
                    this.mediaPlayer.setOnTimedTextListener(null);
                    
                    break;
                    
                case NXP_LIFEVIBES:
                    
                    LvMediaPlayerHelper.setOnTimedTextListener2(
                            this.mediaPlayer, 
                            this,  
                            (OnTimedTextListener)null);
                    
                    break;
            }   
        }
    }
}
