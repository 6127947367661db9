package com.obmelia.drmagent.v2;

/**
 * This enum specifies the possible values for a PKI that can be installed on a device.
 *
 * PKI means Public Key Infrastructure
 *
 */
public enum PKIType {

    /**
     * WMDRM PD Client Private Key
     */
    WMDRMPD_PRIVATE_KEY,

    /**
     * WMDRM PD Client Template Certificate
     */
    WMDRMPD_TEMPLATE_CERTIFICATE,

    /**
     * PlayReady Model Private Key
     */
    PLAYREADY_MODEL_PRIVATE_KEY,

    /**
     * PlayReady Model Certificate
     */
    PLAYREADY_MODEL_CERTIFICATE,

    /**
     * An OMA key and certificate chain.
     */
    OMA_KEY_AND_CERTIFICATE_CHAIN,
    
    /**
     * The private Key of the device certificate to be used for mutual Server authentication over SSL
     */
    SSL_Private_Key,

    /**
     * The device certificate to be used for mutual Server authentication over SSL
     */
    SSL_Device_Cert,

    /**
     * The Server Certificate to be used for Server authentication over SSL
     */
    SSL_Server_Cert
}
