/* Stands in for an obfuscated OAuth exception of an outside library: it carries signpost's OAuthExpectationFailedException (a token or key the step needs is missing). */
package d.a.c;

public class c_2 extends Exception {
    public c_2(Throwable cause) {
        super(cause);
    }
}
