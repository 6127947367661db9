/*
 * No-op adapter for DRMCallbackListener: each callback does nothing and mediaDescriptorReceived
 * returns null, so a subclass overrides only the events it needs.
 */
package com.obmelia.drmagent.v2;

import java.net.URI;

public abstract class AbstractDRMCallbackListener implements DRMCallbackListener {

    @Override
    public void contentActivated(URI contentURI) {

    }

    @Override
    public void errorReceived(DRMError drmError, URI contentURI) {

    }

    @Override
    public String mediaDescriptorReceived(String mediaDescriptor, URI contentURI) {
        return null;
    }

    @Override
    public void silentEntitlementAcquisitionInitiated(AcquireLicenseRequest acquireLicenseRequest) {

    }
}
