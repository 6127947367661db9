package com.obmelia.drmagent.v2.utils;

import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMScheme;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * WMDRM specific implementation of {@link AbstractDRMLicenseAcquisitionHandler}
 */
public class WMDRMLicenseAcquisitionHandler extends AbstractDRMLicenseAcquisitionHandler {
    
    
    /**
     * HTTP Content-Type header name, for WMDRM License Acquisition requests 
     */
    public static final String CONTENT_TYPE_LICENSE_ACQUISITION_HEADER_NAME = "Content-type";

    
    /**
     * HTTP Content-Type header value, for WMDRM License Acquisition requests 
     */
    public static final String CONTENT_TYPE_LICENSE_ACQUISITION_HEADER_VALUE = "application/x-www-form-urlencoded";
    
    /**
     * Class TAG.
     */
    protected String TAG = "WMDRMLicenseAcquisitionHandler";       
    
    /**
     * Default constructor.
     */
    public WMDRMLicenseAcquisitionHandler () {
        // The scheme is fixed to WMDRM and the agent comes from the shared factory instance.
        super (DRMAgent.DRMAgentFactory.getInstance(), DRMScheme.WMDRM);
    }
            
    @Override
    final void setupDRMSpecificHttpHeaders (HttpRequestBase httpRequest) {  
        // Any earlier Content-type is removed first so the request carries exactly one value for
        // this header.
        httpRequest.removeHeaders (CONTENT_TYPE_LICENSE_ACQUISITION_HEADER_NAME);
        httpRequest.addHeader (CONTENT_TYPE_LICENSE_ACQUISITION_HEADER_NAME, CONTENT_TYPE_LICENSE_ACQUISITION_HEADER_VALUE);            
    }
       

}
