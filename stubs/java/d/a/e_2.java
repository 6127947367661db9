/* Stands in for an obfuscated OAuth 1.0a provider type of an outside library (signpost's OAuthProvider): request token, then access token. */
package d.a;

import d.a.b.a_2;

public interface e_2 {
    /** Fetches a request token into the consumer and returns the URL where the user authorizes it. */
    String a(a_2 consumer, String callbackUrl) throws d.a.c.d_2, d.a.c.e_2, d.a.c.c_2, d.a.c.a_2;

    /** Exchanges the authorized request token and the verifier for the access token, kept in the consumer. */
    void b(a_2 consumer, String verifier) throws d.a.c.d_2, d.a.c.e_2, d.a.c.c_2, d.a.c.a_2;
}
