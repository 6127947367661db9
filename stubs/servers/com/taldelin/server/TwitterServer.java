package com.taldelin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the Twitter API that the share dialog uses: OAuth 1.0a sign-in and the REST 1.1
 * calls of twitter4j. It answers on a free localhost port and remembers what it is told (tweets,
 * follows). One registered app (CONSUMER_KEY/CONSUMER_SECRET, as the dialog gives them) and one
 * user (USER, id USER_ID) are held, with the accounts given to start() to look up and follow.
 * Signatures are checked loosely: the consumer key and the token must be known.
 *
 * Paths: POST /oauth/request_token; GET /oauth/authorize?oauth_token (the approval page), whose
 * form POSTs /oauth/authorize (oauth_token, and deny to refuse) and is redirected to the callback
 * with oauth_token and oauth_verifier (or denied); POST /oauth/access_token (tokens are
 * "&lt;userId&gt;-&lt;random&gt;"); POST /1.1/statuses/update.json (status; 403 for an exact
 * duplicate); GET /1.1/users/show.json?screen_name; GET /1.1/friendships/show.json?source_id&amp;
 * target_id; POST /1.1/friendships/create.json (screen_name). A bad token gets 401.
 */
public class TwitterServer extends LoopbackServer
{
	public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	public static final String USER = "viewer";
	public static final long USER_ID = 1001;

	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static TwitterServer current;

	/** Accounts by screen name: their ids. */
	private final Map<String, Long> accounts = new LinkedHashMap<String, Long>();
	/** Request tokens: secret, callback and, once approved, verifier. */
	private final Map<String, Map<String, String>> requestTokens = new HashMap<String, Map<String, String>>();
	/** Access tokens: their secrets. */
	private final Map<String, String> accessTokens = new HashMap<String, String>();
	private final List<String> tweets = new ArrayList<String>();
	/** "sourceId>targetId" pairs. */
	private final Set<String> follows = new LinkedHashSet<String>();
	private final Random random = new Random();

	private TwitterServer(String... accountNames) throws IOException
	{
		accounts.put(USER, USER_ID);
		for (String name : accountNames)
		{
			accounts.put(name, USER_ID + accounts.size());
		}
	}

	/** Starts a fresh server holding the given accounts besides USER; returns its base URL. */
	public static synchronized String start(String... accountNames)
	{
		stop();
		current = open(() -> new TwitterServer(accountNames));
		return current.url();
	}

	public static synchronized void stop()
	{
		current = close(current);
	}

	public static synchronized List<String> tweets()  { return new ArrayList<String>(current.tweets); }

	public static synchronized Set<String> follows()  { return new LinkedHashSet<String>(current.follows); }

	/** Expires every access token given so far. */
	public static synchronized void expireTokens()    { current.accessTokens.clear(); }

	@Override
	void handle(HttpExchange exchange) throws IOException
	{
		synchronized (TwitterServer.class)
		{
			try
			{
				String path = exchange.getRequestURI().getPath();
				Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
				params.putAll(form(read(exchange.getRequestBody())));
				Map<String, String> oauth = oauthHeader(exchange.getRequestHeaders().getFirst("Authorization"));
				if (path.equals("/oauth/authorize"))
				{
					authorize(exchange, params);
				}
				else if (!CONSUMER_KEY.equals(oauth.get("oauth_consumer_key")))
				{
					send(exchange, 401, "text/plain", "unknown consumer");
				}
				else if (path.equals("/oauth/request_token"))
				{
					String token = "rt" + random.nextInt(1000000);
					Map<String, String> entry = new HashMap<String, String>();
					entry.put("secret", "rs" + random.nextInt(1000000));
					entry.put("callback", oauth.get("oauth_callback"));
					requestTokens.put(token, entry);
					send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + entry.get("secret") + "&oauth_callback_confirmed=true");
				}
				else if (path.equals("/oauth/access_token"))
				{
					Map<String, String> entry = requestTokens.get(oauth.get("oauth_token"));
					if (entry == null || entry.get("verifier") == null || !entry.get("verifier").equals(oauth.get("oauth_verifier")))
					{
						send(exchange, 401, "text/plain", "request token not authorized");
						return;
					}
					requestTokens.remove(oauth.get("oauth_token"));
					String token = USER_ID + "-at" + random.nextInt(1000000);
					String secret = "as" + random.nextInt(1000000);
					accessTokens.put(token, secret);
					send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret + "&user_id=" + USER_ID + "&screen_name=" + USER);
				}
				else if (!accessTokens.containsKey(oauth.get("oauth_token")))
				{
					error(exchange, 401, 89, "Invalid or expired token.");
				}
				else
				{
					api(exchange, path, params);
				}
			}
			finally
			{
				exchange.close();
			}
		}
	}

	/** The approval page, and its answer: a redirect to the request token's callback. */
	private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException
	{
		String token = params.get("oauth_token");
		Map<String, String> entry = requestTokens.get(token);
		if (entry == null)
		{
			send(exchange, 404, "text/html", "<html><body>This page is no longer valid.</body></html>");
		}
		else if (exchange.getRequestMethod().equals("GET"))
		{
			send(exchange, 200, "text/html", "<html><body><form method=\"post\" action=\"/oauth/authorize\">"
					+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\"/>"
					+ "<p>Authorize the app to use your account?</p>"
					+ "<input type=\"submit\" value=\"Authorize app\"/> <input type=\"submit\" name=\"deny\" value=\"Cancel\"/>"
					+ "</form></body></html>");
		}
		else
		{
			String callback = entry.get("callback");
			String query;
			if (params.containsKey("deny"))
			{
				requestTokens.remove(token);
				query = "denied=" + token;
			}
			else
			{
				entry.put("verifier", "v" + random.nextInt(1000000));
				query = "oauth_token=" + token + "&oauth_verifier=" + entry.get("verifier");
			}
			exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?") + query);
			exchange.sendResponseHeaders(302, -1);
		}
	}

	private void api(HttpExchange exchange, String path, Map<String, String> params) throws IOException
	{
		if (path.equals("/1.1/statuses/update.json"))
		{
			String status = params.get("status");
			if (status == null || status.isEmpty())
			{
				error(exchange, 403, 170, "Missing required parameter: status.");
			}
			else if (tweets.contains(status))
			{
				error(exchange, 403, 187, "Status is a duplicate.");
			}
			else
			{
				tweets.add(status);
				// Ids count up from 1 in posting order, unlike Twitter's large time-based ids, and
				// this reply carries no id_str.
				send(exchange, 200, "application/json", "{\"id\":" + tweets.size() + ",\"text\":" + quote(status)
						+ ",\"created_at\":\"" + now() + "\",\"user\":" + user(USER) + "}");
			}
			return;
		}
		if (path.equals("/1.1/friendships/show.json"))
		{
			String source = params.get("source_id");
			String target = params.get("target_id");
			// Only numeric ids are read here; Twitter also accepts source_screen_name and
			// target_screen_name for this call.
			send(exchange, 200, "application/json", "{\"relationship\":{\"source\":{\"id\":" + source + ",\"following\":" + follows.contains(source + ">" + target)
					+ ",\"followed_by\":" + follows.contains(target + ">" + source) + "},\"target\":{\"id\":" + target + "}}}");
			return;
		}
		// Only screen_name is read; Twitter also takes user_id on users/show and
		// friendships/create, which here ends in 404 with code 50.
		String name = params.get("screen_name");
		if (!accounts.containsKey(name))
		{
			error(exchange, 404, 50, "User not found.");
		}
		else if (path.equals("/1.1/users/show.json"))
		{
			send(exchange, 200, "application/json", user(name));
		}
		else if (path.equals("/1.1/friendships/create.json"))
		{
			// The follow takes effect at once, with no pending request for protected accounts as
			// Twitter makes.
			follows.add(USER_ID + ">" + accounts.get(name));
			send(exchange, 200, "application/json", user(name));
		}
		else
		{
			error(exchange, 404, 34, "Sorry, that page does not exist.");
		}
	}

	private String user(String name)
	{
		// A user carries only these four fields, while Twitter's user objects also hold counts and
		// profile data.
		return "{\"id\":" + accounts.get(name) + ",\"screen_name\":" + quote(name) + ",\"name\":" + quote(name) + ",\"created_at\":\"" + now() + "\"}";
	}

	private static String now()
	{
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	private static void error(HttpExchange exchange, int status, int code, String message) throws IOException
	{
		send(exchange, status, "application/json", "{\"errors\":[{\"code\":" + code + ",\"message\":" + quote(message) + "}]}");
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private static String quote(String text)
	{
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray())
		{
			if (c == '"' || c == '\\') out.append('\\').append(c);
			else if (c < ' ') out.append(String.format("\\u%04x", (int) c));
			else out.append(c);
		}
		return out.append('"').toString();
	}

	/** The oauth_* parameters of an "OAuth k="v", …" Authorization header. */
	private static Map<String, String> oauthHeader(String header)
	{
		Map<String, String> params = new HashMap<String, String>();
		if (header != null)
		{
			Matcher m = OAUTH_PARAM.matcher(header);
			while (m.find())
			{
				params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}
}
