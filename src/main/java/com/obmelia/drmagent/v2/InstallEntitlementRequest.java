package com.obmelia.drmagent.v2;

import com.obmelia.drmagent.v2.internal.DRMUtilities;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Installing an entitlement request class.
 */
public class InstallEntitlementRequest {

    /**
     * The type of entitlement to add.
     *
     */
    public static enum InstallEntitlementRequestType {
        /**
         * OMA XML rights.
         */
        OMA_RIGHTS,
        /**
         * OMA binary rights.
         */
        OMA_BINARY_RIGHTS,
        /**
         * OMA XML trigger.
         */
        OMA_TRIGGER,
        /**
         * OMA binary trigger.
         */
        OMA_BINARY_TRIGGER,
        /**
         * OMA XML PDU.
         */
        OMA_RIGHTS_PDU,
        /**
         * Windows Media license response payload.
         */
        WM_LICENSE_RESPONSE,
        /**
         * PlayReady Initiator XML.
         */
        PR_INITIATOR,
        /**
         * PlayReady License Response.
         */
        PR_LICENSE_RESPONSE,
        /**
         * PlayReady Join domain response.
         */
        PR_JOIN_DOMAIN_RESPONSE,
        /**
         * PlayReady Revocation data.
         */
        PR_REVOCATION_DATA
    }

    /**
     * Custom data for the request.
     */
    private String mCustomData = null;

    /**
     * Input stream holding the request data.
     */
    private InputStream mInputStream;

    /**
     * Type of entitlement.
     */
    private InstallEntitlementRequestType mInstallEntitlementRequestType;

    /**
     * Type of DRM content.
     */
    private DRMContentType mDRMContentType;

    /**
     * Install Entitlement Request Class.
     *
     * @param installEntitlementRequestType Type of entitlement
     * @param inputStream hold entitlement data
     */
    public InstallEntitlementRequest(final InstallEntitlementRequestType installEntitlementRequestType, final InputStream inputStream) {
        // Both arguments are validated before any field is set, so no half-built request results.
        // mDRMContentType stays null for every constructor.
        super();

        DRMUtilities.checkNotNull("installEntitlementRequestType", installEntitlementRequestType);
        DRMUtilities.checkNotNull("inputStream", inputStream);

        this.mInstallEntitlementRequestType = installEntitlementRequestType;
        this.mInputStream = inputStream;
    }

    /**
     * Install Entitlement Request Class.
     *
     * @param installEntitlementRequestType The type of entitlement
     * @param bytes hold entitlement data
     */
    public InstallEntitlementRequest(final InstallEntitlementRequestType installEntitlementRequestType, final byte[] bytes) {
        super();

        DRMUtilities.checkNotNull("installEntitlementRequestType", installEntitlementRequestType);
        DRMUtilities.checkNotNull("bytes", bytes);

        this.mInstallEntitlementRequestType = installEntitlementRequestType;
        // Wraps the given array without copying it, so changing the array before the stream is
        // read changes the installed data.
        this.mInputStream = new ByteArrayInputStream(bytes);
    }

    /**
     * Install Entitlement Request Class.
     *
     * @param installEntitlementRequestType Type of the License/Entitlement
     * @param entitlementString Entitlement String
     */
    public InstallEntitlementRequest(final InstallEntitlementRequestType installEntitlementRequestType, final String entitlementString) {
        super();

        DRMUtilities.checkNotNull("installEntitlementRequestType", installEntitlementRequestType);
        // The (Object) cast selects the Object overload of checkNotNull. The label "str" is what
        // the error reports.
        DRMUtilities.checkNotNull("str", (Object) entitlementString);

        this.mInstallEntitlementRequestType = installEntitlementRequestType;
        // getBytes() uses the platform default charset, so non-ASCII entitlement text may encode
        // differently between devices.
        this.mInputStream = new ByteArrayInputStream(entitlementString.getBytes());
    }

    /**
     * Convert DRM Content type to InstallEntitlementRequestType
     *
     * @param contentType Type of content
     * @return Type of InstallEntitlementRequestType
     */
    private static InstallEntitlementRequestType convertToDRMEntitlementType(final DRMContentType contentType) {

        // Only the four PlayReady content types are mapped. Any other type throws
        // DRMAgentException rather than returning a default, and a null contentType throws
        // NullPointerException from the switch.
        final InstallEntitlementRequestType entitlementType;
        switch(contentType) {
            case DRM_MIMETYPE_PR_INITIATOR_XML_STRING:
                entitlementType = InstallEntitlementRequestType.PR_INITIATOR;
                break;
            case DRM_MIMETYPE_PR_JOIN_DOMAIN_STRING:
                entitlementType = InstallEntitlementRequestType.PR_JOIN_DOMAIN_RESPONSE;
                break;
            case DRM_MIMETYPE_PR_LICENSE_STRING:
                entitlementType = InstallEntitlementRequestType.PR_LICENSE_RESPONSE;
                break;
            case DRM_MIMETYPE_PR_REVOCATION_DATA:
                entitlementType = InstallEntitlementRequestType.PR_REVOCATION_DATA;
                break;
            default:
                throw new DRMAgentException("Unsupported entitlement type: " + contentType.name());
        }

        return entitlementType;
    }


    /**
     * Custom data for this Entitlement.
     */
    public String getCustomData() {
        return mCustomData;
    }

    /**
     * Custom data for this Entitlement.
     */
    public void setCustomData(final String customData) {
        mCustomData = customData;
    }

    /**
     * Get the data needed for Install Entitlement request.
     *
     * @return InputStream holding entitlement data.
     */
    public InputStream getInputStream() {
        // The same stream instance is returned each time, so once one reader consumes it, later
        // readers get no data.
        return mInputStream;
    }

    /**
     * Get the entitlement type.
     *
     * @return the type of entitlement
     */
    public InstallEntitlementRequestType getDRMEntitlementType() {
        return mInstallEntitlementRequestType;
    }

    /**
     * Compare object to this one for equality.
     *
     * @param thatObj Object to compare
     */
    @Override
    public boolean equals(Object thatObj) {

        // Equality depends on stream identity. Two requests built from equal byte arrays are still
        // unequal, because each holds a different ByteArrayInputStream.
        if (this == thatObj) return true;
        if (!(thatObj instanceof InstallEntitlementRequest)) return false;

        InstallEntitlementRequest thatReq = (InstallEntitlementRequest) thatObj;

        if (mCustomData != null ? !mCustomData.equals(thatReq.mCustomData) : thatReq.mCustomData != null)
            return false;
        // The content type is null for every constructor, so this comparison only passes null
        // against null.
        if (mDRMContentType != thatReq.mDRMContentType)
            return false;
        if (mInstallEntitlementRequestType != thatReq.mInstallEntitlementRequestType)
            return false;
        if (mInputStream != null ? !mInputStream.equals(thatReq.mInputStream) : thatReq.mInputStream != null)
            return false;

        return true;
    }

    /**
     *  Hash code for this Install Entitlement Request Object
     */
    @Override
    public int hashCode() {

        final int PRIME = 31;
        int result = 1;

        // This assignment overwrites the initial value 1. The hash uses the same fields as equals,
        // so equal requests hash equally.
        result = mInstallEntitlementRequestType != null ? mInstallEntitlementRequestType.hashCode() : 0;
        result = PRIME * result + (mDRMContentType != null ? mDRMContentType.hashCode() : 0);
        result = PRIME * result + (mInputStream != null ? mInputStream.hashCode() : 0);
        result = PRIME * result + (mCustomData != null ? mCustomData.hashCode() : 0);

        return result;
    }

    /**
     * InstallEntitlementRequestType as String.
     */
    @Override
    public String toString() {
        // Prints the stream's default toString, not its contents, so entitlement data does not
        // appear in logs.
        return "InstallEntitlementRequest{" +
                "mCustomData='" + mCustomData + '\'' +
                ", mDRMEntitlementType=" + mInstallEntitlementRequestType +
                ", mDRMContentType=" + mDRMContentType +
                ", mInputStream=" + mInputStream +
                '}';
    }
}
