/* Stands in for an obfuscated OAuth exception of an outside library: it carries signpost's OAuthNotAuthorizedException (the provider refused the consumer or token). */
package d.a.c;

public class e_2 extends Exception {
    public e_2(Throwable cause) {
        super(cause);
    }
}
