/*
 * Reports a login event. getUrl builds a reporting URL for the login-event path, and getPostData
 * sends a form body whose single "event" field holds the XML from buildLoginEventXml. That XML
 * combines the cached profile from ListingManager, the device id from AppSettings, a time offset
 * code from DateUtils and the service code from AppConfig. LoginEventParser, created once in the
 * constructor, reads the reply.
 */
package com.taldelin.task;

import android.content.Context;
import android.util.Xml;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.cache.ListingManager;
import com.taldelin.core.http.HttpClient2;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.login.LoginEventParser;
import com.taldelin.login.ResponseParser;
import com.taldelin.support.AppConfig;
import com.taldelin.support.content.ClientSettings;
import com.taldelin.utils.AppSettings;
import com.taldelin.utils.DateUtils;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Login event API service
 *
 */
public class LoginEventTask extends HttpTask 
{
	/** Task ID */
	public static final int TASK_ID = 40;
    private LoginEventParser responseHandler;
    
    public LoginEventTask() 
    {
        super(TASK_ID, 2);
        responseHandler = new LoginEventParser();
    }

    @Override
    public String getUrl() 
    {
    	Context context = HBOApplication.getAppContext();    	
    	HttpClient2 httpHandler = new HttpClient2();
    	
    	String url = httpHandler.buildReportingUrl(context.getString(R.string.path_report_login_event), null);
    	
    	return url;    	
    }
    
    @Override
    public String getPostData() 
    {
    	// The form body is the key "event=" followed directly by the XML text as
    	// buildLoginEventXml returns it. No other form fields are sent.
    	return "event=" + buildLoginEventXml();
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
	
    /**
     * @return login event body xml
     */
    public String buildLoginEventXml()
    {
    	ClientSettings settings = ListingManager.getInstance().getUserProfile();
    	
    	StringWriter sw = new StringWriter();    	
    	try
    	{
    		XmlSerializer xmlSerializer = Xml.newSerializer();
    		xmlSerializer.setOutput(sw);
    		xmlSerializer.startDocument("UTF-8", null);
   			xmlSerializer.startTag("", "LoginEventRequest");
   				// affiliateToken and tkey are written with no null check, unlike the optional
   				// elements that follow them.
   				xmlSerializer.startTag("", "affiliateToken");
   				xmlSerializer.text(settings.getAffiliateToken());
   				xmlSerializer.endTag("", "affiliateToken");
   				xmlSerializer.startTag("", "tkey");
   				xmlSerializer.text(settings.getTkey());
   				xmlSerializer.endTag("", "tkey");
    			// The same tkey is written a second time under userTkey, and this copy is added
    			// only when the value is non-null.
    			if(settings.getTkey() != null)
    			{
    			    xmlSerializer.startTag("", "userTkey");
    			    xmlSerializer.text(settings.getTkey());
    			    xmlSerializer.endTag("", "userTkey");
    			}
    			if(settings.getMasterUserTkey() != null)
    			{
    			    xmlSerializer.startTag("", "masterUserTkey");
    			    // An empty master tkey is sent as the literal text "null", so the element is
    			    // still present. A null master tkey leaves the element out entirely.
    			    xmlSerializer.text(settings.getMasterUserTkey().length() == 0 ? "null" : settings.getMasterUserTkey());
    			    xmlSerializer.endTag("", "masterUserTkey");
    			}
   				if(settings.getAffiliateCode() != null)
   				{
   					xmlSerializer.startTag("", "affiliateCode");
   					xmlSerializer.text(settings.getAffiliateCode());
   					xmlSerializer.endTag("", "affiliateCode");
   				}
   				// The remaining elements are written on every pass: the device id, the time offset
   				// code, and the service code under the tag serviceTkey.
   				xmlSerializer.startTag("", "userDeviceId");
   				xmlSerializer.text(AppSettings.getDeviceId());
   				xmlSerializer.endTag("", "userDeviceId");
   				xmlSerializer.startTag("", "timeOffsetCode");
   				xmlSerializer.text(DateUtils.getTimeOffsetCode());
   				xmlSerializer.endTag("", "timeOffsetCode");
   				xmlSerializer.startTag("", "serviceTkey");
   				xmlSerializer.text(AppConfig.getInstance().getServiceCode());
   				xmlSerializer.endTag("", "serviceTkey");
   			xmlSerializer.endTag("", "LoginEventRequest");
   			xmlSerializer.endDocument();
    	}
    	catch(IllegalArgumentException ex){}
    	catch(IllegalStateException ex){}
    	catch(Exception ex){}
   	    	
    	return sw.toString();
    }
}
