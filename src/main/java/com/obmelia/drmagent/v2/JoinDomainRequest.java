package com.obmelia.drmagent.v2;

import com.obmelia.drmagent.v2.utils.PlayReadyDRMJoinDomainHandler;

import java.util.Arrays;

/**
 * Bundles the license acquisition response bytes, an optional join domain handler and optional
 * custom data into one join domain request.
 */
public class JoinDomainRequest {

    /**
     * PlayReadyDRM Join Domain Handler
     */
    private PlayReadyDRMJoinDomainHandler mPlayReadyDRMJoinDomainHandler;

    /**
     * Acquire license response
     */
    private byte[] mAcquireLicenseResponse;

    /**
     * Returns null when the one-argument constructor was used.
     */
    public PlayReadyDRMJoinDomainHandler getDrmJoinDomainHandler(){
        return mPlayReadyDRMJoinDomainHandler;
    }

    /**
     * Constructor
     * @param acquireLicenseResponse for join domain req
     */
    public JoinDomainRequest(byte[] acquireLicenseResponse){
        // The array is stored without a copy, so later changes by the caller show through
        // getAcquireLicenseResponse.
        mAcquireLicenseResponse = acquireLicenseResponse;
    }

    /**
     * Constructor
     * @param acquireLicenseResponse for join domain req
     * @param playReadyDRMJoinDomainHandler custom Plugin For Join Domain Token fetching
     */
    public JoinDomainRequest(byte[] acquireLicenseResponse, PlayReadyDRMJoinDomainHandler playReadyDRMJoinDomainHandler){
        mAcquireLicenseResponse = acquireLicenseResponse;
        mPlayReadyDRMJoinDomainHandler = playReadyDRMJoinDomainHandler;
    }

    /**
     * Returns the acquire license response
     * @return acquire license response
     */
    public byte[] getAcquireLicenseResponse(){
        return mAcquireLicenseResponse;
    }

    /**
     * Custom data associated to this join domain request
     */
    private String mCustomData;

    /**
     * Get the custom data associated to this join domain request. API can return NULL.
     *
     * @return Get Custom data
     */
    public String getCustomData() {
        return mCustomData;
    }

    /**
     * Set the custom data to be associated to this join domain request.
     *
     * @param customData Get custom data
     */
    public void setCustomData(String customData) {
        this.mCustomData = customData;
    }

    /**
     * Compare object to this one for equality. Two instances of this class are equal if and only if all fields of the
     * classes are equal.
     */
    @Override
    public boolean equals(Object thatObj) {

        if (this == thatObj) return true;
        if (!(thatObj instanceof JoinDomainRequest)) return false;

        JoinDomainRequest thatReq = (JoinDomainRequest) thatObj;

        // Arrays.equals compares contents, so two distinct arrays holding the same bytes are
        // equal. Two null arrays are also equal.
        if (!Arrays.equals(mAcquireLicenseResponse, thatReq.mAcquireLicenseResponse))
            return false;
        if (mCustomData != null ? !mCustomData.equals(thatReq.mCustomData) : thatReq.mCustomData != null)
            return false;
        // The handler is compared with its own equals. For handlers that do not override it this
        // is identity.
        if (mPlayReadyDRMJoinDomainHandler != null ? !mPlayReadyDRMJoinDomainHandler.equals(thatReq.mPlayReadyDRMJoinDomainHandler) : thatReq.mPlayReadyDRMJoinDomainHandler != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;

        // This assignment discards the initial value 1. Arrays.hashCode matches the content
        // comparison in equals, so equal requests hash equally.
        result = mCustomData != null ? mCustomData.hashCode() : 0;
        result = PRIME * result + (mAcquireLicenseResponse != null ? Arrays.hashCode(mAcquireLicenseResponse) : 0);
        result = PRIME * result + (mPlayReadyDRMJoinDomainHandler != null ? mPlayReadyDRMJoinDomainHandler.hashCode() : 0);

        return result;
    }

    @Override
    public String toString() {
        // Concatenating the byte array prints its type and identity hash, not the bytes.
        return "JoinDomainRequest{" +
				"mAcquireLicenseResponse=" + mAcquireLicenseResponse +
				", mCustomData='" + mCustomData + '\'' +
				", mPlayReadyDRMJoinDomainHandler=" + mPlayReadyDRMJoinDomainHandler +
				'}';
    }
}
