/*
 * HTTP error with the fixed reason Internal Server Error and the IO_HTTP_ERROR code, for whatever
 * status the caller passes.
 */
package com.obmelia.drmagent.v2.internal.subtitle;

import com.obmelia.drmagent.v2.DRMError;

import java.net.URL;

public final class InternalServerErrorException extends HttpException {

    public InternalServerErrorException(URL url, int status) {
        super(url, status, "Internal Server Error", DRMError.IO_HTTP_ERROR);
    }
}
