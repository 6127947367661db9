package com.taldelin.task;

import android.content.Context;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.cache.ListingManager;
import com.taldelin.core.http.HttpClient2;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.login.ResponseParser;
import com.taldelin.login.XmlResponseParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Change Pin service
 */
public class ChangePinTask extends HttpTask
{
	/** Task ID */
	public static final int TASK_ID = 55;
	
    private XmlResponseParser responseHandler;
    /**
     * The PINs are held as given and are only read when the request body is built.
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
    	
    	HttpClient2 httpClient = new HttpClient2();
    	// Common parameters are turned off, so the URL holds only the path; the PINs go in the body.
    	httpClient.setAppendCommonParams(false);
    	String pathChangePin =
    			String.format(context.getString(R.string.path_change_pin), ListingManager.getInstance().getUserProfile().getTkey());
    	String url = httpClient.buildUserUrl(pathChangePin, null);
   	    	
    	return url;
    }
    
    @Override
    public String getContentType() 
    {
    	return "application/x-www-form-urlencoded";
    }

    @Override
    public ResponseParser getResponseParser() 
    {
    	return responseHandler;
    }

	@Override
	public String getPostData() {
		// The old and new PIN are posted as a form, so they stay out of the URL and its logs.
		try
		{
			return "oldPin=" + URLEncoder.encode(oldPin == null ? "" : oldPin, "UTF-8")
					+ "&newPin=" + URLEncoder.encode(newPin == null ? "" : newPin, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}    	
}
