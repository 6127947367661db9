/*
 * Base exception that records the URL a media request failed on, with equality and hashing by that
 * URL's string form only.
 */
package com.obmelia.drmagent.v2.internal.subtitle;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;

import java.net.URL;

public class MediaException extends DRMAgentException {

    private URL url;

    public MediaException(URL url, String message, DRMError error) {
        super(message, error);
        this.url = url;
    }

    @Override
    public String toString() {
        return "MediaException{" +
                "_url=" + url +
                "} " + super.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaException)) return false;

        MediaException that = (MediaException) o;

        // Compares URL strings rather than calling URL.equals, which can resolve host names; the
        // message and error code play no part, and two null URLs count as equal.
        if (url != null ? !(that.url != null && url.toString().equals(that.url.toString())) : that.url != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return url != null ? url.toString().hashCode() : 0;
    }
}
