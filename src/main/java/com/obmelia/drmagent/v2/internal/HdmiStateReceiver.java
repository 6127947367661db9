/*
 * Translates display-output broadcasts into HDMI, HDCP and Miracast states and forwards each state
 * it could determine to DRMAgentNativeBridge. Each action branch sets only the states its intent
 * carries and leaves the rest null. The final three checks push only the non-null ones, so a
 * broadcast never resets a state it says nothing about. Intents with extras are matched against
 * vendor and platform actions, and intents without extras against the bare HDMI_CONNECTED and
 * HDMI_DISCONNECTED actions.
 */
package com.obmelia.drmagent.v2.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.lang.reflect.Method;

/**
 * This Broadcast Receiver provides Android with the ability to feed HDMI state
 * changes to DRM Agent.
 */
public final class HdmiStateReceiver extends BroadcastReceiver {
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        String logTagReceiver = "HDMIBroadcastReceiver";
        
        String action = intent.getAction();
        Boolean currHdcpState = null;
        Boolean currHdmiState = null;
        Boolean currMiracastState = null;
        
        Bundle extras = intent.getExtras();
        
        DRMUtilities.logDebug(logTagReceiver, "Received broadcast message, evaluating for HDMI/HDCP/Miracast state updates");
        
        // Check for Motorola specific broadcast messages
        if (extras != null) {
            if (action.equals("com.motorola.intent.action.externaldisplaystate")) {
                // This vendor intent reports both states as ints, where any nonzero value means
                // connected; for example hdmi=1 and hdcp=0 give HDMI true and HDCP false.
                currHdmiState = extras.getInt("hdmi") == 0 ? false : true;
                currHdcpState = extras.getInt("hdcp") == 0 ? false : true;
            }
            
            // Check for HDMI plugged broadcast messages
            else if (action.equals("android.intent.action.HDMI_PLUGGED")) {
                currHdmiState = extras.getBoolean("state");
                // Miracast Detection
                try {
                    // SystemProperties is reached by reflection to call its static get. An
                    // unrecognised wlan.wfd.status value leaves Miracast null, and any reflection
                    // failure is logged and ignored, keeping the HDMI state already read.
                    @SuppressWarnings("rawtypes")
                    Class systemProperties = Class.forName("android.os.SystemProperties");
                    Method get = systemProperties.getDeclaredMethod("get", String.class);
                    String wlan = (String) get.invoke(null, "wlan.wfd.status");
                    if (wlan != null) {
                        if (wlan.equals("connected")) {
                            currMiracastState = true;
                        } else if (wlan.equals("disconnected")) {
                            currMiracastState = false;
                        } else {
                            currMiracastState = null;
                        }
                    }
                } catch (Exception e) {
                    DRMUtilities.logErrorWithCause(logTagReceiver, "Miracast detection, error reading system property: " + e.getMessage(), e);
                }
                
                // Device specific external display detection
                if (Build.MANUFACTURER.equals("asus") && (Build.MODEL.equals("K00E"))) {
                    try {
                        @SuppressWarnings("rawtypes")
                        Class displayManager = Class.forName("android.hardware.display.DisplayManager");
                        Object displayManagerInstance = context.getSystemService("display");
                        // Ensure the display service is available before using it
                        if (displayManagerInstance != null) {
                            Method getDisplays = displayManager.getDeclaredMethod("getDisplays", String.class);
                            Object[] result = (Object[]) getDisplays.invoke(displayManagerInstance, "android.hardware.display.category.PRESENTATION");
                            // An empty display array gives false and a non-empty one gives true,
                            // overriding the property-based value.
                            currMiracastState = result.length > 0;
                        }
                    } catch (Exception e) {
                        DRMUtilities.logErrorWithCause(logTagReceiver, "Error checking external output: " + e.getMessage(), e);
                    }
                    currHdcpState = null;
                    currHdmiState = null;
                }
            } else if (action.equals("android.intent.action.HDMI_PLUG")) {
                // Unlike HDMI_PLUGGED, which carries a boolean, this action carries an int state
                // where nonzero means plugged.
                currHdmiState = extras.getInt("state") == 0 ? false : true;
            }
            
            // Miracast Case
            else if (action.equals("android.intent.action.WIDI_TURNED")) {
                currMiracastState = extras.getInt("state") == 0 ? false : true;
            }
            
            else {
                DRMUtilities.logWarning(logTagReceiver, "Received un-handled action: " + action);
            }
        }
        // HDMI Connected
        else if (action.equals("HDMI_CONNECTED")) {
            DRMUtilities.logDebug(logTagReceiver, "Received the HDMI connected");
            currHdmiState = true;
        }
        // HDMI disconnected
        else if (action.equals("HDMI_DISCONNECTED")) {
            DRMUtilities.logDebug(logTagReceiver, "Received the HDMI disconnected");
            currHdmiState = false;
        } else {
            DRMUtilities.logWarning(logTagReceiver, "Received un-handled action: " + action);
        }
        
        // Updates go out in the order HDMI, HDCP, then Miracast, each only when this broadcast
        // determined it.
        if (currHdmiState != null) {
            DRMUtilities.logDebug(logTagReceiver, "Received HDMI state change from broadcast: " + currHdmiState);
            DRMAgentNativeBridge.setHDMIState(currHdmiState);
        }
        if (currHdcpState != null) {
            DRMUtilities.logDebug(logTagReceiver, "Received HDCP state change from broadcast: " + currHdcpState);
            DRMAgentNativeBridge.setHDCPState(currHdcpState);
        }
        if (currMiracastState != null) {
            DRMUtilities.logDebug(logTagReceiver, "Received Miracast state change from broadcast: " + currMiracastState);
            DRMAgentNativeBridge.setMiracastState(currMiracastState);
        }
    }
    
}
