/*
 * Requests a forgotten PIN for the current user. getUrl formats the user's tkey from the cached
 * profile into the forgot-PIN path and builds a user URL with common parameters turned off.
 * getPostData sends no body, the content type is declared as XML, and XmlResponseParser reads the
 * reply.
 */
package com.taldelin.task;

import android.content.Context;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.cache.ListingManager;
import com.taldelin.core.http.HttpClient2;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.login.ResponseParser;
import com.taldelin.login.XmlResponseParser;

/**
 * Forgot Pin service
 */
public class ForgotPinTask extends HttpTask
{
	/** Task ID */
	public static final int TASK_ID = 54;
	
    private XmlResponseParser responseHandler;

    public ForgotPinTask()
    {
        super(TASK_ID, 2);
        responseHandler = new XmlResponseParser();
    }

    @Override
    public String getUrl()
    {
    	Context context = HBOApplication.getAppContext();
    	
    	HttpClient2 httpHandler = new HttpClient2();
    	httpHandler.setAppendCommonParams(false);
    	// The tkey is looked up in ListingManager's profile on each call, so the URL follows
    	// whichever profile is current at that moment.
    	String pathForgotPin =
    			String.format(context.getString(R.string.path_forgot_pin), ListingManager.getInstance().getUserProfile().getTkey());
    	String url = httpHandler.buildUserUrl(pathForgotPin, null);
    	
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
