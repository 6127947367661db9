/* Stands in for an obfuscated OAuth 1.0a consumer of an outside library: it hands on to signpost's DefaultOAuthConsumer, which keeps the consumer key and secret and the current token. */
package d.a.b;

import oauth.signpost.basic.DefaultOAuthConsumer;

public class a_2 extends DefaultOAuthConsumer {
    public a_2(String consumerKey, String consumerSecret) {
        super(consumerKey, consumerSecret);
    }

    /** The token (the access token once the provider has exchanged it). */
    public String a() {
        return getToken();
    }

    /** The token secret. */
    public String b() {
        return getTokenSecret();
    }
}
