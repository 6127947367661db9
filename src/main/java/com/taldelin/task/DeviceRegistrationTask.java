/*
 * Builds a device registration request. getUrl adds the device id as the "udid" parameter to the
 * registration path through HttpClient2.buildDeviceUrl, and getPostData supplies no body. The one
 * DeviceRegistrationParser created in the constructor is handed back by getResponseParser to read
 * the reply.
 */
package com.taldelin.task;

import android.content.Context;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.core.http.HttpClient2;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.login.DeviceRegistrationParser;
import com.taldelin.login.ResponseParser;
import com.taldelin.utils.AppSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Device Registration API service
 */
public class DeviceRegistrationTask extends HttpTask
{
    /** Task ID */
    public static final int TASK_ID = 39;
    private DeviceRegistrationParser responseHandler;

    public DeviceRegistrationTask()
    {
        super(TASK_ID);
        responseHandler = new DeviceRegistrationParser();
    }

    @Override
    public String getUrl()
    {
        Context context = HBOApplication.getAppContext();

        // The map holds only one entry, the device id from AppSettings, which is read again on
        // each getUrl call.
        Map<String,String> httpParams = new HashMap<String,String>();
        httpParams.put("udid", AppSettings.getDeviceId());

    	HttpClient2 httpHandler = new HttpClient2();
    	String url = httpHandler.buildDeviceUrl(context.getString(R.string.path_device_registration), httpParams);

    	return url;    	
    }
    
	@Override
	public String getPostData()
	{
		return null;
	}
	
    @Override
    public ResponseParser getResponseParser()
    {
        return responseHandler;
    }
}
