/*
 * HTTP 401 exception with the reason Not Authorized and the authentication-required error code.
 */
package com.obmelia.drmagent.v2.internal.subtitle;

import com.obmelia.drmagent.v2.DRMError;

import java.net.URL;

public final class UnauthorizedException extends HttpException {

    public UnauthorizedException(URL pUrl) {
        super(pUrl, 401, "Not Authorized", DRMError.IO_HTTP_ERROR_AUTHENTICATION_REQUIRED);
    }
}
