/*
 * Asks the service to generate a new PIN. getUrl passes the user's tkey and email from the cached
 * profile as parameters to HttpClient2.buildUserUrl on the generate path. getPostData returns an
 * empty string as the body, sent with a text/xml content type, and PinGenerationParser reads the
 * reply.
 */
package com.taldelin.task;

import android.content.Context;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.cache.ListingManager;
import com.taldelin.core.http.HttpClient2;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.login.PinGenerationParser;
import com.taldelin.login.ResponseParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Generate Pin task
 */
public class GeneratePinTask extends HttpTask
{
	/** Task ID */
	public static final int TASK_ID = 59;
    private PinGenerationParser responseHandler;
    
    public GeneratePinTask()
    {
        super(TASK_ID, 2);
        responseHandler = new PinGenerationParser();
    }
    
    @Override
    public String getUrl() 
    {
    	Context context = HBOApplication.getAppContext();
    	
    	HttpClient2 httpClient = new HttpClient2();
    	// Both values come from the same cached profile and are looked up on each call.
    	// setAppendCommonParams is not called here, unlike in the PIN change and forgot-PIN tasks.
    	Map<String,String> httpParams = new HashMap<String, String>();
    	httpParams.put("tkey", ListingManager.getInstance().getUserProfile().getTkey());
    	httpParams.put("email", ListingManager.getInstance().getUserProfile().getEmail());
    	String url = httpClient.buildUserUrl(context.getString(R.string.path_generate_new_pin), httpParams);
    	
    	return url;    	
    }
    
    @Override
    public String getPostData() 
    {
    	// This returns an empty string rather than the null that several other tasks here return
    	// from getPostData.
    	String postString = "";
    	return postString;
    }

    @Override
    public String getContentType() 
    {
    	return "text/xml";
    }

    @Override
    public ResponseParser getResponseParser() 
    {
    	return responseHandler;
    }
}
