/*
 * Posts a playback marker. The caller sets cutId, position and runtime through the setters before
 * the body is requested, because getPostData reads the fields as they stand then. getUrl builds a
 * playback URL for the marker-create path with common parameters turned off, and
 * PlaybackMarkersParser reads the reply.
 */
package com.taldelin.task;

import android.content.Context;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.core.http.HttpClient2;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.login.PlaybackMarkersParser;
import com.taldelin.login.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Playback markers service
 *
 * Posts a JSON body with "cutId", "position" and "runtime".
 */
public class PlaybackMarkersTask extends HttpTask
{
	/** Task ID */
	public static final int TASK_ID = 31;
	private static final String TAG = PlaybackMarkersTask.class.getSimpleName();
    private PlaybackMarkersParser responseHandler;
	
    /**
     * The defaults are an empty cutId and zero for position and runtime. These are the values
     * posted if a setter is never called.
     */
    private String cutId = "";
    private long position = 0;
    private long runtime = 0;

    public PlaybackMarkersTask()
    {
        super(TASK_ID, 2);
        responseHandler = new PlaybackMarkersParser();
    }

    @Override
    public String getUrl()
    {
    	Context context = HBOApplication.getAppContext();
    	
    	HttpClient2 httpClient = new HttpClient2();
    	httpClient.setAppendCommonParams(false);
    	String url = httpClient.buildPlaybackUrl(context.getString(R.string.path_playback_markers_create), null);
    	
    	return url;    	
    }
    
    @Override
    public String getPostData()
    {
    	JSONObject object = new JSONObject();
    	
    	try
    	{
			// JSONObject.put with a null value removes the key, so a null passed to setCutId
			// leaves "cutId" out of the body entirely.
			object.put("cutId", cutId);
			object.put("position", position);
			object.put("runtime", runtime);
		}
		catch (JSONException e) {}
    	
    	return object.toString();
    }
    
    @Override
    public ResponseParser getResponseParser()
    {
        return responseHandler;
    }
	
	/**
	 * @param cutId the cutId to set
	 */
	public void setCutId(String cutId) 
	{
		// No check is made on the value, so any string given here, including null, is what
		// getPostData later posts.
		this.cutId = cutId;
	}

	/**
	 * @param position the position to set
	 */
	public void setPosition(long position) 
	{
		this.position = position;
	}

	/**
	 * @param runtime the runtime to set
	 */
	public void setRuntime(long runtime) 
	{
		this.runtime = runtime;
	}	
}
