/* Stands in for an obfuscated OAuth exception of an outside library: it carries signpost's OAuthMessageSignerException (the request could not be signed). */
package d.a.c;

public class d_2 extends Exception {
    public d_2(Throwable cause) {
        super(cause);
    }
}
