/*
 * Starts a JDK HttpServer on a loopback port and fetches from it with HttpDataRetriever.retrieve:
 * a plain body, a relative redirect, a request that keeps only the first bytes, and a body sent
 * without Content-Length. Each context writes its reply and closes the exchange. The server is
 * stopped in finally, so a failed assertion does not leave it running.
 */
package com.obmelia.drmagent.v2.internal;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRetrievalTest {

    @Test
    public void retrieverFetchesThroughApacheClient() throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress when the URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/m3u8", exchange -> {
            byte[] body = "#EXTM3U\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/chunked", exchange -> {
            byte[] body = "#EXTM3U\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, 0);   // chunked, no Content-Length
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "m3u8");   // relative to the request
            // A length of -1 tells HttpServer the response has no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/m3u8");
            // A limit of 0 gets the whole body, as the assertion shows; the final argument is
            // false in every request here.
            HttpDataRetriever.RetrievalResult result = HttpDataRetriever.retrieve(
                    new HttpDataRetriever.RetrievalRequest("test", HttpDataRetriever.HttpMethod.GET, url, 0, false), null);
            assertEquals("#EXTM3U\n", new String(result.data, StandardCharsets.UTF_8));

            result = HttpDataRetriever.retrieve(new HttpDataRetriever.RetrievalRequest(
                    "moved", HttpDataRetriever.HttpMethod.GET, new URL(url, "moved"), 0, false), null);
            assertEquals("#EXTM3U\n", new String(result.data, StandardCharsets.UTF_8));
            // The first redirect entry is the URL the redirect led to, the relative Location
            // resolved against the /moved request.
            assertEquals(url, result.redirects.get(0));

            // The server sends the whole body; only the requested bytes are kept
            result = HttpDataRetriever.retrieve(new HttpDataRetriever.RetrievalRequest(
                    "head", HttpDataRetriever.HttpMethod.GET, url, 3, false), null);
            // With a limit of 3 only the first three bytes of the eight-byte body are kept.
            assertEquals("#EX", new String(result.data, StandardCharsets.UTF_8));

            result = HttpDataRetriever.retrieve(new HttpDataRetriever.RetrievalRequest(
                    "chunked", HttpDataRetriever.HttpMethod.GET, new URL(url, "chunked"), 0, false), null);
            assertEquals("#EXTM3U\n", new String(result.data, StandardCharsets.UTF_8));
        } finally {
            // A delay of 0 stops the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }
}
