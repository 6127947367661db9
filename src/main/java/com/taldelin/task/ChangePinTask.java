package com.taldelin.task;

import android.content.Context;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.cache.ListingManager;
import com.taldelin.core.http.HttpClient2;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.login.ResponseParser;
import com.taldelin.login.XmlResponseParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Change Pin service
 */
public class ChangePinTask extends HttpTask
{
	/** Task ID */
	public static final int TASK_ID = 55;
	
    private XmlResponseParser responseHandler;
    /**
     * The PINs are held as given and are only read when the URL is built.
     */
    private String oldPin;
    private String newPin;

    public ChangePinTask(String oldPinIn, String newPinIn)
    {
        super(TASK_ID, 2);
        responseHandler = new XmlResponseParser();
        oldPin = oldPinIn;
        newPin = newPinIn;
    }

    @Override
    public String getUrl()
    {
    	Context context = HBOApplication.getAppContext();
    	Map<String,String> httpParams = new HashMap<String,String>();
    	// The old and new PIN go in the query string, and the request has no body.
    	httpParams.put("oldPin", oldPin);
    	httpParams.put("newPin", newPin);
    	
    	HttpClient2 httpClient = new HttpClient2();
    	// Common parameters are turned off, so the URL holds only the path and the two PIN values.
    	httpClient.setAppendCommonParams(false);
    	String pathChangePin =
    			String.format(context.getString(R.string.path_change_pin), ListingManager.getInstance().getUserProfile().getTkey());
    	String url = httpClient.buildUserUrl(pathChangePin, httpParams);
   	    	
    	return url;
    }
    
    @Override
    public String getContentType() 
    {
    	return "application/xml";
    }

    @Override
    public ResponseParser getResponseParser() 
    {
    	return responseHandler;
    }

	@Override
	public String getPostData() {
		return null;
	}    	
}
