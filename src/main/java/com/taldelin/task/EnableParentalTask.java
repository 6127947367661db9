/*
 * Sends the request that turns on parental controls. getUrl builds a user URL for the enable path
 * with common parameters turned off, and getContentType marks the body as XML. getPostData has
 * buildParentalXml serialize the cached user profile from ListingManager into a userRequest
 * document. The withRatings flag, fixed in the constructor, decides whether rating elements are
 * added, and the XmlResponseParser created once is returned to read the reply.
 */
package com.taldelin.task;

import android.content.Context;
import android.util.Xml;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.cache.ListingManager;
import com.taldelin.core.http.HttpClient2;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.login.ResponseParser;
import com.taldelin.login.XmlResponseParser;
import com.taldelin.support.AppConfig;
import com.taldelin.support.content.ClientSettings;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Enable parental service
 */
public class EnableParentalTask extends HttpTask
{
	/** Task ID */
	public static final int TASK_ID = 53;
	
	/**
	 * This flag is read only in buildParentalXml. When it is false the body carries no rating
	 * elements, even if the profile holds ratings.
	 */
	private boolean withRatings = false; 
	
    private XmlResponseParser responseHandler;
    
    /**
     * @param withRating set true if want to enable with ratings
     */
    public EnableParentalTask(boolean withRating)
    {
        super(TASK_ID, 2);
        this.withRatings = withRating;
        responseHandler = new XmlResponseParser();
    }

    @Override
    public String getUrl()
    {
    	Context context = HBOApplication.getAppContext();
    	
    	HttpClient2 httpHandler = new HttpClient2();
    	// With common parameters off, the URL carries only the enable path, and the profile data
    	// travels in the XML body.
    	httpHandler.setAppendCommonParams(false);
    	String url = httpHandler.buildUserUrl(context.getString(R.string.path_enable_parental), null);
   	    	
    	return url;
    }
    
    @Override
    public String getPostData() 
    {
    	return buildParentalXml();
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
	
    private String buildParentalXml()
    {
    	// Each call reads the profile as it stands at that moment, so the body reflects the
    	// current profile values rather than values captured in the constructor.
    	ClientSettings settings = ListingManager.getInstance().getUserProfile();
    	
    	StringWriter sw = new StringWriter();    	
    	try
    	{
    		XmlSerializer xmlSerializer = Xml.newSerializer();
    		xmlSerializer.setOutput(sw);
    		xmlSerializer.startDocument("UTF-8", null);
   			
    		xmlSerializer.startTag("", "userRequest");
   			
   				// Each optional profile field is written only when it is non-null, so a missing
   				// value drops its element instead of producing an empty one. An empty string still
   				// yields an empty element.
   				if(settings.getTkey() != null)
   				{
		   			xmlSerializer.startTag("", "tkey");
					xmlSerializer.text(settings.getTkey());
					xmlSerializer.endTag("", "tkey");
   				}
   				
   				if(settings.getAffiliateToken() != null)
   				{
   					xmlSerializer.startTag("", "affiliateToken");
   					xmlSerializer.text(settings.getAffiliateToken());
   					xmlSerializer.endTag("", "affiliateToken");
   				}
   				
   				if(settings.getAffiliateCode() != null)
   				{
   					xmlSerializer.startTag("", "affiliateCode");
   					xmlSerializer.text(settings.getAffiliateCode());
   					xmlSerializer.endTag("", "affiliateCode");
   				}
   				
   				if(settings.getDisplayName() != null)
   				{
	   				xmlSerializer.startTag("", "displayName");
	   				xmlSerializer.text(settings.getDisplayName());
	   				xmlSerializer.endTag("", "displayName");
   				}
   				
   				if(settings.getEmail() != null)
   				{
	   				xmlSerializer.startTag("", "emailAddress");
	   				xmlSerializer.text(settings.getEmail());
	   				xmlSerializer.endTag("", "emailAddress");
   				}
   				
   				if(settings.getMobilePhoneNumber() != null)
   				{
	   				xmlSerializer.startTag("", "mobilePhoneNumber");
	   				xmlSerializer.text(settings.getMobilePhoneNumber());
	   				xmlSerializer.endTag("", "mobilePhoneNumber");
   				}
   				
   				if(settings.getZipCode() != null)
   				{
		   			xmlSerializer.startTag("", "zipCode");
		   			xmlSerializer.text(settings.getZipCode());
		   			xmlSerializer.endTag("", "zipCode");
   				}
   				
   				// marketingOptIn has no null check, so it is written on every pass that reaches
   				// this point. String.valueOf turns its value into text.
   				xmlSerializer.startTag("", "marketingOptIn");
				xmlSerializer.text(String.valueOf(settings.getMarketingOptIn()));
				xmlSerializer.endTag("", "marketingOptIn");
				
				if(settings.getTimezone() != null)
				{
	   				xmlSerializer.startTag("", "timezone");
	   				xmlSerializer.text(settings.getTimezone());
	   				xmlSerializer.endTag("", "timezone");
				}
   				
				if(settings.getMasterPin() != null)
				{
					xmlSerializer.startTag("", "masterPin");
					xmlSerializer.text(settings.getMasterPin());
					xmlSerializer.endTag("", "masterPin");
				}
				
				// Rating elements appear only when the task was created with ratings. The THEA
				// rating needs only a non-null value, while the TV and default sub-account ratings
				// also need TV ratings enabled in AppConfig.
				if(withRatings)
				{					
	   				if(settings.getMasterTheaRating() != null)
					{
						xmlSerializer.startTag("", "masterTHEARating");
						// Every hyphen is stripped from a rating before it is sent, so a value
						// such as "TV-14" goes out as "TV14".
						xmlSerializer.text(settings.getMasterTheaRating().replaceAll("-", ""));
						xmlSerializer.endTag("", "masterTHEARating");	    				   				
					}
					
	   				if(AppConfig.getInstance().isTvRatingEnabled())
	   				{
						if(settings.getMasterTvRating() != null)
						{
							xmlSerializer.startTag("", "masterTVRating");
							xmlSerializer.text(settings.getMasterTvRating().replaceAll("-", ""));
							xmlSerializer.endTag("", "masterTVRating");
						}
				        if(settings.getDefaultSubAccountTvRating() != null)
				        {
							xmlSerializer.startTag("", "defaultSubAccountTVRating");
							xmlSerializer.text(settings.getDefaultSubAccountTvRating().replaceAll("-", ""));
							xmlSerializer.endTag("", "defaultSubAccountTVRating");
				        }
				        if(settings.getDefaultSubAccountTheaRating() != null)
				        {
					        xmlSerializer.startTag("", "defaultSubAccountTHEARating");
					        xmlSerializer.text(settings.getDefaultSubAccountTheaRating().replaceAll("-", ""));
					        xmlSerializer.endTag("", "defaultSubAccountTHEARating");
				        }
	   				}
				}
				
   				// serviceCode comes from AppConfig rather than the profile and is written without
   				// a condition as the last child of userRequest.
   				xmlSerializer.startTag("", "serviceCode");
		   		xmlSerializer.text(AppConfig.getInstance().getServiceCode());
		   		xmlSerializer.endTag("", "serviceCode");
		   		
   			xmlSerializer.endTag("", "userRequest");
   			xmlSerializer.endDocument();
    	}
    	catch(IllegalArgumentException ex){}
    	catch(IllegalStateException ex){}
    	catch(IOException ex){}
   	    	
    	return sw.toString();
    }		
}
