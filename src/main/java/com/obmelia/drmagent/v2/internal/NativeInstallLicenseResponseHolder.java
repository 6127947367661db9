package com.obmelia.drmagent.v2.internal;

/**
 * Contains the binary license response payload that will be processed by DRM Agent
 */
public class NativeInstallLicenseResponseHolder {
    /**
     * The content of the response sent by the server, to be passed to DRM
     * Agent.
     */
    public byte[] responseData;
    /**
     * The content-type header of the response
     */
    public String responseType;
}
