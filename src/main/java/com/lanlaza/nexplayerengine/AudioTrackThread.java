/*
 * Creates an AudioTrack on its own thread and keeps it alive until exit() is called, then releases
 * it. run() builds the track and polls a stop flag every 20 ms, while getAudioTrack() waits in 10
 * ms steps until run() has published the track, so start() must be called first or that wait never
 * ends. exit() sets the flag and joins the thread.
 */
package com.lanlaza.nexplayerengine;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class AudioTrackThread extends Thread{
	/**
	 * Volatile because run() writes these while other threads read them in getAudioTrack() and
	 * exit().
	 */
	private volatile AudioTrack mAudioTrack = null;
	
	private static final String LOG_TAG = "AudioTrackThread";
	
	private int mSamplingRate = 0;
	private int mChannelNum = 0;
	private volatile boolean mIsStop = true;
	private volatile boolean mThreadEnd = true;
		
	public AudioTrackThread(int samplingRate, int channelNum)
	{
		mSamplingRate = samplingRate;
		mChannelNum = channelNum;
		
		mIsStop = false;
		mThreadEnd = false;
	}
	
	public AudioTrack getAudioTrack()
	{
		if(mIsStop || mThreadEnd)
		{
			Log.d(LOG_TAG, "Task don't Run!!!");
			return null;
		}

		try
		{
			// Wait until run() has created the track
			while(mAudioTrack==null)
			{
				Thread.sleep(10);
			}
			Log.d(LOG_TAG, "getAudioTrack!!!");
		}
		catch (InterruptedException e)
		{
			Log.d(LOG_TAG, "ERROR THREAD! VideoRenderCreate.");
		}
		
		return mAudioTrack;
	}
	
	public int exit()
    {
    	mIsStop = true;
    	
    	try {
			this.join();
		} catch (InterruptedException e) {
			e.getStackTrace();
		}    	
    	return 0;
    }
	
	@Override
	public void run() {
        super.run();
        mThreadEnd = false;

        int nChannelConfig;
        // Any count other than 1, such as 2 or 6, selects stereo.
        if(mChannelNum != 1) {
        	nChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        }
        else {
        	nChannelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        }
        
        int nMinBufferSize = AudioTrack.getMinBufferSize(mSamplingRate, nChannelConfig, AudioFormat.ENCODING_PCM_16BIT);        
        // Uses four times the minimum buffer, e.g. a minimum of 4096 bytes gives 16384.
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSamplingRate, nChannelConfig, AudioFormat.ENCODING_PCM_16BIT, nMinBufferSize * 4, AudioTrack.MODE_STREAM);
                
        while(!mIsStop)
        {
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                Log.d(LOG_TAG, "ERROR THREAD! VideoRenderCreate.");
            }        	
        }
        
        // Released on this thread, then cleared before mThreadEnd is set, so a later
        // getAudioTrack() returns null without waiting.
        mAudioTrack.release();
        mAudioTrack = null;
        mThreadEnd = true;
    }

}
