/* Stands in for an obfuscated OAuth exception of an outside library: it carries signpost's OAuthCommunicationException (the provider could not be reached or answered wrongly). */
package d.a.c;

public class a_2 extends Exception {
    public a_2(Throwable cause) {
        super(cause);
    }
}
