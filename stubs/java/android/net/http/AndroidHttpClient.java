// Stand-in for android.net.http.AndroidHttpClient, which Android 15 no longer ships: an Apache
// HttpClient (from Maven Central) that can be closed. Only the members the code calls.
package android.net.http;

import org.apache.http.client.HttpClient;

public abstract class AndroidHttpClient implements HttpClient {

    /** Releases the client's connections; the client cannot be used afterwards. */
    public void close() {
        getConnectionManager().shutdown();
    }
}
