/*
 * Turns a JSON login response into a LoginDetails object by reading fields from its nested
 * clientLoginRequest object; each field is copied only when its key is present, so an absent key
 * leaves whatever value LoginDetails starts with.
 */
package com.taldelin.login;

import com.taldelin.support.content.LoginDetails;
import org.json.JSONException;
import org.json.JSONObject;

public class AffiliateLoginParser {
	public AffiliateLoginParser() {
	}
	
	public LoginDetails parseLoginDetails(String responseText){
        LoginDetails details = new LoginDetails();
        try{
            JSONObject jObj = new JSONObject(responseText);
            // The nested clientLoginRequest object replaces the outer one; a response without it
            // throws JSONException, caught below, so nothing gets set.
            jObj = jObj.getJSONObject("clientLoginRequest");
            if(jObj.has("loginStatus")){
                details.loginStatus = jObj.getString("loginStatus");
            }
            if(jObj.has("affiliateCode")){
                details.affiliateCode = jObj.getString("affiliateCode");
            }
            if(jObj.has("affiliateAccountId")){
                details.affiliateAccountId = jObj.getString("affiliateAccountId");
            }
            if(jObj.has("masterUserTkey")){
                details.masterUserTkey = jObj.getString("masterUserTkey");
            }
            if(jObj.has("affiliateErrorCode")){
                details.affiliateErrorCode = jObj.getString("affiliateErrorCode");
            }
            if(jObj.has("affiliateErrorMessage")){
                details.affiliateErrorMessage = jObj.getString("affiliateErrorMessage");
            }
            if(jObj.has("emailAddress")){
                details.emailAddress = jObj.getString("emailAddress");
            }
        } catch (JSONException e) {
        }
        // If parsing fails partway, fields read before the failure stay set.
        return details;
    }
}
