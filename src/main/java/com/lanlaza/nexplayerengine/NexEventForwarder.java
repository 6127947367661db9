/*
 * Fans player callbacks out to every registered listener and gives an optional extension a way to
 * receive packed events. NexPlayer.IListener callbacks go to mListenerList and onPlayerRelease
 * goes to mReleaseListenerList; each forward calls the listeners synchronously, in registration
 * order, on the thread that invoked the forwarder. The extension set by setExtension gets a
 * back-reference to this forwarder, and sendEvent hands it Event objects that carry the player, an
 * event code, four ints and an object. The lists are plain ArrayLists with no locking.
 */
package com.lanlaza.nexplayerengine;

import java.util.ArrayList;
import java.util.ListIterator;

class NexEventForwarder implements NexPlayer.IListener, NexPlayer.IReleaseListener{
	
	protected NexEventForwarder()
	{
		// Both lists start empty, so any callback forwarded before registration reaches no one and
		// returns quietly.
		mListenerList = new ArrayList<NexPlayer.IListener>();
		mReleaseListenerList = new ArrayList<NexPlayer.IReleaseListener>();
	}
	
	protected void setExtension(IExtension extension)
	{
		// Passing null clears the extension, after which sendEvent returns false; a non-null
		// extension is told about this forwarder straight after it is stored, so it can reach the
		// listeners.
		mExtension = extension;
		if(mExtension!=null) {
			mExtension.setForwarder(this);
		}
	}
	
	/**
	 * Packs one native-style callback into a single object for IExtension.sendEvent.
	 */
	protected class Event
	{
		protected Event(NexPlayer nexPlayer, int what, int arg1, int arg2, int arg3,
				int arg4, Object obj)
		{
			nexplayer = nexPlayer;
			this.what = what;
			this.obj = obj;
			
			// The four ints always go into a fixed array in call order, so arg1 is args[0] and
			// arg4 is args[3], even when a given event uses fewer.
			args = new int[4];
			args[0] = arg1;
			args[1] = arg2;
			args[2] = arg3;
			args[3] = arg4;
		}
		
		NexPlayer nexplayer;
		int what;
		int[] args;
		Object obj;
	}
	
	
	/**
	 * Returns the extension's answer, or false when no extension is set, so false can mean either
	 * "not handled" or "no extension".
	 */
	protected boolean sendEvent(Event event)
	{
		boolean ret = false;
		
		if(mExtension!=null)
			ret = mExtension.sendEvent(event);
					
		return ret;
	}
	
	protected ListIterator<NexPlayer.IListener> getListeners()
	{
		// The iterator works on the live list, so remove or add through it changes the
		// registrations, and changing the list by other means while iterating makes the iterator
		// throw ConcurrentModificationException.
		return mListenerList.listIterator();
	}
	
	/**
	 * A null listener is refused with false; the same listener can be added twice, and it is then
	 * called twice for each event.
	 */
	protected boolean addListener(NexPlayer.IListener listener)
	{
		if( listener != null )
			return mListenerList.add(listener);
		else
			return false;			
	}
	
	protected Object removeListener(NexPlayer.IListener listener)
	{
		// ArrayList.remove(Object) drops only the first matching entry and its boolean result
		// comes back boxed as a Boolean; a null listener gives null instead.
		if( listener != null )
			return mListenerList.remove(listener);
		else
			return null;			
	}
	
	protected boolean addReleaseListener(NexPlayer.IReleaseListener listener)
	{
		// Same rules as addListener, but for the list used only by onPlayerRelease.
		if( listener != null )
			return mReleaseListenerList.add(listener);
		else
			return false;			
	}
	
	protected Object removeReleaseListener(NexPlayer.IReleaseListener listener)
	{
		// Same rules as removeListener, for the release list.
		if( listener != null )
			return mReleaseListenerList.remove(listener);
		else
			return null;			
	}
	
	protected int getCount(Object interfaceObj)
	{
		int ret = 0;
		// The argument is compared with the interface class objects, so passing
		// NexPlayer.IListener.class gives the listener count, any other value gives 0, and null
		// throws NullPointerException.
		if(interfaceObj.equals(NexPlayer.IListener.class))
			ret = mListenerList.size();
		else if(interfaceObj.equals(NexPlayer.IReleaseListener.class))
			ret = mReleaseListenerList.size();
		
		return ret;
	}
	@Override
	public void onPlayerRelease(NexPlayer nexPlayer) {
		// Only release listeners are called here; listeners in mListenerList are not told about
		// release.
		for(NexPlayer.IReleaseListener listener : mReleaseListenerList) {
			listener.onPlayerRelease(nexPlayer);
        }
	}
	@Override
	public void onEndOfContent(NexPlayer nexPlayer) {
		// Every IListener forward below follows this pattern: a for-each over the live list, so a
		// listener that adds or removes a listener from inside its callback makes the loop throw
		// ConcurrentModificationException, and any exception from one listener stops the rest from
		// being called.
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onEndOfContent(nexPlayer);
        }
	}
	@Override
	public void onStartVideoTask(NexPlayer nexPlayer) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onStartVideoTask(nexPlayer);
        }
	}
	@Override
	public void onStartAudioTask(NexPlayer nexPlayer) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onStartAudioTask(nexPlayer);
        }
	}
	@Override
	public void onTime(NexPlayer nexPlayer, int time) {
		// The time value is passed on untouched; no conversion or filtering happens here.
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onTime(nexPlayer, time);
        }
	}
	@Override
	public void onProgramTime(NexPlayer nexPlayer, String type, int time) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onProgramTime(nexPlayer, type, time);
        }
	}
	@Override
	public void onError(NexPlayer nexPlayer, NexPlayer.NexErrorCode playerCode) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onError(nexPlayer, playerCode);
        }
	}
	@Override
	public void onSignalStatusChanged(NexPlayer nexPlayer, int oldStatus, int newStatus) {
		for(NexPlayer.IListener listener : mListenerList) {
			listener.onSignalStatusChanged(nexPlayer, oldStatus, newStatus);
        }
	}
	@Override
	public void onStateChanged(NexPlayer nexPlayer, int oldState, int newState) {
		for(NexPlayer.IListener listener : mListenerList) {
			listener.onStateChanged(nexPlayer, oldState, newState);
        }
	}
	@Override
	public void onRecordingErr(NexPlayer nexPlayer, int error) {
		for(NexPlayer.IListener listener : mListenerList) {
			listener.onRecordingErr(nexPlayer, error);
        }
	}
	@Override
	public void onRecordingEnd(NexPlayer nexPlayer, int format) {
		for(NexPlayer.IListener listener : mListenerList) {
			listener.onRecordingEnd(nexPlayer, format);
        }
	}
	@Override
	public void onRecording(NexPlayer nexPlayer, int requestState,
			int actualState) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onRecording(nexPlayer, requestState, actualState);
        }
	}
	@Override
	public void onTimeshiftErr(NexPlayer nexPlayer, int error) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onTimeshiftErr(nexPlayer, error);
        }
	}
	@Override
	public void onTimeshift(NexPlayer nexPlayer, int result, int requestState) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onTimeshift(nexPlayer, result, requestState);
        }
	}
	@Override
	public void onAsyncCmdComplete(NexPlayer nexPlayer, int state, int stateVal,
			int nexErrorCode, int errorCode) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onAsyncCmdComplete(nexPlayer, state,  stateVal, nexErrorCode, errorCode);
        }
	}
	@Override
	public void onRTSPCommandTimeOut(NexPlayer nexPlayer) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onRTSPCommandTimeOut(nexPlayer);
        }
	}
	@Override
	public void onPauseSupervisionTimeOut(NexPlayer nexPlayer) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onPauseSupervisionTimeOut(nexPlayer);
        }
	}
	@Override
	public void onDataInactivityTimeOut(NexPlayer nexPlayer) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onDataInactivityTimeOut(nexPlayer);
        }
	}
	@Override
	public void onBufferingBegin(NexPlayer nexPlayer) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onBufferingBegin(nexPlayer);
        }
	}
	@Override
	public void onBufferingEnd(NexPlayer nexPlayer) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onBufferingEnd(nexPlayer);
        }
	}
	@Override
	public void onBuffering(NexPlayer nexPlayer, int timeLeft) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onBuffering(nexPlayer, timeLeft);
        }
	}
	@Override
	public void onAudioRenderPrepared(NexPlayer nexPlayer) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onAudioRenderPrepared(nexPlayer);
        }
	}
	@Override
	public void onAudioRenderCreate(NexPlayer nexPlayer,
			int sampleRate, int channels) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onAudioRenderCreate(nexPlayer, sampleRate, channels);
        }
	}
	@Override
	public void onAudioRenderDelete(NexPlayer nexPlayer) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onAudioRenderDelete(nexPlayer);
        }
	}
	@Override
	public void onVideoRenderPrepared(NexPlayer nexPlayer) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onVideoRenderPrepared(nexPlayer);
        }
	}
	@Override
	public void onVideoRenderCreate(NexPlayer nexPlayer, int width, int height,
			Object param) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onVideoRenderCreate(nexPlayer, width, height, param);
        }
	}
	@Override
	public void onVideoRenderDelete(NexPlayer nexPlayer) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onVideoRenderDelete(nexPlayer);
        }
	}
	@Override
	public void onVideoRenderRender(NexPlayer nexPlayer) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onVideoRenderRender(nexPlayer);
        }
	}
	@Override
	public void onVideoRenderCapture(NexPlayer nexPlayer, int width, int height, int playBackSpeedRortationVideoOut, Object ByteBuffer) {
		for(NexPlayer.IListener listener : mListenerList) {
			// All capture values, including the buffer object, are handed on as received, so every
			// listener sees the same object.
			listener.onVideoRenderCapture(nexPlayer, width, height, playBackSpeedRortationVideoOut, ByteBuffer);
		}
	}


	@Override
	public void onTextRenderInit(NexPlayer nexPlayer, int mode) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onTextRenderInit(nexPlayer, mode);
        }
	}
	@Override
	public void onTextRenderRender(NexPlayer nexPlayer, int result, NexClosedCaption param) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onTextRenderRender(nexPlayer, result, param);
        }
	}
	
	@Override
	public void onTimedMetaRenderRender(NexPlayer nexPlayer, NexID3TagInformation param) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onTimedMetaRenderRender(nexPlayer, param);
        }
	}
	
	@Override
	public void onStatusReport(NexPlayer nexPlayer, int index, int value) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onStatusReport(nexPlayer, index, value);
        }
	}
	
	@Override
	public void onDownloaderError(NexPlayer nexPlayer, int state, int errorCode) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onDownloaderError(nexPlayer, state, errorCode);
        }
	}
	
	@Override
	public void onDownloaderAsyncCmdComplete(NexPlayer nexPlayer, int state, int stateVal, int errorCode) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onDownloaderAsyncCmdComplete(nexPlayer, state, stateVal, errorCode);
        }
	}
	
	@Override
	public void onDownloaderEventBegin(NexPlayer nexPlayer, int type, int state) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onDownloaderEventBegin(nexPlayer, type, state);
        }
	}
	
	@Override
	public void onDownloaderEventProgress(NexPlayer nexPlayer, int type, int state, long currentByte, long totalByte) {
		for(NexPlayer.IListener listener : mListenerList) {
        	// Byte counts stay long end to end, so totals beyond the int range reach listeners
        	// unchanged.
        	listener.onDownloaderEventProgress(nexPlayer, type, state, currentByte, totalByte);
        }
	}
	
	@Override
	public void onDownloaderEventComplete(NexPlayer nexPlayer, int type) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onDownloaderEventComplete(nexPlayer, type);
        }
	}
	
	@Override
	public void onDownloaderEventState(NexPlayer nexPlayer, int type, int state) {
		for(NexPlayer.IListener listener : mListenerList) {
        	listener.onDownloaderEventState(nexPlayer, type, state);
        }
	}

	@Override
	public void onPictureTimingInfo(NexPlayer nexPlayer, NexPictureTimingInfo[] pictureTimingInfo) {
		for(NexPlayer.IListener listener : mListenerList) {
			listener.onPictureTimingInfo(nexPlayer, pictureTimingInfo);
		}
	}

	@Override
	public void onHTTPResponse(NexPlayer nexPlayer, String response) {
		for(NexPlayer.IListener listener : mListenerList) {
			listener.onHTTPResponse(nexPlayer, response);
		}		
	}

	@Override
	public void onHTTPRequest(NexPlayer nexPlayer, String response) {
		for(NexPlayer.IListener listener : mListenerList) {
			listener.onHTTPRequest(nexPlayer, response);
		}
	}

	@Override
	public String onModifyHttpRequest(NexPlayer nexPlayer, int pid, Object urlObj) {
		for(NexPlayer.IListener listener : mListenerList) {
			// Each listener is called, but the strings they return are not kept.
			listener.onModifyHttpRequest(nexPlayer, pid, urlObj);
		}
		// The forwarder itself returns null whatever the listeners returned.
		return null;
	}
	
	/**
	 * Holds the targets for every IListener forward; filled only through addListener.
	 */
	private ArrayList<NexPlayer.IListener> mListenerList;
	private ArrayList<NexPlayer.IReleaseListener> mReleaseListenerList;
	/**
	 * Null until setExtension is called; sendEvent checks it on each call.
	 */
	private IExtension mExtension;
	
	/**
	 * Hooks an extra receiver into the forwarder: setForwarder is called once per setExtension,
	 * and sendEvent reports whether the event was handled.
	 */
	protected interface IExtension {

		boolean sendEvent(Event event);
		void setForwarder(NexEventForwarder forwarder);
	}

}
