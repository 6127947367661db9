/*
 * Sends a Gost keep-alive call. getUrl builds a URL from the keep-alive path through
 * HttpClient2.buildGostUrl with no extra parameters. No body is posted, and GostKeepAliveParser
 * reads the reply.
 */
package com.taldelin.task;

import android.content.Context;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.core.http.HttpClient2;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.login.GostKeepAliveParser;
import com.taldelin.login.ResponseParser;

/**
 * Gost keep alive task
 */
public class GostKeepAliveTask extends HttpTask 
{
	/** Task ID */
	public static final int TASK_ID = 57;
	
	/** Task name */
	public static final String TASK_NAME = "GostKeepAliveTask";
	
    private GostKeepAliveParser responseHandler;
    
    public GostKeepAliveTask() 
    {
        super(TASK_ID, 2);
        responseHandler = new GostKeepAliveParser();
    }

    @Override
    public String getUrl() 
    {
    	Context context = HBOApplication.getAppContext();
    	
    	HttpClient2 httpClient = new HttpClient2();
    	// With null parameters, the URL depends only on the path resource and on whatever
    	// buildGostUrl adds itself.
    	String url = httpClient.buildGostUrl(context.getString(R.string.path_gost_keep_alive), null);    	
    	return url;    	
    }

    @Override
    public ResponseParser getResponseParser() 
    {
    	return responseHandler;
    }

	@Override
	public String getPostData() 
	{
		return null;
	}
}
