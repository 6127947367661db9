/*
 * Reports a response whose content type was not expected, keeping the type and body and recording
 * status 200.
 */
package com.obmelia.drmagent.v2.internal.subtitle;

import com.obmelia.drmagent.v2.DRMError;

import java.net.URL;

public final class UnexpectedContentException extends HttpException {

    public UnexpectedContentException(URL pUrl, String type, byte[] content) {
        super(pUrl, DRMError.UNEXPECTED_CONTENT_ERROR, "Unexpected Content Type: " + type , type, content);
    }
}
