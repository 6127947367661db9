/*
 * Turns a service prefix and a path into a full backend URL: the common parameters (device id,
 * then service code) come first, then the caller's parameters, and every key and value is
 * percent-encoded as UTF-8. send opens the connection and switches to the accept-all setup only
 * when the IgnoreCertificates preference is "true". It posts the body if there is one and returns
 * the response body decoded as UTF-8. Each instance holds only the common-parameter switch, so it
 * can be configured on its own.
 */
package com.taldelin.core.http;

import com.taldelin.HBOApplication;
import com.taldelin.support.AppConfig;
import com.taldelin.support.keys.ApiKeys;
import com.taldelin.utils.AppSettings;
import com.taldelin.utils.PrefsUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Builds the URLs of the app's backend services under the app's server (AppConfig.getServerName)
 * and sends the requests. Unless turned off, each URL carries the common parameters: the device
 * id and the service code.
 */
public class HttpClient2
{
	/**
	 * Read on every buildUrl call, so a change affects only URLs built afterwards.
	 */
	private boolean appendCommonParams = true;

	public void setAppendCommonParams(boolean append)
	{
		appendCommonParams = append;
	}

	public String buildUserUrl(String path, Map<String, String> params)      { return buildUrl("/user", path, params); }
	public String buildDeviceUrl(String path, Map<String, String> params)    { return buildUrl("/device", path, params); }
	public String buildGostUrl(String path, Map<String, String> params)      { return buildUrl("/gost", path, params); }
	public String buildReportingUrl(String path, Map<String, String> params) { return buildUrl("/reporting", path, params); }
	public String buildPlaybackUrl(String path, Map<String, String> params)  { return buildUrl("/playback", path, params); }
	public String buildSignInUrl(String path, Map<String, String> params)    { return buildUrl("/signin", path, params); }

	/** A content URL: the path alone, without query parameters. */
	public String buildContentUrl(String path)
	{
		return AppConfig.getInstance().getServerName() + "/content" + path;
	}

	private String buildUrl(String service, String path, Map<String, String> params)
	{
		// LinkedHashMap keeps insertion order, so the common parameters come first; a caller's
		// parameter with the same key replaces the common value but keeps its early position.
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (appendCommonParams)
		{
			query.put(ApiKeys.UDID, AppSettings.getDeviceId());
			query.put(ApiKeys.SERVICE_CODE, AppConfig.getInstance().getServiceCode());
		}
		if (params != null)
		{
			query.putAll(params);
		}
		StringBuilder url = new StringBuilder(AppConfig.getInstance().getServerName() + service + path);
		char separator = '?';
		try
		{
			for (Map.Entry<String, String> param : query.entrySet())
			{
				// A null value is written as an empty one, giving "key=".
				String value = param.getValue() == null ? "" : URLEncoder.encode(param.getValue(), "UTF-8");
				url.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(value);
				separator = '&';
			}
		}
		catch (IOException e)
		{
			// Every Java platform supports UTF-8, so this branch is not expected; it turns the
			// checked exception into an unchecked one.
			throw new IllegalStateException(e);
		}
		return url.toString();
	}

	/** Sends a GET when postData is null, else a POST of it; returns the answer's text. */
	public String send(String url, String postData, String contentType) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			if (connection instanceof HttpsURLConnection
					&& "true".equalsIgnoreCase(PrefsUtils.getValue(HBOApplication.getAppContext(), "IgnoreCertificates")))
			{
				trustAll((HttpsURLConnection) connection);
			}
			// Allows 20 seconds for connecting and 20 seconds for reading.
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			// The method, doOutput and the body must be set before getResponseCode, which sends
			// the request.
			if (postData != null)
			{
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				OutputStream out = connection.getOutputStream();
				out.write(postData.getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			// A 4xx or 5xx status ends in an IOException that carries the status and the URL;
			// HttpTask retries on IOException while it has attempts left.
			if (status >= 400)
			{
				throw new IOException("HTTP " + status + " from " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies the body in 4096-byte chunks until read reports the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; )
			{
				text.write(buffer, 0, n);
			}
			in.close();
			return text.toString("UTF-8");
		}
		finally
		{
			// Runs on success and on every exception, so the connection is released either way.
			connection.disconnect();
		}
	}

	/** The "Ignore certificates" setting: accept any server certificate and host name. */
	private static void trustAll(HttpsURLConnection connection) throws IOException
	{
		TrustManager trustAll = new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		};
		try
		{
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] {trustAll}, null);
			// Only this connection gets the new socket factory and host name verifier; other
			// connections keep the defaults.
			connection.setSSLSocketFactory(context.getSocketFactory());
			connection.setHostnameVerifier((host, session) -> true);
		}
		catch (GeneralSecurityException e)
		{
			// Wrapped so that callers of send deal only with IOException.
			throw new IOException(e);
		}
	}
}
