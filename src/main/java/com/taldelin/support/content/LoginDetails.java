package com.taldelin.support.content;

/** The result of an affiliate login (AffiliateLoginParser). */
public class LoginDetails
{
	/**
	 * Plain fields with no defaults; each one is null until it is set.
	 */
	public String loginStatus;
	public String affiliateCode;
	public String affiliateAccountId;
	public String masterUserTkey;
	public String affiliateErrorCode;
	public String affiliateErrorMessage;
	public String emailAddress;
}
