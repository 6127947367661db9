package com.obmelia.drmagent.v2;

import com.obmelia.drmagent.v2.internal.DRMUtilities;

/**
 * Unchecked, so the throws clauses on the API are informational only.
 */
public class DRMAgentException extends RuntimeException {
    private DRMError mDRMError;

    /**
     * Constructors without a DRMError leave getDRMError() returning null.
     */
    public DRMAgentException(String message) {
        super(message);
    }

    public DRMAgentException(String message, DRMError drmError) {
        super(message);

        // Only logs; construction with GENERAL_DRM_ERROR still succeeds and the error is still
        // stored.
        validateDRMError(drmError);

        setDRMError(drmError);
    }

    public DRMAgentException(String message, Throwable cause) {
        super(message, cause);
    }

    public DRMAgentException(String message, DRMError drmError, Throwable cause) {
        super(message, cause);

        validateDRMError(drmError);

        setDRMError(drmError);
    }

    /**
     * Logs a warning when the catch-all DRMError.GENERAL_DRM_ERROR is used, so that a more
     * meaningful error gets specified instead.
     * @param error the DRM Error
     */
    private void validateDRMError(DRMError error) {
        if (error == DRMError.GENERAL_DRM_ERROR) {
            DRMUtilities.logError("DRMAgentException", "You should not be using DRMError.GENERAL_DRM_ERROR loosely - this will be a warning for now but may get tougher going forward - you have been warned");
        }
    }

    public DRMAgentException(Throwable cause) {
        super(cause);
    }

    /**
     * Gets the DRM Error which caused the exception
     * @return the DRM Error
     */
    public DRMError getDRMError() {
        return mDRMError;
    }

    /**
     * Sets the DRM Error which caused the exception
     * @param drmError the DRM Error
     */
    public void setDRMError(DRMError drmError) {
        mDRMError = drmError;
    }

    /**
     * Compare this DRMAgentException to a specified object
     *
     * @param o the object to compare to
     * @return true if obj is non-null and represents a DRMAgentException object with the same values, otherwise false.
     */
    @Override
    public boolean equals(Object o) {
        // Equality depends on the error code alone. Message and cause are ignored, so any two
        // exceptions with the same code, or both without one, are equal.
        if (this == o) return true;
        if (!(o instanceof DRMAgentException)) return false;

        DRMAgentException that = (DRMAgentException) o;

        if (mDRMError != that.mDRMError) return false;

        return true;
    }

    /**
     * Gets the hashcode value of this DRMAgentException
     * @return the hashcode of this DRMAgentException
     */
    @Override
    public int hashCode() {
        // Hashes only the error code, matching equals.
        int result = mDRMError != null ? mDRMError.hashCode() : 0;
        return result;
    }


    /**
     * Generates a string representation of this object
     * @return a string representation of this object
     */
    @Override
    public String toString() {
        return "DRMAgentException{" +
                "mDRMError=" + mDRMError +
                "} " + super.toString();
    }

}
