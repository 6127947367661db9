/*
 * Exception for an HTTP outcome, built either from a status code and reason or, with status 200,
 * from an unexpected body and its content type; the message gives the status, the reason and the
 * URL.
 */
package com.obmelia.drmagent.v2.internal.subtitle;

import com.obmelia.drmagent.v2.DRMError;

import java.net.URL;

public class HttpException extends MediaException {

    private byte[] body;
    private String contentType;
    private int statusCode = 200;

    public HttpException(URL url, int statusCode, String name, DRMError error) {
        super(url, String.format("%d : %s (at %s)", statusCode, name, url), error);
        this.statusCode = statusCode;
    }

    public HttpException(URL pUrl, DRMError drmError, String format, String type, byte[] content) {
        super(pUrl, String.format("%d : %s (at %s)", 200, format, pUrl), drmError);
        contentType = type;
        body = content;
        statusCode = 200;
    }
}
