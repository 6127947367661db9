/*
 * HTTP 404 exception with the reason Not Found and the not-found error code.
 */
package com.obmelia.drmagent.v2.internal.subtitle;

import com.obmelia.drmagent.v2.DRMError;

import java.net.URL;

public final class NotFoundException extends HttpException {

    public NotFoundException(URL pUrl) {
        super(pUrl, 404, "Not Found", DRMError.IO_HTTP_ERROR_NOT_FOUND);
    }
}
