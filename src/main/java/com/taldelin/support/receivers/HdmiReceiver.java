/*
 * Listens for broadcasts that signal an external display being attached, the screen turning off or
 * a "finish_video" action, and forwards each one to a single HdmiListener. The constructor builds
 * the public filter that the caller registers with: screen-off and "finish_video" are always
 * included, and the plug and display-state actions are added only when the session store's
 * disable-HDMI-monitoring value does not parse as true. onReceive first handles video-finished and
 * screen-off, then, only when the intent carries extras, checks the extra that belongs to each
 * plug action for a connected state. setListener must be called before any matching broadcast
 * arrives, since every dispatch calls the listener directly.
 */
package com.taldelin.support.receivers;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.taldelin.cache.ListingManager;

public class HdmiReceiver extends BroadcastReceiver {
	// Notifier
	private final String notifierTag = "HdmiOutNotifier";

	// Action names
	private final String hdmiName = "hdmi";
	private final String tvoutPlugAction = "android.intent.action.TVOUT_PLUG";
	private final String hdmiPlugAction = "android.intent.action.HDMI_PLUG";
	private final String hdmiAudioPlugAction = "android.intent.action.HDMI_AUDIO_PLUG";
	private final String motoDisplayAction = "com.motorola.intent.action.externaldisplaystate";
	private final String notificationModifiedAction = "android.app.NotificationManager.action.NOTIFICATION_MODIFIED";
	private final String htcHeadsetAction = "android.intent.action.HTC.HEADSET_PLUG";
    private final String screenOffAction = "android.intent.action.SCREEN_OFF";
	private final String motoExtDispAction = "com.motorola.intent.action.EXTDISP_STATUS_CONNECTION";
	private final String lgeHdmiAction = "com.lge.bridge.HDMI_STATUS";
	
	/* Callback interface to be called.	*/
	private HdmiListener listener;
	
	public interface HdmiListener{
		/* Called when hdmi is connected to device. */
		public void onHdmiConnected();
        public void onVideoFinished();
        public void onScreenOff();
	}
	
	/**
	 * Callers register the receiver with this filter; it is fixed once the constructor returns.
	 */
	public IntentFilter filter;
	
	public HdmiReceiver(){
		filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("finish_video");

        // When monitoring is disabled, the filter keeps only screen-off and "finish_video".
        if (isSettingEnabled()) {
           //hdmi monitoring should be stopped, other actions aren't required
           return;
        }
		filter.addAction(tvoutPlugAction);
		filter.addAction(hdmiPlugAction);
		filter.addAction(hdmiAudioPlugAction);
		filter.addAction(motoDisplayAction);
		filter.addAction(notificationModifiedAction);
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(htcHeadsetAction);	
		filter.addAction(motoExtDispAction);	
		filter.addAction(lgeHdmiAction);		
	}

    private boolean isSettingEnabled(){
        // parseBoolean gives true only for "true" in any case; null or any other value gives
        // false, so monitoring stays on unless explicitly disabled.
        return Boolean.parseBoolean( ListingManager.getInstance().getSessionStore().getDisableHdmiMonitoring());
    }

	public void setListener(HdmiListener listener){
		this.listener = listener;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent == null)
			return;
		
		Bundle info = intent.getExtras();
		
		// These two actions are handled before the extras check, so they reach the listener even
		// when the intent has no extras.
		if(intent.getAction().equals("finish_video")){
            listener.onVideoFinished();
        }else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
            listener.onScreenOff();
        }
		
		if(info == null)
			return;
		
		if (intent.getAction().equals(tvoutPlugAction))
        {
			// Bundle.getInt returns 0 for a missing key, so an intent without "state" counts as
			// not connected.
			if (info.getInt("state") > 0) 
            {
				listener.onHdmiConnected();
            }
        } 
		else if (intent.getAction().equals(hdmiAudioPlugAction))
        {
            String name = info.getString("name");
            int state = info.getInt("state");
            // Calling equals on the constant keeps a missing "name" extra from throwing, and both
            // the name and a positive state are required.
            if (hdmiName.equals(name) && state > 0) 
            {
            	listener.onHdmiConnected();
            }
        } 
        else if (intent.getAction().equals(hdmiPlugAction))
        {
			if(info.getInt("state") > 0) 
            {
            	listener.onHdmiConnected();
            }
        }else if (intent.getAction().equals(motoDisplayAction))
        {	
            // This action carries "hdmi" as an int, while the action below carries it as a boolean
            // that defaults to false when absent.
            if( info.getInt("hdmi") > 0)
            {
            	listener.onHdmiConnected();        	
            }
        } 
        else if (intent.getAction().equals(motoExtDispAction))
        {	
            if( info.getBoolean("hdmi"))
            {
            	listener.onHdmiConnected();        	
            }
        }
        else if (intent.getAction().equals(notificationModifiedAction))
        {	
        	Notification notification  = (Notification)info.getParcelable("android.app.Notification");
            // Each link in the chain is null-checked, so a notification without ticker text is
            // ignored.
            if( notification != null && notification.tickerText != null && notification.tickerText.toString().contains("Plug in HDMI"))
            {
            	listener.onHdmiConnected();       	
            }
        } 
        else if (intent.getAction().equals(htcHeadsetAction))
        {	
            // Only an exact match counts here; any other state, including 0 when the key is
            // missing, is ignored.
            if( info.getInt("state") == 2048)
            {
            	listener.onHdmiConnected();        	
            }
        } 
        else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
        {	
        	int hdmiState = info.getInt("state");        	
            // Either of the two listed state values counts as connected; all others are ignored.
            if( hdmiState == 2048 || hdmiState == 6144)
            {
            	listener.onHdmiConnected();        	
            }
        } 
        else if (intent.getAction().equals(lgeHdmiAction))
        {	
        	// This action reports through "status" rather than "state".
        	if (info.getInt("status") == 1) // 1 - connected
        		listener.onHdmiConnected(); 
        }         
	}

}
