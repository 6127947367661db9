/*
 * Callbacks reporting content activation, errors, media descriptors and silent license
 * acquisition, most of them tagged with the content URI.
 */
package com.obmelia.drmagent.v2;

import java.net.URI;

public interface DRMCallbackListener {
    void contentActivated(URI uri);

    void errorReceived(DRMError drmError, URI uri);

    String mediaDescriptorReceived(String str, URI uri);

    void silentEntitlementAcquisitionInitiated(AcquireLicenseRequest acquireLicenseRequest);
}
