package com.taldelin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the PlayReady licence server and domain controller the DRM agent talks to, on a
 * free localhost port. It always refuses: every request gets HTTP 500 with a SOAP fault, which
 * the SDK reads as a refusal (PlayReadySoapError). The fault's StatusCode is not
 * DRM_E_DOMAIN_REQUIRED (0x8004c605), so a refused licence request does not lead to a domain join.
 *
 * Paths: POST /rightsmanager.asmx (SOAPAction AcquireLicense or AcknowledgeLicense);
 * POST /domain (SOAPAction JoinDomain or LeaveDomain); GET /revocation (revocation data update,
 * for RevocationDataRetriever.revocationUrl).
 */
public class DrmLicenseServer extends LoopbackServer
{
	private static DrmLicenseServer current;


	private DrmLicenseServer() throws IOException
	{
	}

	/** Starts the server (replacing a running one); returns its base URL, e.g. http://127.0.0.1:port. */
	public static synchronized String start()
	{
		stop();
		current = open(DrmLicenseServer::new);
		return current.url();
	}

	public static synchronized void stop()
	{
		current = close(current);
	}

	@Override
	void handle(HttpExchange exchange) throws IOException
	{
		try (InputStream in = exchange.getRequestBody())
		{
			// The licence challenge is read and discarded unparsed, and a fault always follows,
			// whereas a real PlayReady server parses the challenge and may return a licence.
			in.readAllBytes();
		}
		String action = exchange.getRequestHeaders().getFirst("SOAPAction");
		action = action != null ? action.replace("\"", "") : null;
		String what = action != null ? action.substring(action.lastIndexOf('/') + 1)
				: exchange.getRequestURI().getPath().startsWith("/revocation") ? "Revocation data" : "Request";
		byte[] fault = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
				+ "<faultcode>soap:Server</faultcode>"
				+ "<faultstring>" + what + " refused</faultstring>"
				+ "<detail><Exception><StatusCode>0x8004c600</StatusCode></Exception></detail>"
				+ "</soap:Fault></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(500, fault.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(fault);
		}
	}
}
