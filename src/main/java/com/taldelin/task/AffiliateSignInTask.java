package com.taldelin.task;

import com.taldelin.core.http.HttpClient2;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.login.AffiliateLoginParser;
import com.taldelin.login.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Signs in with a TV provider's account: posts the user name and password to the provider's
 * sign-in service; the result is the LoginDetails of its clientLoginRequest answer.
 */
public class AffiliateSignInTask extends HttpTask
{
	/** Task ID */
	public static final int TASK_ID = 61;

	private final String affiliateCode;
	private final String userName;
	private final String password;

	public AffiliateSignInTask(String affiliateCode, String userName, String password)
	{
		super(TASK_ID);
		this.affiliateCode = affiliateCode;
		this.userName = userName;
		this.password = password;
	}

	@Override
	public String getUrl()
	{
		HttpClient2 httpClient = new HttpClient2();
		// Common query parameters are left off this URL.
		httpClient.setAppendCommonParams(false);
		// The path is the affiliate code alone; code "abc" gives "/abc".
		return httpClient.buildSignInUrl("/" + affiliateCode, null);
	}

	@Override
	public String getPostData()
	{
		try
		{
			// Both fields are form-encoded to match the content type; "a b&c" becomes "a+b%26c".
			return "username=" + URLEncoder.encode(userName, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Java always supports UTF-8, so this is not reached.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getContentType()
	{
		return "application/x-www-form-urlencoded";
	}

	@Override
	public ResponseParser getResponseParser()
	{
		return response -> new AffiliateLoginParser().parseLoginDetails(response);
	}
}
