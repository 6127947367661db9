/* Stands in for an obfuscated OAuth 1.0a provider of an outside library: it hands on to signpost's DefaultOAuthProvider (HttpURLConnection), turning its exceptions into the d.a.c ones. */
package d.a.a;

import d.a.b.a_2;
import d.a.e_2;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public class b_2 extends DefaultOAuthProvider implements e_2 {
    public b_2(String requestTokenUrl, String accessTokenUrl, String authorizeUrl) {
        super(requestTokenUrl, accessTokenUrl, authorizeUrl);
    }

    public String a(a_2 consumer, String callbackUrl) throws d.a.c.d_2, d.a.c.e_2, d.a.c.c_2, d.a.c.a_2 {
        try {
            return retrieveRequestToken(consumer, callbackUrl);
        } catch (OAuthMessageSignerException e) {
            throw new d.a.c.d_2(e);
        } catch (OAuthNotAuthorizedException e) {
            throw new d.a.c.e_2(e);
        } catch (OAuthExpectationFailedException e) {
            throw new d.a.c.c_2(e);
        } catch (OAuthCommunicationException e) {
            throw new d.a.c.a_2(e);
        }
    }

    public void b(a_2 consumer, String verifier) throws d.a.c.d_2, d.a.c.e_2, d.a.c.c_2, d.a.c.a_2 {
        try {
            retrieveAccessToken(consumer, verifier);
        } catch (OAuthMessageSignerException e) {
            throw new d.a.c.d_2(e);
        } catch (OAuthNotAuthorizedException e) {
            throw new d.a.c.e_2(e);
        } catch (OAuthExpectationFailedException e) {
            throw new d.a.c.c_2(e);
        } catch (OAuthCommunicationException e) {
            throw new d.a.c.a_2(e);
        }
    }
}
