/*
 * Gives an Activity empty implementations of the NexPlayer.IListener callbacks, so a subclass
 * registered as the player's listener overrides only the events it handles and inherits no-ops for
 * the rest. Each method ignores its arguments, and onModifyHttpRequest is the one with a return
 * value, a fixed string. The class keeps no state, so the callbacks may arrive in any order
 * without effect here.
 */
package com.lanlaza.nexplayerengine;

import android.app.Activity;

/**
 * An abstract Activity providing empty default implementations of the {@link NexPlayer.IListener} callbacks.
 */
public abstract class AbstractNexPlayerActivity extends Activity implements NexPlayer.IListener {
	
	/**
	 * Empty: the sampling frequency and channel count are dropped, so a subclass that plays audio
	 * itself must override this to act on them.
	 */
	@Override
    public void onAudioRenderCreate(NexPlayer nexPlayer, int samplingFreq,
            int channels) {
    }
	
	@Override
	public void onAudioRenderDelete(NexPlayer nexPlayer) {
	}



	@Override
	public void onVideoRenderRender(NexPlayer nexPlayer) {
	}
	
	@Override
	public void onEndOfContent(NexPlayer nexPlayer) {
	}
	
	@Override
	public void onStartVideoTask(NexPlayer nexPlayer) {
	}
	
	@Override
	public void onStartAudioTask(NexPlayer nexPlayer) {
	}

	@Override
	public void onTime(NexPlayer nexPlayer, int msec) {
	}
	
	@Override
	public void onSignalStatusChanged(NexPlayer nexPlayer, int status, int channelNo) {
	}

	@Override
	public void onStateChanged(NexPlayer nexPlayer, int newState, int oldState) {
	}

	/**
	 * The recording callbacks, from here through onRecording, drop their error codes and times
	 * without logging.
	 */
	@Override
	public void onRecordingErr(NexPlayer nexPlayer, int error) {
	}
	
	@Override
	public void onRecordingEnd(NexPlayer nexPlayer, int error) {
	}

	@Override
	public void onRecording(NexPlayer nexPlayer, int recordedTime, int programtime) {
	}
	
	@Override
	public void onTimeshiftErr(NexPlayer nexPlayer, int error) {
	}

	@Override
	public void onTimeshift(NexPlayer nexPlayer, int livetime, int timeshiftduration) {
	}
	
	@Override
    public void onRTSPCommandTimeOut(NexPlayer nexPlayer) {
    }
    
    @Override
    public void onPauseSupervisionTimeOut(NexPlayer nexPlayer) {
    }

    @Override
    public void onDataInactivityTimeOut(NexPlayer nexPlayer) {
    }
	

	/**
	 * Buffering begin, progress and end are all ignored, so a subclass wanting buffering progress
	 * must override all three.
	 */
	@Override
	public void onBufferingBegin(NexPlayer nexPlayer) {
	}
	
	@Override
	public void onBufferingEnd(NexPlayer nexPlayer) {
	}
	
	@Override
	public void onBuffering(NexPlayer nexPlayer, int percent) {
	}

	@Override
	public void onVideoRenderCapture(NexPlayer nexPlayer, int width,int height, int timestamp, Object buffer) {
	}
	
	@Override
	public void onTextRenderInit(NexPlayer nexPlayer, int type) {
	}
	
	@Override
	public void onStatusReport(NexPlayer nexPlayer, int mediaType, int index) {
	}

	@Override
	public void onVideoRenderDelete(NexPlayer nexPlayer){
	}
	
	/**
	 * The downloader callbacks that follow discard task ids, error codes and byte counts alike.
	 */
	@Override
	public void onDownloaderAsyncCmdComplete(NexPlayer nexPlayer, int commandType, int taskId, int errorCode) {
	}
	
	@Override
	public void onDownloaderEventComplete(NexPlayer nexPlayer, int index) {
	}
	
	@Override
	public void onDownloaderError(NexPlayer nexPlayer, int taskId, int errorCode) {
	}
	
	@Override
	public void onDownloaderEventBegin(NexPlayer nexPlayer, int taskId, int errorCode) {
	}
		
	@Override
	public void onDownloaderEventState(NexPlayer nexPlayer, int taskId, int state) {
	}
	
	@Override
	public void onDownloaderEventProgress(NexPlayer nexPlayer, int mediaType, int taskId, long recvSize, long totalSize) {
	}

	@Override
	public void onPictureTimingInfo(NexPlayer nexPlayer, NexPictureTimingInfo[] pictureTimingInfos) {
	}

	/**
	 * The only callback here that returns a value; the default gives a fixed non-null string, so a
	 * subclass that needs to alter HTTP requests must override it.
	 */
	@Override
	public String onModifyHttpRequest(NexPlayer nexPlayer, int id, Object obj) {
		return "not implemented";
	}


	@Override
	public void onVideoRenderPrepared(NexPlayer nexPlayer) {
	}		
	
	@Override
	public void onAudioRenderPrepared(NexPlayer nexPlayer) {
	}		
    
	@Override
	public void onProgramTime(NexPlayer nexPlayer, String programTag, int offset) {
	}
	
	/**
	 * Request and response text are both ignored by default.
	 */
	@Override
	public void onHTTPRequest(NexPlayer nexPlayer, String request) {
	}
	@Override
	public void onHTTPResponse(NexPlayer nexPlayer, String response) {
	}
}
