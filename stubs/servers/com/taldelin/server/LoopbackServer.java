package com.taldelin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the stand-in servers share: an HTTP server on a free loopback port that hands every
 * request to handle.
 */
abstract class LoopbackServer
{
	private final HttpServer server;
	/**
	 * Runs the requests one at a time, off the server's dispatcher thread: stopping the server
	 * waits for that thread, and a request may be waiting for the lock that the stopping caller holds.
	 */
	private final ExecutorService requests = Executors.newSingleThreadExecutor(run -> {
		Thread thread = new Thread(run, "loopback-requests");
		thread.setDaemon(true);
		return thread;
	});

	LoopbackServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(requests);
		server.start();
	}

	abstract void handle(HttpExchange exchange) throws IOException;

	/** The base URL, e.g. http://127.0.0.1:port. */
	String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Makes and starts a server. */
	static <T extends LoopbackServer> T open(Callable<T> make)
	{
		try
		{
			return make.call();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Stops a server, if there is one; returns null, for the field that held it. */
	static <T extends LoopbackServer> T close(LoopbackServer running)
	{
		if (running != null)
		{
			running.server.stop(0);
			running.requests.shutdown();
		}
		return null;
	}

	/** The name=value pairs of a query or form body, decoded. */
	static Map<String, String> form(String text)
	{
		Map<String, String> values = new HashMap<String, String>();
		if (text != null && !text.isEmpty())
		{
			for (String pair : text.split("&"))
			{
				int eq = pair.indexOf('=');
				values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}
}
