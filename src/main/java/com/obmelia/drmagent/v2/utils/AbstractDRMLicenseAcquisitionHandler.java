package com.obmelia.drmagent.v2.utils;

import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMLicenseAcquisitionHandler;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.HTTPConnectionHelper;
import com.obmelia.drmagent.v2.InstallEntitlementRequest;
import com.obmelia.drmagent.v2.InstallEntitlementResponse;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.internal.streams.StreamBufferUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

/**
 * A DRM rights acquisition handler performs all the work required to
 * acquire and install a license.
 * 
 * It performs the full HTTP exchange using confidential data found in the
 * challenge to acquire the DRM license from the Rights Issuer.  Then it
 * installs the DRM license.
 * 
 */
public abstract class AbstractDRMLicenseAcquisitionHandler implements DRMLicenseAcquisitionHandler {
	
	/**
	 * Log tag shared by every subclass, so subclass log lines also appear under this name.
	 */
	public static String TAG = "AbstractDRMLicenseAcquisitionHandler";
	
	protected DRMScheme mDRMScheme;
	
	protected URL mRiURL;
	
	protected DRMContent mDRMContent;
	
	protected boolean mPendingActivationCancelled = false;
	
	protected DRMAgent mDRMAgent;
	
	/**
	 * Both arguments are checked for null here, so later code uses mDRMAgent and mDRMScheme
	 * without null checks.
	 */
	public AbstractDRMLicenseAcquisitionHandler(DRMAgent drmAgent, DRMScheme drmScheme) {
		
		DRMUtilities.checkNotNull("drmAgent", drmAgent);
		DRMUtilities.checkNotNull("drmScheme", drmScheme);
		
		mDRMAgent = drmAgent;
		mDRMScheme = drmScheme;
	}
	
	@Override
	public final DRMScheme getRequiredDRMScheme() {
		return mDRMScheme;
	}
	
	/**
	 * Hook method to allow setting DRM specific HTTP headers
	 * @param http the HTTP post or get object
	 */
	void setupDRMSpecificHttpHeaders(HttpRequestBase http) {}
	
	/**
	 * The URL set through setRightsIssuerURL wins over initialLicenseURL, and the request type
	 * depends on the content's scheme, not on mDRMScheme.
	 */
	@Override
	public void acquireLicense(DRMContent drmContent, URL initialLicenseURL, String challenge) {

		// It is possible that initialLicenseURL has been set using setRightsIssuerURL()
		// If so then use this URL rather than the initialLicenseURL
		URL licenseURL = rewriteURL( drmContent.getDRMScheme() == DRMScheme.PLAYREADY ? HTTPConnectionHelper.RequestType.PLAYREADY_LICENSE_ACQUISITION : HTTPConnectionHelper.RequestType.WMDRM_LICENSE_ACQUISITION, mRiURL != null ? mRiURL : initialLicenseURL );
		
		DRMUtilities.logDebug(TAG, "Rights Acquisition URL: " + licenseURL);
		DRMUtilities.logDebug(TAG, "Challenge: " + challenge);
		
		// Stored before the request so processResponse in a subclass can rebuild a challenge from
		// the same content.
		setDRMContent(drmContent);
		
		// Grab an HttpClient instance
		HttpClient client = DRMUtilities.getHttpClient(mDRMAgent.getDRMAgentConfiguration().isHttpsTrustAllSSLCertificates());
		
		// Set up the client
		setupClient(client, licenseURL);
		
		try {
		
			// Create our post object
			HttpPost post = new HttpPost(licenseURL.toURI());
			// Helper setup runs before the scheme headers, so the scheme headers replace any
			// SOAPAction or Content-type the helper set.
			setupRequest(licenseURL, post);
			
			// Setup the DRM specific headers
			setupDRMSpecificHttpHeaders(post);
			
			post.setEntity(new StringEntity(challenge));
			
			// The cancel flag is only checked at these points; a cancel during client.execute
			// takes effect only after the response arrives.
			if (isCancelled())  {
				DRMUtilities.logDebug(TAG, "Request cancelled, bailing out");
				return;
			}

			long requestStart = System.currentTimeMillis();
			
			// A non-200 status returns normally here; only I/O or protocol failures throw and
			// reach the catch below.
			HttpResponse response = client.execute(post);
			
			long requestEnd = System.currentTimeMillis();
			
			// Times are wall-clock milliseconds, so an adjusted system clock can give a negative
			// or inflated duration.
			requestComplete(requestEnd - requestStart, response.getStatusLine().getStatusCode());
			
			// Pass response to connection helper
			processResponse(licenseURL, response);
			
			// Here cancelled() is called, but the cancel before sending above returns without
			// calling it.
			if (isCancelled()) {
				DRMUtilities.logDebug(TAG, "Acquisition cancelled on user request, not evaluating response");
				releaseEntity(response);
				cancelled();
				return;
			}
			
			if(response.getStatusLine().getStatusCode() == 200) {
				
				// Decode response
				InputStream responseStream = response.getEntity().getContent();
				
				ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
				try {
					// The body is fully buffered because it is used twice, once as a string for
					// inspection and once as bytes for installation.
					StreamBufferUtils.copyStream(responseStream, byteOutputStream, 0, 16192);
				}
				finally {
					// Releases the connection even if copying fails, before the stream itself is
					// closed.
					response.getEntity().consumeContent();
					responseStream.close();
				}

				// The response as a string
				String responseString = new String(byteOutputStream.toByteArray());
				DRMUtilities.logDebug(TAG, "Received license response: " + responseString);
				
				// Runs before installation, so a subclass can inspect the body or cancel before
				// anything is installed.
				processBodyResponse(responseString);
				
				if (isCancelled()) {
					cancelled();
					return;
				}
					
				byte[] responseData = byteOutputStream.toByteArray();
				
				// Create the install entitlement request
				InstallEntitlementRequest request = new InstallEntitlementRequest(InstallEntitlementRequest.InstallEntitlementRequestType.PR_LICENSE_RESPONSE, new ByteArrayInputStream(responseData));
						
				// Install the license!
				InstallEntitlementResponse installEntitlementResponse = mDRMAgent.installEntitlement(request);
				
				DRMUtilities.logDebug(TAG, "Install entitlement response: " + installEntitlementResponse.getInstallEntitlementResponseType());
				
				// Any other response type ends silently, with neither licenseInstalled nor error
				// called.
				switch ( installEntitlementResponse.getInstallEntitlementResponseType() ) {
				case SUCCESS:
					licenseInstalled();
					break;
					
				case LICENSE_ACKNOWLEDGEMENT_REQUESTED:
					
					String acknowledgementMessage = new String(installEntitlementResponse.getInstallEntitlementResponseBuffer());
					
					// licenseInstalled is only reached after this returns, which in synchronous
					// mode is after the acknowledgement exchange finishes.
					licenseAcknowledgementRequested(licenseURL,  acknowledgementMessage);
					
					// The license is installed; the acknowledgement is only a follow-up
					licenseInstalled();
					break;
					
				default:
					break;
				}
			} else {
				DRMUtilities.logError(TAG, "Error received from remote server: " + response.getStatusLine().getStatusCode());
				releaseEntity(response);
				// No separator is added, so status 404 gives the message "Error received from
				// remote server404".
				error("Error received from remote server" + response.getStatusLine().getStatusCode(), null); 
			}
		} catch (Exception e) {
			DRMUtilities.logErrorWithCause(TAG, e.getMessage(), e);
			error(e.getMessage(), e);
		}
	}
	
	/**
	 * Notification triggered when an acknowledgement request needs to be sent to the Rights Issuer.
	 * @param url the rights issuer url
	 * @param acknowledgementMessage the acknowledgement request
	 */
	protected void licenseAcknowledgementRequested(URL url, String acknowledgementMessage) {}
	
	/**
	 * Notification triggered when the license has been acknowledged successfully.
	 */
	protected void licenseAcknowledged() {}
	
	/**
	 * Returns a URL which, by default, will be the same as the URL passed in but provides a hook whereby the URL can be modified
	 * (e.g. by adding request specific query params).
	 * @param type the type of request (license acquisition, acknowledgement or custom)
	 * @param url the URL 
	 * @return the URL to use
	 */
	protected URL rewriteURL(HTTPConnectionHelper.RequestType type, URL url) {
		// With no global connection helper set, the URL is used unchanged.
		return DRMUtilities.connectionHelper != null ? DRMUtilities.connectionHelper.rewriteURL(type, url) : url;
	}
	
	/**
	 * Calls the HTTP connection helper setupRequest().
	 * @param url
	 * @param drmRequest
	 */
	protected void setupRequest(URL url, HttpRequestBase drmRequest) {
		if (DRMUtilities.connectionHelper != null) {
			DRMUtilities.connectionHelper.setupRequest(drmRequest, url);
		}
	}
	
	/**
	 * Calls the HTTP connection helper setupClient().
	 * @param url
	 * @param client
	 */
	protected void setupClient(HttpClient client, URL url) {
		if (DRMUtilities.connectionHelper != null) {
			DRMUtilities.connectionHelper.setupClient(client, url);
		}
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
	

	/**
	 * Hook for inspecting the body of a successful license response before it is installed.
	 * @param response the response body
	 */
	protected void processBodyResponse(String response) {
	}

	/**
	 * The flag is never reset, so once cancelled this handler stops every later acquisition too.
	 */
	protected boolean isCancelled() {
		return mPendingActivationCancelled;
	}
	
	/**
	 * The operation has been cancelled. You might want to check before calling this if the handler has been cancelled, as it may
	 * not make sense to call this if it hasn't.
	 */
	protected void cancelled() {
	}
	
	protected void cancel() {
		mPendingActivationCancelled = true;
	}
	
	/**
	 * Notification triggered when the license has been installed.
	 */
	public void licenseInstalled() {
	}
	
	/**
	 * Notification triggered when an error occurred during the process.
	 * @param message the error message
	 * @param cause the exception if known
	 */
	protected void error(String message, Exception cause) {
		if (cause != null) {
			DRMUtilities.logErrorWithCause(TAG, "Error occurred during license acquisition: " + cause.getMessage(), cause);
		}
		else {
			DRMUtilities.logError(TAG, "Error occurred during license acquisition");
		}
	}
	
	/**
	 * Notification triggered after the request has been complete.
	 * @param requestTime the time in milliseconds for the request
	 * @param statusCode the HTTP status code of the response
	 */
	protected void requestComplete(long requestTime, int statusCode) {
	}
	
	/**
	 * Overrides the license URL for every later acquireLicense call until it is set again, null
	 * restoring the passed-in URL.
	 */
	public void setRightsIssuerURL(URL url) {
		mRiURL = url;
	}
	
	private void setDRMContent(DRMContent drmContent) {
		mDRMContent = drmContent;
	}
	
	private static void releaseEntity(HttpResponse response) {
		if (response.getEntity() != null) {
			try {
				response.getEntity().consumeContent();
			} catch (IOException e) {
				DRMUtilities.logErrorWithCause(TAG, e.getMessage(), e);
			}
		}
	}
}
