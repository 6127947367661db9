package com.obmelia.drmagent.v2;

/**
 * The result of installing an entitlement.
 */
public class InstallEntitlementResponse {

    /**
     * What the installation asks of the caller next.
     */
    public static enum InstallEntitlementResponseType {
        /**
         * The entitlement is installed.
         */
        SUCCESS,
        /**
         * The entitlement is installed and the server asks for an acknowledgement, held in the
         * response buffer.
         */
        LICENSE_ACKNOWLEDGEMENT_REQUESTED
    }

    /**
     * Holds the acknowledgement payload when the type is LICENSE_ACKNOWLEDGEMENT_REQUESTED.
     * Nothing here requires it to be set for SUCCESS.
     */
    private byte[] mInstallEntitlementResponseBuffer;
    private InstallEntitlementResponseType mInstallEntitlementResponseType;

    public byte[] getInstallEntitlementResponseBuffer() {
        return mInstallEntitlementResponseBuffer;
    }

    /**
     * The array is stored as given, not copied, so later changes by the caller show through the
     * getter.
     */
    public void setInstallEntitlementResponseBuffer(byte[] installEntitlementResponseBuffer) {
        mInstallEntitlementResponseBuffer = installEntitlementResponseBuffer;
    }

    public InstallEntitlementResponseType getInstallEntitlementResponseType() {
        return mInstallEntitlementResponseType;
    }

    public void setInstallEntitlementResponseType(InstallEntitlementResponseType installEntitlementResponseType) {
        mInstallEntitlementResponseType = installEntitlementResponseType;
    }
}
