package com.obmelia.drmagent.v2;

import com.obmelia.drmagent.v2.internal.DRMUtilities;

import java.net.URI;

/**
 * A request is mutable, and equals and hashCode read its mutable fields. A request changed after
 * being put in a hash set or map can no longer be found there.
 */
public class AcquireLicenseRequest {

    private DRMContent mDRMContent;

    private DRMScheme mDRMScheme;

    private final URI mURI;

    private String mCustomData;

    private DRMLicenseAcquisitionHandler mDRMLicenseAcquisitionHandler;

    /**
     * Acquisition runs asynchronously unless setUseAsync(false) is called.
     */
    private boolean mUseAsync = true;

    public AcquireLicenseRequest(DRMContent drmContent) {
        mDRMContent = drmContent;
        // The URI is taken once from the content and stays fixed. A null drmContent throws here.
        mURI = drmContent.getOriginalContentURI();

    }

    public AcquireLicenseRequest(DRMContent drmContent, DRMLicenseAcquisitionHandler drmLicenseAcquisitionHandler) {
        this(drmContent);

        mDRMLicenseAcquisitionHandler = drmLicenseAcquisitionHandler;
    }

    public URI getURI() {
        return mURI;
    }

    public void setCustomData(String customData) {
        // Null is rejected, yet the field starts null, so getCustomData returns null until this is
        // called.
        DRMUtilities.checkNotNull("customData", customData);

        mCustomData = customData;
    }

    public String getCustomData() {
        return mCustomData;
    }


    public DRMContent getDRMContent() {
        return mDRMContent;
    }

    public void setDRMScheme(DRMScheme drmScheme) {
        DRMUtilities.checkNotNull("drmScheme", drmScheme);

        mDRMScheme = drmScheme;
    }

    /**
     * The content's scheme is read on every call, so a later change on the content shows through
     * until a scheme is set here.
     */
    public DRMScheme getDRMScheme() {
        // If there is no DRM scheme set, use the one set on the DRMContent
        return mDRMScheme == null ? mDRMContent.getDRMScheme() : mDRMScheme;
    }

    /**
     * Returns the set DRMLicenseAcquisitionHandler (if any)
     *
     * @return the DRMLicenseAcquisitionHandler
     */
    public DRMLicenseAcquisitionHandler getDRMLicenseAcquisitionHandler() {
        return mDRMLicenseAcquisitionHandler;
    }

    /**
     * Sets the license acquisition handler to use when acquiring the license.
     *
     * @param drmLicenseAcquisitionHandler the DRMLicenseAcquisitionHandler
     */
    public void setDRMLicenseAcquisitionHandler(DRMLicenseAcquisitionHandler drmLicenseAcquisitionHandler) {
        DRMUtilities.checkNotNull("drmLicenseAcquisitionHandler", drmLicenseAcquisitionHandler);
        mDRMLicenseAcquisitionHandler = drmLicenseAcquisitionHandler;
    }


    @Override
    public String toString() {
        return "AcquireLicenseRequest{" +
                "mCustomData='" + mCustomData + '\'' +
                ", mURI=" + mURI +
                ", mDRMScheme=" + mDRMScheme +
                ", mDRMLicenseAcquisitionHandler=" + mDRMLicenseAcquisitionHandler +
                ", mDRMContent=" + mDRMContent +
                ", mUseAsync=" + mUseAsync +
                '}';
    }

    /**
     * Compare this AcquireLicenseRequest to the one passed in to see if they are the same
     *
     * @param o another AcquireLicenseRequest
     * @return true if they are the same (in value), false otherwise
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AcquireLicenseRequest)) return false;

        AcquireLicenseRequest that = (AcquireLicenseRequest) o;

        // equals compares the stored mDRMScheme, not getDRMScheme(). One request with the scheme
        // set explicitly and one falling back to the same scheme from its content are therefore
        // not equal.
        if (mUseAsync != that.mUseAsync) return false;
        if (mCustomData != null ? !mCustomData.equals(that.mCustomData) : that.mCustomData != null) return false;
        if (mDRMContent != null ? !mDRMContent.equals(that.mDRMContent) : that.mDRMContent != null) return false;
        if (mDRMLicenseAcquisitionHandler != null ? !mDRMLicenseAcquisitionHandler.equals(that.mDRMLicenseAcquisitionHandler) : that.mDRMLicenseAcquisitionHandler != null)
            return false;
        // Schemes are compared by reference, not with equals.
        if (mDRMScheme != that.mDRMScheme) return false;
        return !(mURI != null ? !mURI.equals(that.mURI) : that.mURI != null);

    }

    /**
     * Generate the hash code for this AcquireLicenseRequest
     *
     * @return the hash code of this AcquireLicenseRequest
     */
    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal requests hash alike.
        int result = mURI != null ? mURI.hashCode() : 0;
        result = 31 * result + (mCustomData != null ? mCustomData.hashCode() : 0);
        result = 31 * result + (mDRMScheme != null ? mDRMScheme.hashCode() : 0);
        result = 31 * result + (mDRMLicenseAcquisitionHandler != null ? mDRMLicenseAcquisitionHandler.hashCode() : 0);
        result = 31 * result + (mDRMContent != null ? mDRMContent.hashCode() : 0);
        result = 31 * result + (mUseAsync ? 1 : 0);
        return result;
    }

    /**
     * Sets whether the license acquisition should be async (true) or synchronous (false).
     * The default value is true.
     *
     * @param useAsync true if license acquisition should be async, false otherwise
     */
    public void setUseAsync(boolean useAsync) {
        mUseAsync = useAsync;
    }

    /**
     * Gets the useAsync parameter.
     *
     * @return The useAsync parameter.
     */
    public boolean useAsync() {
        return mUseAsync;
    }
}
