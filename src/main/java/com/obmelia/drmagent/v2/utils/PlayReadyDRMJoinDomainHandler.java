package com.obmelia.drmagent.v2.utils;

import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.HTTPConnectionHelper;
import com.obmelia.drmagent.v2.InstallEntitlementRequest;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.streams.StreamBufferUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

/**
 * PlayReady implementation of the join domain handler.
 */
public class PlayReadyDRMJoinDomainHandler {
	  
	public static String TAG = "PlayReadyDRMJoinDomainHandler";

	public static final String SOAP_ACTION_HEADER_NAME = "SOAPAction";
	
	public static final String SOAP_ACTION_JOIN_DOMAIN_HEADER_VALUE = "http://schemas.microsoft.com/DRM/2007/03/protocols/JoinDomain";
	
	public static final String SOAP_ACTION_LEAVE_DOMAIN_HEADER_VALUE = "http://schemas.microsoft.com/DRM/2007/03/protocols/LeaveDomain";
	
	public static final String CONTENT_TYPE_SOAP_HEADER_NAME = "Content-type";
	
	public static final String CONTENT_TYPE_SOAP_HEADER_VALUE_PLAYREADY = "text/xml";
	
	protected boolean mPendingActivationCancelled = false;
	
	/**
	 * The DRM Agent
	 */
	protected DRMAgent mDRMAgent;

	/**
	 * The agent comes from the global factory; the check fails construction if no agent is
	 * available.
	 */
	public PlayReadyDRMJoinDomainHandler() {
		mDRMAgent = DRMAgent.DRMAgentFactory.getInstance();
		DRMUtilities.checkNotNull("drmAgent", mDRMAgent);
	}

	/**
	 * Each header is removed before it is added, so calling this more than once or after a helper
	 * has set them leaves exactly one value each.
	 */
	void setupDRMSpecificHttpHeaders(HttpRequestBase http) {
		// remove any existing first
		http.removeHeaders(CONTENT_TYPE_SOAP_HEADER_NAME);
		// add back
		http.addHeader(CONTENT_TYPE_SOAP_HEADER_NAME, CONTENT_TYPE_SOAP_HEADER_VALUE_PLAYREADY);
		// remove any existing first
		http.removeHeaders(SOAP_ACTION_HEADER_NAME);
		// add back the JoinDomain header
		http.addHeader(SOAP_ACTION_HEADER_NAME, SOAP_ACTION_JOIN_DOMAIN_HEADER_VALUE);
	}

	protected void setupClient(HttpClient client, URL url) {
		if (DRMUtilities.connectionHelper != null) {
			DRMUtilities.connectionHelper.setupClient(client, url);
		}
	}
	
	protected void setupRequest(URL url, HttpRequestBase drmRequest) {
		if (DRMUtilities.connectionHelper != null) {
			DRMUtilities.connectionHelper.setupRequest(drmRequest, url);
		}
	}
		  
	/**
	 * Runs synchronously on the calling thread, and failures are reported through error rather
	 * than thrown.
	 */
	public void joinDomain( URL url, String challenge) {

		URL licenseURL = rewriteURL(HTTPConnectionHelper.RequestType.PLAYREADY_JOIN_DOMAIN, url);
		
		DRMUtilities.logDebug(TAG, "Domain Controller URL: " + licenseURL);
		DRMUtilities.logDebug(TAG, "Join Domain Challenge: " + challenge);
		
		// Grab an HttpClient instance
		HttpClient client = DRMUtilities.getHttpClient( DRMAgent.DRMAgentFactory.getInstance().getDRMAgentConfiguration().isHttpsTrustAllSSLCertificates());
		
		// Set up the client
		setupClient(client, licenseURL);
		
		try {
		
			// Create our post request
			HttpPost post = new HttpPost( licenseURL.toURI() );
			setupRequest(licenseURL, post);
			
			// Setup DRM specific headers
			setupDRMSpecificHttpHeaders(post);
			
			// Set the challenge data as the entity of the request
			post.setEntity( new StringEntity(challenge) );
			
			// The cancel flag is never reset, so once cancel is called every later join on this
			// handler returns here.
			if (isCancelled())  {
				DRMUtilities.logDebug(TAG, "Request cancelled, bailing out");
				return;
			}
			
			long requestStart = System.currentTimeMillis();
			
			HttpResponse response = client.execute(post);
			
			long requestEnd = System.currentTimeMillis();
			
			requestComplete(requestEnd - requestStart, response.getStatusLine().getStatusCode());
			
			// Pass response to connection helper
			processResponse(licenseURL, response);
			
			if (isCancelled()) {
				DRMUtilities.logDebug(TAG, "Join Domain cancelled on user request, not evaluating response");
				cancelled();
				return;
			}
			
			// Get entity content
			InputStream responseStream = response.getEntity().getContent();
			
			// Decode content from the response stream into a byte buffer
			ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
			
			try {
				StreamBufferUtils.copyStream(responseStream, byteOutputStream, 0, 16192);
			}
			finally {
				response.getEntity().consumeContent();
				responseStream.close();
			}

			String responseString = new String(byteOutputStream.toByteArray());
			DRMUtilities.logDebug(TAG, "Received joinDomain response: " + responseString);
			
			// The result of installEntitlement is not inspected; joinDomainInstalled is called
			// whenever installation does not throw.
			if(response.getStatusLine().getStatusCode() == 200) {
		
				if (isCancelled()) {
					cancelled();
					return;
				}
				
				byte[] responseData = byteOutputStream.toByteArray();

				// Create the install entitlement request
				InstallEntitlementRequest request = new InstallEntitlementRequest(InstallEntitlementRequest.InstallEntitlementRequestType.PR_JOIN_DOMAIN_RESPONSE, new ByteArrayInputStream(responseData));

				// Install the join domain response
				mDRMAgent.installEntitlement(request);
				joinDomainInstalled();

			} else {
				DRMUtilities.logError(TAG, "JoinDomain Error received from remote server: " + response.getStatusLine().getStatusCode());
				// No separator is added between the text and the status code, for example
				// "...server500".
				error("JoinDomain Error received from remote server" + response.getStatusLine().getStatusCode(), null); 
			}
		} catch (Exception e) {
			DRMUtilities.logErrorWithCause(TAG, e.getMessage(), e);
			error(e.getMessage(), e);
		}
	}
	
	protected URL rewriteURL(HTTPConnectionHelper.RequestType type, URL url) {
		return DRMUtilities.connectionHelper != null ? DRMUtilities.connectionHelper.rewriteURL(type, url) : url;
	}
	
	protected boolean isCancelled() {
		return mPendingActivationCancelled;
	}
	
	protected void cancel() {
		mPendingActivationCancelled = true;
	}
	
	/**
	 * The operation has been cancelled. You might want to check before calling this if the handler has been cancelled, as it may
	 * not make sense to call this if it hasn't.
	 */
	protected void cancelled() {
	}
	
	protected void requestComplete(long requestTime, int statusCode) {
	}
	
	/**
	 * Calls the HTTP connection helper processResponse().
	 * @param url
	 * @param response
	 */
	protected void processResponse(URL url, HttpResponse response) {
		if (DRMUtilities.connectionHelper != null) {
			DRMUtilities.connectionHelper.processResponse(response, url);
		}
	}
	
	protected void joinDomainInstalled() {
	}
	
	protected void error(String message, Exception cause) {
		if (cause != null) {
			DRMUtilities.logErrorWithCause(TAG, "Error occurred during join domain" + ": " + cause.getMessage(), cause);
		}
		else {
			DRMUtilities.logError(TAG, "Error occurred during join domain");
		}
	}
}
