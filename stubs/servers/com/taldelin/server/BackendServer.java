package com.taldelin.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stands in for the app's backend (device, user/PIN/parental, reporting, keep-alive ("gost"),
 * playback-marker and content services, poster images, series passes) and for the TV providers'
 * sign-in service. It answers on a free localhost port in the formats the app's parsers read
 * and remembers what it is told. One account is held: USER / PASSWORD, with user tkey TKEY.
 *
 * Paths: GET /device/register?udid; POST /reporting/loginEvent (event=&lt;LoginEventRequest&gt;);
 * GET /gost/keepalive?udid; POST /user/&lt;tkey&gt;/pin/change (oldPin=&amp;newPin=);
 * GET /user/&lt;tkey&gt;/pin/forgot; POST /user/pin/generate?tkey&amp;email; POST /user/parental
 * (&lt;userRequest&gt;); POST /playback/markers ({"cutId","position","runtime"});
 * GET /content/faq/guest.xml and /content/faq/&lt;affiliate&gt;.xml; GET /images/&lt;name&gt; (PNG);
 * GET /streams/&lt;id&gt;.m3u8 (HLS media playlist of a catalog feature);
 * GET or POST /pass/&lt;id&gt;; POST /signin/&lt;affiliateCode&gt; (username=&amp;password=).
 */
public class BackendServer extends LoopbackServer
{
	public static final String USER = "viewer@example.com";
	public static final String PASSWORD = "secret";
	public static final String TKEY = "TK1001";

	private static BackendServer current;

	private final Map<String, String> devices = new LinkedHashMap<String, String>();
	private final List<Map<String, String>> loginEvents = new ArrayList<Map<String, String>>();
	private final Map<String, Integer> keepAlives = new HashMap<String, Integer>();
	private final Map<String, String> pins = new HashMap<String, String>();
	private final Map<String, Map<String, String>> parental = new HashMap<String, Map<String, String>>();
	private final List<String> pinMails = new ArrayList<String>();
	private final Map<String, Long> markers = new LinkedHashMap<String, Long>();
	private final Set<String> passes = new LinkedHashSet<String>();
	private final Random random = new Random();

	private BackendServer() throws IOException
	{
	}

	/** Starts a fresh server (forgetting what any earlier one was told); returns its base URL. */
	public static synchronized String start()
	{
		stop();
		current = open(BackendServer::new);
		return current.url();
	}

	public static synchronized void stop()
	{
		current = close(current);
	}

	/** Registered device ids, each with the service code it registered under. */
	public static synchronized Map<String, String> devices()       { return Collections.unmodifiableMap(new LinkedHashMap<String, String>(current.devices)); }
	/** Each login event's elements, in the order they came. */
	public static synchronized List<Map<String, String>> loginEvents() { return Collections.unmodifiableList(new ArrayList<Map<String, String>>(current.loginEvents)); }
	/** Keep-alives by device id. */
	public static synchronized Map<String, Integer> keepAlives()   { return Collections.unmodifiableMap(new HashMap<String, Integer>(current.keepAlives)); }
	/** The user's master PIN, or null. */
	public static synchronized String pin(String tkey)             { return current.pins.get(tkey); }
	/** The user's parental settings as last enabled, or null. */
	public static synchronized Map<String, String> parental(String tkey) { Map<String, String> p = current.parental.get(tkey); return p == null ? null : Collections.unmodifiableMap(p); }
	/** E-mail addresses the PIN was sent to (forgot PIN). */
	public static synchronized List<String> pinMails()             { return Collections.unmodifiableList(new ArrayList<String>(current.pinMails)); }
	/** Playback positions by cut id. */
	public static synchronized Map<String, Long> markers()          { return Collections.unmodifiableMap(new LinkedHashMap<String, Long>(current.markers)); }
	/** Series passes asked for. */
	public static synchronized Set<String> passes()                 { return Collections.unmodifiableSet(new LinkedHashSet<String>(current.passes)); }

	@Override
	void handle(HttpExchange exchange) throws IOException
	{
		synchronized (BackendServer.class)
		{
			try
			{
				String path = exchange.getRequestURI().getPath();
				Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
				String body = read(exchange.getRequestBody());
				String[] part = path.split("/");
				if (path.equals("/device/register"))               deviceRegistration(exchange, query);
				else if (path.equals("/reporting/loginEvent"))     loginEvent(exchange, body);
				else if (path.equals("/gost/keepalive"))           keepAlive(exchange, query);
				else if (path.matches("/user/[^/]+/pin/change"))   changePin(exchange, part[2], form(body));
				else if (path.matches("/user/[^/]+/pin/forgot"))   forgotPin(exchange, part[2]);
				else if (path.equals("/user/pin/generate"))        generatePin(exchange, query);
				else if (path.equals("/user/parental"))            enableParental(exchange, body);
				else if (path.equals("/playback/markers"))         playbackMarker(exchange, body);
				else if (path.matches("/content/faq/[^/]+\\.xml")) faq(exchange, part[3].replace(".xml", ""));
				else if (path.matches("/images/[^/]+"))            image(exchange, part[2]);
				else if (path.matches("/pass/[^/]+"))              pass(exchange, part[2]);
				else if (path.matches("/captions/[^/]+\\.vtt"))   captions(exchange, part[2].replace(".vtt", ""));
				else if (path.matches("/streams/[^/]+\\.m3u8"))  stream(exchange, part[2].replace(".m3u8", ""));
				else if (path.matches("/signin/[^/]+"))            signIn(exchange, part[2], form(body));
				else send(exchange, 404, "text/plain", "No such path: " + path);
			}
			catch (RuntimeException e)
			{
				send(exchange, 500, "text/plain", e.toString());
			}
		}
	}

	private void deviceRegistration(HttpExchange exchange, Map<String, String> query) throws IOException
	{
		String udid = query.get("udid");
		if (udid == null || udid.isEmpty())
		{
			error(exchange, "MISSING_UDID", "The device id is missing.");
			return;
		}
		devices.put(udid, query.get("serviceCode"));
		xml(exchange, "<deviceActivation><udid>" + udid + "</udid><active>true</active></deviceActivation>");
	}

	private void loginEvent(HttpExchange exchange, String body) throws IOException
	{
		Map<String, String> event = elements(body.startsWith("event=") ? body.substring(6) : body);
		if (!TKEY.equals(event.get("tkey")) || event.get("affiliateToken") == null)
		{
			error(exchange, "INVALID_EVENT", "The login event names no known user.");
			return;
		}
		loginEvents.add(event);
		ok(exchange, "Login event recorded", "");
	}

	private void keepAlive(HttpExchange exchange, Map<String, String> query) throws IOException
	{
		String udid = query.get("udid");
		if (udid == null || !devices.containsKey(udid))
		{
			error(exchange, "UNKNOWN_DEVICE", "The device is not registered.");
			return;
		}
		keepAlives.merge(udid, 1, Integer::sum);
		xml(exchange, "<authnDataElement><token>" + Long.toHexString(random.nextLong()) + "</token><expirationTime>"
				+ (System.currentTimeMillis() + 30 * 60 * 1000) + "</expirationTime></authnDataElement>");
	}

	private void changePin(HttpExchange exchange, String tkey, Map<String, String> form) throws IOException
	{
		if (!knownUser(exchange, tkey)) return;
		String newPin = form.get("newPin");
		if (!form.getOrDefault("oldPin", "").equals(pins.get(tkey)))
		{
			error(exchange, "INVALID_PIN", "The current PIN is not correct.");
		}
		else if (newPin == null || !newPin.matches("\\d{4}"))
		{
			error(exchange, "INVALID_NEW_PIN", "The new PIN must be four digits.");
		}
		else
		{
			pins.put(tkey, newPin);
			ok(exchange, "Your PIN was changed", "");
		}
	}

	private void forgotPin(HttpExchange exchange, String tkey) throws IOException
	{
		if (!knownUser(exchange, tkey)) return;
		if (pins.get(tkey) == null)
		{
			error(exchange, "NO_PIN", "No PIN is set.");
			return;
		}
		pinMails.add(USER);
		ok(exchange, "Your PIN was sent to " + USER, "");
	}

	private void generatePin(HttpExchange exchange, Map<String, String> query) throws IOException
	{
		if (!knownUser(exchange, query.get("tkey"))) return;
		String pin = String.format("%04d", random.nextInt(10000));
		pins.put(TKEY, pin);
		ok(exchange, "A new PIN was made", "<masterPin>" + pin + "</masterPin>");
	}

	private void enableParental(HttpExchange exchange, String body) throws IOException
	{
		Map<String, String> request = elements(body);
		if (!knownUser(exchange, request.get("tkey"))) return;
		String pin = request.get("masterPin");
		if (pin == null && pins.get(TKEY) == null)
		{
			error(exchange, "NO_PIN", "Parental controls need a PIN.");
			return;
		}
		if (pin != null)
		{
			pins.put(TKEY, pin);
		}
		parental.put(TKEY, request);
		ok(exchange, "Parental controls are on", "");
	}

	private void playbackMarker(HttpExchange exchange, String body) throws IOException
	{
		Matcher cut = Pattern.compile("\"cutId\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
		Matcher position = Pattern.compile("\"position\"\\s*:\\s*(\\d+)").matcher(body);
		if (!cut.find() || cut.group(1).isEmpty() || !position.find())
		{
			send(exchange, 200, "application/json", "{\"error\":{\"code\":\"INVALID_MARKER\",\"message\":\"A marker needs a cut id and a position.\"}}");
			return;
		}
		markers.put(cut.group(1), Long.parseLong(position.group(1)));
		send(exchange, 200, "application/json", "{\"cutId\":\"" + cut.group(1) + "\",\"position\":" + position.group(1) + "}");
	}

	private void faq(HttpExchange exchange, String affiliate) throws IOException
	{
		StringBuilder faqs = new StringBuilder("<faqs><section display-name=\"Watching\">")
				.append(faqItem("How do I watch a show?", "Choose a title and press Play."))
				.append(faqItem("Can I watch offline?", "Downloaded titles play without a connection."))
				.append("</section><section display-name=\"Account\">")
				.append(faqItem("How do I sign in?", "Choose your TV provider under Providers and sign in with its account."))
				.append("</section>");
		if (!affiliate.equals("guest"))
		{
			faqs.append("<section display-name=\"").append(affiliate.toUpperCase()).append(" subscribers\">")
					.append(faqItem("Who do I call about my " + affiliate.toUpperCase() + " account?", "Your TV provider's customer service."))
					.append("</section>");
		}
		xml(exchange, faqs.append("</faqs>").toString());
	}

	private static String faqItem(String question, String answer)
	{
		return "<faq><question>" + question + "</question><answer>" + answer + "</answer></faq>";
	}

	/** A small poster of one colour, picked from the name. */
	private void image(HttpExchange exchange, String name) throws IOException
	{
		BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
		int rgb = name.hashCode() & 0xffffff;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(exchange, 200, "image/png", png.toByteArray());
	}

	/** WebVTT captions for a feature: one cue every ten seconds for its first minute. */
	private void captions(HttpExchange exchange, String id) throws IOException
	{
		StringBuilder vtt = new StringBuilder("WEBVTT\n");
		for (int second = 0; second < 60; second += 10)
			vtt.append(String.format("\n00:%02d.000 --> 00:%02d.000\n%s, line %d\n", second, second + 8, id, second / 10 + 1));
		send(exchange, 200, "text/vtt", vtt.toString());
	}

	/** An HLS media playlist of ten-second segments over the runtime of the catalog's feature; 404 for an unknown id. */
	private void stream(HttpExchange exchange, String id) throws IOException
	{
		Matcher feature = Pattern.compile("\"videoUrl\"\\s*:\\s*\"/streams/" + Pattern.quote(id) + "\\.m3u8\".*\"runtime\"\\s*:\\s*(\\d+)")
				.matcher(Files.readString(Path.of("src/main/res/raw/catalog.json")));
		if (!feature.find())
		{
			send(exchange, 404, "text/plain", "No such stream: " + id);
			return;
		}
		StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n");
		for (int second = 0, runtime = Integer.parseInt(feature.group(1)); second < runtime; second += 10)
			m3u8.append(String.format("#EXTINF:%d.0,\n%s/%d.ts\n", Math.min(10, runtime - second), id, second / 10));
		send(exchange, 200, "application/vnd.apple.mpegurl", m3u8.append("#EXT-X-ENDLIST\n").toString());
	}

	private void pass(HttpExchange exchange, String id) throws IOException
	{
		passes.add(id);
		xml(exchange, "<seriesPassItemResponse><id>" + id + "</id><bundleName>Series pass " + id
				+ "</bundleName><bundleTkey>BT" + id + "</bundleTkey></seriesPassItemResponse>");
	}

	private void signIn(HttpExchange exchange, String affiliate, Map<String, String> form) throws IOException
	{
		String answer;
		if (USER.equalsIgnoreCase(form.get("username")) && PASSWORD.equals(form.get("password")))
		{
			answer = "\"loginStatus\":\"SUCCESS\",\"affiliateCode\":\"" + affiliate + "\",\"affiliateAccountId\":\"ACC" + TKEY
					+ "\",\"masterUserTkey\":\"" + TKEY + "\",\"emailAddress\":\"" + USER + "\"";
		}
		else
		{
			answer = "\"loginStatus\":\"FAILURE\",\"affiliateCode\":\"" + affiliate + "\",\"affiliateErrorCode\":\"" + affiliate
					+ "-401\",\"affiliateErrorMessage\":\"" + affiliate + ": the user name or password is not correct.\"";
		}
		send(exchange, 200, "application/json", "{\"clientLoginRequest\":{" + answer + "}}");
	}

	private boolean knownUser(HttpExchange exchange, String tkey) throws IOException
	{
		if (!TKEY.equals(tkey))
		{
			error(exchange, "UNKNOWN_USER", "The user is not known.");
			return false;
		}
		return true;
	}

	private static void ok(HttpExchange exchange, String message, String more) throws IOException
	{
		xml(exchange, "<response><statusCode>0</statusCode><message>" + message + "</message>" + more + "</response>");
	}

	private static void error(HttpExchange exchange, String code, String message) throws IOException
	{
		xml(exchange, "<errors><error><code>" + code + "</code><message>" + message + "</message></error></errors>");
	}

	private static void xml(HttpExchange exchange, String xml) throws IOException
	{
		send(exchange, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml);
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException
	{
		send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	/** The text of each leaf element (the last of a name wins). */
	private static Map<String, String> elements(String xml)
	{
		Map<String, String> values = new LinkedHashMap<String, String>();
		Matcher element = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(xml);
		while (element.find())
		{
			values.put(element.group(1), element.group(2));
		}
		return values;
	}

	private static String read(InputStream in) throws IOException
	{
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}
}
