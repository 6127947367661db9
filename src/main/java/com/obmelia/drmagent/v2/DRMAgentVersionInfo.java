package com.obmelia.drmagent.v2;

/**
 * Class to hold information about the version of the DRM Agent.
 */
public class DRMAgentVersionInfo {

    private String mAPIVersion;
    private String mAPIBuildDate;

    /**
     * Either value may be null; equals and hashCode handle null.
     */
    public DRMAgentVersionInfo(String apiVersion, String apiBuildDate) {
        mAPIVersion = apiVersion;
        mAPIBuildDate = apiBuildDate;
    }

    public String getAPIVersion() {
        return mAPIVersion;
    }

    public String getAPIBuildDate() {
        return mAPIBuildDate;
    }

    @Override
    public String toString() {
        return "DRMAgentVersionInfo{" +
                "mAPIBuildDate='" + mAPIBuildDate + '\'' +
                ", mAPIVersion='" + mAPIVersion + '\'' +
                '}';
    }

    /**
     * Compare this DRMAgentVersionInfo object to a provided object for equality
     * @param o the object to compare with
     * @return true if they match, false otherwise
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        // Two instances are equal when both the version and the build string match.
        if (this == o) return true;
        if (!(o instanceof DRMAgentVersionInfo)) return false;

        DRMAgentVersionInfo that = (DRMAgentVersionInfo) o;

        if (mAPIBuildDate != null ? !mAPIBuildDate.equals(that.mAPIBuildDate) : that.mAPIBuildDate != null)
            return false;
        return !(mAPIVersion != null ? !mAPIVersion.equals(that.mAPIVersion) : that.mAPIVersion != null);

    }

    /**
     * Generate an appropriate hashcode for this object
     * @return the hashcode
     */
    @Override
    public int hashCode() {
        // Combines the same two fields as equals, using the usual 31 multiplier.
        int result = mAPIVersion != null ? mAPIVersion.hashCode() : 0;
        result = 31 * result + (mAPIBuildDate != null ? mAPIBuildDate.hashCode() : 0);
        return result;
    }

}
