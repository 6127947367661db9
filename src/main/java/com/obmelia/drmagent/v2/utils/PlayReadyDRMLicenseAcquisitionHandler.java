/*
 * Acquires PlayReady licenses through the base handler's POST-and-install flow, adding SOAP
 * headers for acquisition. Its response hook checks HTTP 500 replies: if the SOAP fault reports
 * that a domain is required, the DRM agent joins the domain and acquireLicense runs again with a
 * fresh challenge from the stored content. When installation asks for an acknowledgement, the
 * acknowledgement message is POSTed with its own headers, either on the caller's thread or on a
 * new one. The shared cancel flag is checked before each request is sent and after each response
 * arrives.
 */
package com.obmelia.drmagent.v2.utils;

import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.HTTPConnectionHelper;
import com.obmelia.drmagent.v2.JoinDomainRequest;
import com.obmelia.drmagent.v2.PlayReadySoapError;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.streams.StreamBufferUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

/**
 * PlayReady implementation of the license acquisition handler.
 * 
 */
public class PlayReadyDRMLicenseAcquisitionHandler extends AbstractDRMLicenseAcquisitionHandler {
	  
	public static final String SOAP_ACTION_HEADER_NAME = "SOAPAction";
	
	public static final String SOAP_ACTION_LICENSE_ACQUISITION_HEADER_VALUE = "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense";
	
	public static final String SOAP_ACTION_LICENSE_ACKNOWLEDGEMENT_HEADER_VALUE = "http://schemas.microsoft.com/DRM/2007/03/protocols/AcknowledgeLicense";
	
	public static final String CONTENT_TYPE_SOAP_HEADER_NAME = "Content-type";
	
	public static final String CONTENT_TYPE_SOAP_HEADER_VALUE_PLAYREADY = "text/xml";

	/**
	 * Defaults to false, so the acknowledgement exchange finishes before acquireLicense calls
	 * licenseInstalled.
	 */
	private boolean acknowledgeLicenseAsynchronously = false;

	public PlayReadyDRMLicenseAcquisitionHandler() {
		super(DRMAgent.DRMAgentFactory.getInstance(), DRMScheme.PLAYREADY);
	}

	/**
	 * The base flow calls setupRequest before this method, so removing first replaces any
	 * SOAPAction or Content-type a connection helper added instead of sending duplicates.
	 */
	@Override
	final void setupDRMSpecificHttpHeaders(HttpRequestBase http) {
		// remove acquisition related headers first
		http.removeHeaders(SOAP_ACTION_HEADER_NAME);
		http.removeHeaders(CONTENT_TYPE_SOAP_HEADER_NAME);
		// add acquisition related headers
		http.addHeader(SOAP_ACTION_HEADER_NAME, SOAP_ACTION_LICENSE_ACQUISITION_HEADER_VALUE);
		http.addHeader(CONTENT_TYPE_SOAP_HEADER_NAME, CONTENT_TYPE_SOAP_HEADER_VALUE_PLAYREADY);
	}
		
	/**
	 * Same replace-then-add pattern as the acquisition headers, but with the acknowledgement
	 * action; used only by the acknowledgement request.
	 */
	final void setupLicenseAcknowledgementHeaders(HttpRequestBase http) {
		// remove acknowledgement related headers first
		http.removeHeaders(SOAP_ACTION_HEADER_NAME);
		http.removeHeaders(CONTENT_TYPE_SOAP_HEADER_NAME);
		// add acknowledgement request headers
		http.addHeader(SOAP_ACTION_HEADER_NAME, SOAP_ACTION_LICENSE_ACKNOWLEDGEMENT_HEADER_VALUE);
		http.addHeader(CONTENT_TYPE_SOAP_HEADER_NAME, CONTENT_TYPE_SOAP_HEADER_VALUE_PLAYREADY);
	}
	
	/**
	 * Determines whether License Acknowledgements should be sent synchronously or asynchronously. 
	 * @return true when sent asynchronously, false when sent synchronously (default).
	 */
	public boolean isAcknowledgeLicenseAsynchronously() {
		return acknowledgeLicenseAsynchronously;
	}
	
	/**
	 * Determines whether License Acknowledgements should be sent synchronously or asynchronously.
	 * @param acknowledgeLicenseAsynchronously true to send the acknowledgement asynchronously, false to send it synchronously (default).
	 */
	public void setAcknowledgeLicenseAsynchronously(
			boolean acknowledgeLicenseAsynchronously) {
		// The flag is read each time an acknowledgement is requested, so a change applies only to
		// later acknowledgements.
		this.acknowledgeLicenseAsynchronously = acknowledgeLicenseAsynchronously;
	}
	
	/**
	 * Replaces the base hook rather than extending it, so the connection helper's processResponse
	 * is never called for this handler.
	 */
	@Override
	protected void processResponse(URL url, HttpResponse response) {
		
		try {
			
			int statusCode = response.getStatusLine().getStatusCode();
			
			// Only 500 replies are read here; any other status is left for the caller to evaluate.
			if (statusCode == 500) {
				
				// Attempt to grab error message from the response stream
				InputStream responseStream = response.getEntity().getContent();
				
				ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
				
				try {
					StreamBufferUtils.copyStream(responseStream, byteOutputStream, 0, 16192);
				}
				finally {
					// The stream is only closed here; for acquisition, the base flow then sees
					// status 500 and releases the entity on its error path.
					responseStream.close();
				}

				String responseString = new String(byteOutputStream.toByteArray());
				DRMUtilities.logDebug(TAG, "Received license response: " + responseString);
				
				// Check for join domain required
				PlayReadySoapError err = new PlayReadySoapError(responseString);
				
				// Runs for every 500 fault, before the domain-required check.
				processError(err);
					
				// The null check covers faults without a status code, and the exact string
				// comparison means only this precise text starts a join.
				if (err.getStatusCode() != null && err.getStatusCode().equals("0x8004c605")) { // DRM_E_DOMAIN_REQUIRED
					DRMUtilities.logDebug(TAG, "License response contains 0x8004c605 (DRM_DOMAIN_REQUIRED)");
					
					// The whole fault body becomes the join-domain request input.
					byte[] responseData = byteOutputStream.toByteArray();

					if (joinDomainRequired(responseData, null)) {
						
						// Join domain worked, now perform license acquisition by calling
						// the acquireLicense() method again
						
						// Build appropriate challenge
						String challenge = mDRMContent.retrieveChallenge(mDRMContent.getDRMScheme());
						// Relies on mDRMContent set by the acquireLicense call in progress. If
						// setRightsIssuerURL was used, the base method ignores this url. Each
						// further domain-required reply starts another join-and-acquire round, and
						// once the nested call returns, the outer acquireLicense still sees status
						// 500 and takes its error path.
						acquireLicense(mDRMContent, url, challenge);
					}
				}
			}
		} catch (Exception e) {
			// Catching here keeps join-domain failures out of the caller's try block; they reach
			// error() and the caller carries on with the response.
			DRMUtilities.logErrorWithCause(TAG, e.getMessage(), e);
			error(e.getMessage(), e);
		}
	}
	
	/**
	 * Hook for inspecting any parsed 500 fault; does nothing by default.
	 */
	protected void processError(PlayReadySoapError err) {
	}
	
	@Override
	protected void licenseAcknowledgementRequested(final URL url, final String acknowledgementMessage) {

		Runnable acknowledgement = new Runnable() {

			@Override
			public void run() {

				// url is the already rewritten acquisition URL, rewritten again here for the
				// acknowledgement request type.
				URL laURL = rewriteURL(HTTPConnectionHelper.RequestType.PLAYREADY_LICENSE_ACKNOWLEDGEMENT, url);

				DRMUtilities.logDebug(TAG, "License Acknowledgement URL: " + laURL);
				DRMUtilities.logDebug(TAG, "License Acknowledgement Message: " + acknowledgementMessage);

				// Grab an HttpClient instance
				HttpClient client = DRMUtilities.getHttpClient( DRMAgent.DRMAgentFactory.getInstance().getDRMAgentConfiguration().isHttpsTrustAllSSLCertificates() );

				// Set up the client
				setupClient(client, laURL);

				try {

					// Create our post object
					HttpPost post = new HttpPost( laURL.toURI() );
					setupRequest(laURL, post);

					// Setup the DRM specific headers
					setupLicenseAcknowledgementHeaders(post);

					post.setEntity( new StringEntity(acknowledgementMessage) );


					// Checked after the request is built but before it is sent, so a cancel at
					// this point sends nothing and calls no hook.
					if (isCancelled())  {
						DRMUtilities.logDebug(TAG, "Request cancelled, bailing out");
						return;
					}

					long requestStart = System.currentTimeMillis();

					HttpResponse response = client.execute(post);

					long requestEnd = System.currentTimeMillis();

					requestComplete(requestEnd - requestStart, response.getStatusLine().getStatusCode());

					// Pass response to connection helper
					processResponse(laURL, response);

					// Returning here leaves the response entity unconsumed.
					if (isCancelled()) {
						DRMUtilities.logDebug(TAG, "Acknowledgement request cancelled on user request, not evaluating response");
						cancelled();
						return;
					}

					if(response.getStatusLine().getStatusCode() == 200) {

						// Decode response
						InputStream responseStream = response.getEntity().getContent();

						ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();

						try {
							StreamBufferUtils.copyStream(responseStream, byteOutputStream, 0, 16192);
						}
						finally {
							response.getEntity().consumeContent();
							responseStream.close();
						}

						String responseString = new String(byteOutputStream.toByteArray());
						DRMUtilities.logDebug(TAG, "Received acknowledgement message: " + responseString);	

						if (isCancelled()) {
							cancelled();
						} else {
							// Called only for status 200 when no cancellation happened during the
							// read.
							licenseAcknowledged();
						}

					} else {
						DRMUtilities.logError(TAG, "Error received from remote server: " + response.getStatusLine().getStatusCode());
						error("Error received from remote server" + response.getStatusLine().getStatusCode(), null); 
					}

				} catch (Exception e) {
					DRMUtilities.logErrorWithCause(TAG, e.getMessage(), e);
					error(e.getMessage(), e);
				}
			}
		};

		// In asynchronous mode, acquireLicense calls licenseInstalled while the acknowledgement
		// may still be running, and error, cancelled and licenseAcknowledged then run on the new
		// thread.
		if (acknowledgeLicenseAsynchronously) {
			new Thread(acknowledgement).start();
		} else {
			acknowledgement.run();
		}
	}
	
	/**
	 * Returns false when the agent refuses the join or any step throws, so acquisition is retried
	 * only after a successful join.
	 */
	protected boolean joinDomainRequired(byte[] acquisitionChallengeResponse, String customData) {
		DRMUtilities.logDebug(TAG, "Hit Join Domain required with customData = " + customData);
		
		boolean result = false;
		try {
			// Create a join domain request object and initialise with the rights acquisition
			// response
			JoinDomainRequest joinDomainRequest = new JoinDomainRequest(acquisitionChallengeResponse);
			
			// Set the custom data
			joinDomainRequest.setCustomData(customData);

			// Join the domain!
			result = mDRMAgent.joinDomain(joinDomainRequest);
			
		} catch (Exception e) {
			DRMUtilities.logErrorWithCause(TAG, e.getMessage(), e);
			error(e.getMessage(), e);
		}
		
		return result;
	}
}
