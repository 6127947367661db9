package com.obmelia.drmagent.v2;

import java.net.URL;

/**
 * Specifies the functions that a protected DRM scheme must implement.
 *
 */
public interface DRMLicenseAcquisitionHandler {

    /**
     * Acquire a license for the given content.
     *
     * @param contentHandle the reference to the content thats is going to be consumed
     * @param licenseServerURL the server URL where a valid license (rights) can be obtained
     * @param customData      the user data provided by the caller
     */
    public void acquireLicense(DRMContent contentHandle, URL licenseServerURL, String customData);

    /**
     * Identify the required DRM scheme.
     *
     * @return scheme that this handler needs
     */
    public DRMScheme getRequiredDRMScheme();


}
