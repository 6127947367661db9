/*
 * Reports and sets the Quality Of Service flag, guarding both with a native feature-support check
 * whose result code becomes a DRMAgentException unless it maps to SUCCESS. Reads run the check
 * every time, so isQosEnabled can throw even when the stored flag is false.
 */
package com.obmelia.drmagent.v2.internal;

import com.obmelia.drmagent.v2.DRMAgentConfiguration;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;

public class DRMAgentConfigurationImpl extends DRMAgentConfiguration {
    
    public DRMAgentConfigurationImpl() {}
    
    /**
     * Checks if QOS is enable.
     * 
     * @return true if QOS is enabled.
     */
    @Override
    public boolean isQosEnabled() throws DRMAgentException {
        // Only SUCCESS falls through to the return; NOT_SUPPORTED, RAD_PARSE_ERROR and any other
        // code each throw with their own message.
        int ret = nativeVerifyQosApiSupportFeature();
        DRMError error = NativeErrorCode.toDrmError(ret);
        if (error.equals(DRMError.SUCCESS)) {
            // NOOP
        } else if (error.equals(DRMError.NOT_SUPPORTED)) {
            throw new DRMAgentException("Quality Of Service not supported", error);
        } else if (error.equals(DRMError.RAD_PARSE_ERROR)) {
            throw new DRMAgentException("Error parsing RAD", error);
        } else {
            throw new DRMAgentException("Unexpected error", error);
        }
        return _qosEnabled;
    }
    
    /**
     * Enables/Disables QOS.
     * 
     * @param enabled
     *            desired state.
     */
    @Override
    public void setQosEnabled(boolean enabled) throws DRMAgentException {
        // Only enabling is verified; passing false skips the native call, so the flag can be
        // cleared even when the check would fail.
        if (enabled) {
            int ret = nativeVerifyQosApiSupportFeature();
            DRMError error = NativeErrorCode.toDrmError(ret);
            if (error.equals(DRMError.SUCCESS)) {
                // NOOP
            } else if (error.equals(DRMError.NOT_SUPPORTED)) {
                throw new DRMAgentException("Quality Of Service not supported", error);
            } else if (error.equals(DRMError.RAD_PARSE_ERROR)) {
                throw new DRMAgentException("Error parsing RAD", error);
            } else {
                throw new DRMAgentException("Unexpected error", error);
            }
        }
        
        // Reached only after a successful check or when disabling, so a failed check leaves the
        // previous value untouched.
        _qosEnabled = enabled;
    }
    
    // Checks if the QOS feature is supported, returns a native error code
    private native int nativeVerifyQosApiSupportFeature();
    
}
