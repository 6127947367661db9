package com.obmelia.drmagent.v2;

import java.util.Date;

/**
 * DRM Rights availability status related to validity date.
 *
 */
public class DRMRights {

    /**
     * Defines the type of the DRM rights
     */
    public enum DRMRightsType {
        /**
         * Current date is within rights start/end date.
         */
        VALID,
        /**
         * No rights present.
         */
        NO_RIGHTS,
        /**
         * Rights are not yet available (not yet started).
         */
        RIGHTS_IN_FUTURE,
        /**
         * Rights are expired (reached end date).
         */
        EXPIRED,
        /**
         * Trust time can't be obtained
         */
        UNTRUSTED_TIME,
        /**
         * Rights on demand
         */
        RIGHTS_ON_DEMAND,
        /**
         * Unknown Rights
         */
        UNKNOWN
    }

    /**
     * Start date of Rights
     */
    private Date mStartDate;

    /**
     * End date of rights
     */
    private Date mEndDate;

    /**
     * Type of rights
     */
    private DRMRightsType mDRMRightsType;

    /**
     *  create DRMRights object
     * @param drmRightsType type of rights
     * @param startDate given start date of valid rights
     * @param endDate given end date of the valid rights
     */
    public DRMRights(final DRMRightsType drmRightsType, final Date startDate, final Date endDate) {
        // Either date may be null. No check is made that startDate precedes endDate.
        super();
        this.mDRMRightsType = drmRightsType;
        this.mEndDate = endDate;
        this.mStartDate = startDate;
    }

    /**
     *  Constructor for DRMRights object
     * @param drmRightsType type of rights
     */
    public DRMRights(final DRMRightsType drmRightsType) {
        // Both dates stay null here, so getStartDate and getEndDate return null for rights created
        // this way.
        super();
        this.mDRMRightsType = drmRightsType;
    }

    /**
     * Returns start date of valid rights, or null if not set.
     *
     * @return Start date of valid rights
     */
    public Date getStartDate() {
        // Returns the stored Date itself, so changes a caller makes to it are visible to this
        // object.
        return mStartDate;
    }

    /**
     * Returns end date of valid rights, or null if not set.
     *
     * @return End date of valid rights
     */
    public Date getEndDate() {
        return mEndDate;
    }

    /***
     * Returns the type of the rights
     *
     * @return DRMRightsType type of rights
     */
    public DRMRightsType getDRMRightsType() {
        return mDRMRightsType;
    }
    
    
}
