/*
 * Builds the URL for fetching FAQ content. getUrl picks an affiliate-specific FAQ path for
 * signed-in users, or the guest path otherwise, and passes it to HttpClient2.buildContentUrl. No
 * body is posted, and FaqParser reads the reply.
 */
package com.taldelin.task;

import android.content.Context;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.cache.ListingManager;
import com.taldelin.core.http.HttpClient2;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.login.FaqParser;
import com.taldelin.login.ResponseParser;
import com.taldelin.support.AppConfig;

import java.util.Locale;

/**
 * Faq service
 */
public class FaqTask extends HttpTask
{
    /** Task ID */
    public static final int TASK_ID = 50;
    private FaqParser responseHandler;

    public FaqTask()
    {
        super(TASK_ID);
        responseHandler = new FaqParser();
    }

    @Override
    public String getUrl()
    {
    	Context context = HBOApplication.getAppContext();
    	
    	// Signed-in users with an affiliate code get the affiliate specific FAQ path
		String signedInName = ListingManager.getInstance().getUserProfile().getAffiliateCode();
    	String pathFaq = "";
    	// The affiliate path needs a signed-in state in AppConfig and an affiliate code that is
    	// neither null nor empty. Any other case falls back to the guest path.
    	if(AppConfig.getInstance().isSignedIn() && signedInName != null && signedInName.length() != 0)
    	{
    		// Lower-casing uses the default locale, so a code such as "ABC" is put into the path
    		// format as "abc".
    		signedInName = signedInName.toLowerCase(Locale.getDefault());
        	pathFaq = String.format(context.getString(R.string.path_faq_signed_in_user), signedInName);
    	}
    	else
    	{
    		pathFaq = context.getString(R.string.path_faq_guest_user);
    	}
    	
    	HttpClient2 httpHandler = new HttpClient2();
    	String url = httpHandler.buildContentUrl(pathFaq);
    	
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
