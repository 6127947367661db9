/*
 * Parse failure for a media descriptor, keeping the descriptor text and putting it, with the URL,
 * into the message.
 */
package com.obmelia.drmagent.v2.internal.subtitle;

import com.obmelia.drmagent.v2.DRMError;

import java.net.URL;

public final class MediaDescriptorParseException extends MediaException {

    private String descriptor;

    public MediaDescriptorParseException(String descriptor, URL url) {
        super(url, String.format("%s (at %s)", descriptor, url.toString()), DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR);
        this.descriptor = descriptor;
    }

    @Override
    public final boolean equals(Object obj) {
        // Equal only when the superclass equality (same URL string) holds and the descriptors
        // match, with two null descriptors counting as equal.
        if (this==obj) return true;
        if (!(obj instanceof MediaDescriptorParseException)) return false;
        if (!super.equals(obj)) return false;

        MediaDescriptorParseException parseException = (MediaDescriptorParseException) obj;

        if (descriptor !=null ? !descriptor.equals(parseException.descriptor) : parseException.descriptor !=null)
            return false;

        return true;
    }

    @Override
    public final int hashCode() {
        // Mixes the URL-based superclass hash with the descriptor's hash, matching equals.
        int result = super.hashCode();
        result = 31 * result + (descriptor !=null ? descriptor.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        // Labels the descriptor as _error and appends the superclass text.
        return "MediaDescriptorParseException{" +
                "_error='" +
                descriptor + '\'' +
                "} " +
                super.toString();
    }
}
