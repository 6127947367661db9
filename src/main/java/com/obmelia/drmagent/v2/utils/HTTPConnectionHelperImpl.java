/*
 * Supplies a connection helper that changes nothing: every URL is returned unchanged and clients,
 * requests and responses are left untouched, so handlers using it behave as if no helper were set.
 */
package com.obmelia.drmagent.v2.utils;

import com.obmelia.drmagent.v2.HTTPConnectionHelper;

import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Implementation of HTTPConnectionHelper that has placeholders which do nothing
 */
public class HTTPConnectionHelperImpl implements HTTPConnectionHelper {

	public static final String TAG = "HTTPConnectionHelperImpl";

	@Override
	public void processResponse(HttpResponse response, URL url) {
	}

	@Override
	public URL rewriteURL(RequestType type, URL url) {
		// The argument itself is returned for every request type, so handlers target exactly the
		// URL they were given.
		return url;
	}

	@Override
	public void setupClient(HttpClient client, URL url) {
	}

	@Override
	public void setupRequest(HttpRequestBase request, URL url) {
	}
	
}
