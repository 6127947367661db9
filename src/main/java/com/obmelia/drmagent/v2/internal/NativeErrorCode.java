package com.obmelia.drmagent.v2.internal;

import com.obmelia.drmagent.v2.DRMError;

/**
 * Codes -18 to -21 and -42 have no constant, so toDrmError throws for them.
 */
public enum NativeErrorCode
{
  /** Operation was successful */
  JNI_DRM_SUCCESS(0),
  
  /** Operation failed */
  JNI_DRM_FAILURE(-1),
  
  /** End of file has been encountered */
  JNI_DRM_EOF(-2),
  
  /** Unknown length of data */
  JNI_DRM_UNKNOWN_DATA_LEN(-3),
  
  /** Provided data is not sufficient for an operation to succeed */
  JNI_DRM_DATA_TOO_SHORT(-4),
  
  /** Rights are not yet available to be consumed */
  JNI_DRM_RIGHTS_IN_FUTURE(-5),
  
  /** System clock is not trusted */
  JNI_DRM_UNTRUSTED_CLOCK(-6),
  
  /** No rights are available to decrypt the file */
  JNI_DRM_NO_RIGHTS(-7),
  
  /** Error occurred while initializing proxy */
  JNI_DRM_ERROR_INITIALIZING_PROXY(-8),
  
  /** Authentication error */
  JNI_DRM_AUTHENTICATION_ERROR(-9),
  
  /** Player library consistency check failed */
  JNI_DRM_CONSISTENCY_CHECK_FAILED(-10),
  
  /** Cannot acquire rights, a license acknowledgement must be signed first */
  JNI_DRM_LICENSE_ACKNOWLEDGEMENT_REQUESTED(-11),
  
  /** Client has not joined the given domain yet */
  JNI_DRM_JOIN_DOMAIN_REQUIRED(-12),
  
  /** Rights to decrypt the file have expired */
  JNI_DRM_RIGHTS_EXPIRED(-13),
  
  /** Operation requiring a context was invoked without a context being set */
  JNI_DRM_NO_CONTEXT(-14),
  
  /** Null parameter has been passed to function */
  JNI_DRM_NULL_PARAMETER(-15),
  
  /** Database key mismatch */
  JNI_DRM_DATABASE_KEY_MISMATCH(-16),
  
  /** Key value was not found in the secure store */
  JNI_DRM_SECURE_STORE_KEY_NOT_FOUND(-17),
  
  /** Policy check failed, license does not permit access to the requested data */
  JNI_DRM_POLICY_CHECK_FAILED(-22),
  
  /** Invalid argument detected */
  JNI_DRM_INVALIDARG(-23),
  
  /** System memory problem */
  JNI_DRM_NOMEMORY(-24),
  
  /** Initialization failed */
  JNI_DRM_INITIALIZATION_FAILED(-25),
  
  /** File cannot be opened */
  JNI_DRM_FILE_OPEN(-26),
  
  /** File cannot be closed */
  JNI_DRM_FILE_CLOSE(-27),
  
  /** File seek operation failed */
  JNI_DRM_FILE_SEEK(-28),
  
  /** Cannot read from file */
  JNI_DRM_FILE_READ(-29),
  
  /** End of file */
  JNI_DRM_FILE_EOF(-30),
  
  /** Cannot get file size */
  JNI_DRM_FILE_GETSIZE(-31),
  
  /** Indicates that the feature is not supported */
  JNI_DRM_NOT_SUPPORTED(-32),
  
  /** If buffer provided is not large enough */
  JNI_DRM_BUFFER_TOO_SMALL(-33),
  
  /** If the file is not protected by DRM */
  JNI_DRM_NON_DRM_FILE(-34),
  
  /** Client is not in the domain */
  JNI_DRM_NOT_IN_DOMAIN(-35),
  
  /** If user cancels an operation */
  JNI_DRM_USER_CANCEL(-36),
  
  /** Indicates that a resource (e.g. a file etc.) was not found */
  JNI_DRM_NOT_FOUND(-37),
  
  /** Authentication failed */
  JNI_DRM_AUTHENTICATION_FAILED(-38),
  
  /** The license specifies one or more extended restrictions that could not be processed */
  JNI_DRM_EXTENDED_RESTRICTION_NOT_UNDERSTOOD(-39),
  
  /** Cannot write to file */
  JNI_DRM_FILE_WRITE(-40),
  
  /** Policy information not available */
  JNI_DRM_POLICY_INFO_NOT_AVAILABLE(-41),
  
  /** Crypto operation failed */
  JNI_DRM_CRYPTO(-43),
  
  /** Network/socket related error */
  JNI_DRM_NETWORK(-44),
  
  /** XML error */
  JNI_DRM_XML(-45),
  
  /** Secure store error */
  JNI_DRM_SECURE_STORE(-46),
  
  /** Secure store could not be opened */
  JNI_DRM_SECURE_STORE_OPEN(-47),
  
  /** Bad key value encountered */
  JNI_DRM_BAD_KEY(-48),
  
  /** Error code for errors that appeared during HTTP interaction */
  JNI_DRM_HTTP(-49),
  
  /** Indicates a problem with the license */
  JNI_DRM_LICENSE(-50),
  
  /** A blackout restriction is in place */
  JNI_DRM_BLACKOUT(-51),
  
  /** Offline mode error */
  JNI_DRM_OFFLINE_MODE_ERROR(-52),
  
  /** The API usage is expired */
  JNI_DRM_API_USAGE_EXPIRED(-53),
  
  /** Device has not been tied */
  JNI_DRM_DEVICE_NOT_TIED(-54),
  
  /** RAD data could not be parsed successfully */
  JNI_DRM_RAD_PARSE_FAILED(-55),
  ;

  /**
   * Stored as long but compared against an int widened to long, so every constant must fit in an
   * int to be matched.
   */
  long nativeCode;

  private NativeErrorCode(long nativeCode)
  {
    this.nativeCode = nativeCode;
  }
  
  /**
   * Maps a native return code to the public error; codes in the enum without their own case become
   * GENERAL_DRM_ERROR.
   */
  public static DRMError toDrmError(int nativeCode)
  {
    DRMError res = null;
    long longCode = nativeCode;

    // The search is linear over values(); each code is unique, so it stops at the first match.
    for (NativeErrorCode code : NativeErrorCode.values())
    {
      if (code.nativeCode == longCode)
      {
        switch (code)
        {
          case JNI_DRM_SUCCESS:
            res = DRMError.SUCCESS;
            break;

          case JNI_DRM_FILE_CLOSE:
          case JNI_DRM_FILE_OPEN:
          case JNI_DRM_FILE_SEEK:
          case JNI_DRM_FILE_READ:
          case JNI_DRM_FILE_EOF:
          case JNI_DRM_FILE_GETSIZE:
          case JNI_DRM_FILE_WRITE:
            res = DRMError.IO_ERROR;
            break;
          
          case JNI_DRM_NETWORK:
            res = DRMError.IO_NETWORK_ERROR;
            break;
          
          case JNI_DRM_HTTP:
            res = DRMError.IO_HTTP_ERROR;
            break;

          // Expired, not-yet-valid and missing rights all collapse to NO_RIGHTS, so callers cannot
          // tell them apart.
          case JNI_DRM_RIGHTS_EXPIRED:
          case JNI_DRM_RIGHTS_IN_FUTURE:
          case JNI_DRM_NO_RIGHTS:
            res = DRMError.NO_RIGHTS;
            break;

          case JNI_DRM_UNTRUSTED_CLOCK:
            res = DRMError.UNTRUSTED_TIME;
            break;
            
          case JNI_DRM_POLICY_CHECK_FAILED:
            res = DRMError.POLICY_CHECK_FAILURE;
            break;
          
          // Offline mode is reported as an HTTP-class error even though the native code is not
          // JNI_DRM_HTTP.
          case JNI_DRM_OFFLINE_MODE_ERROR:
            res = DRMError.IO_HTTP_OFFLINE_MODE_ERROR;
            break;
          
          case JNI_DRM_CONSISTENCY_CHECK_FAILED:
            res = DRMError.PLAYER_VERIFICATION_FAILED;
            break;
          
          case JNI_DRM_NOT_SUPPORTED:
            res = DRMError.NOT_SUPPORTED;
            break;
          
          case JNI_DRM_API_USAGE_EXPIRED:
            res = DRMError.API_USAGE_EXPIRED;
            break;
            
          case JNI_DRM_DEVICE_NOT_TIED:
            res = DRMError.DEVICE_NOT_TIED;
            break;
          
          case JNI_DRM_RAD_PARSE_FAILED:
            res = DRMError.RAD_PARSE_ERROR;
            break;

          default:
            res = DRMError.GENERAL_DRM_ERROR;
            break;
        }
        
        break;
      }
    }

    // res stays null only when no constant has this code, since every matched case assigns a
    // value.
    if (res == null)
    {
      // Unknown codes throw IllegalArgumentException instead of mapping to GENERAL_DRM_ERROR, so
      // callers must not pass arbitrary values.
      throw new IllegalArgumentException("Unrecognised native error code: " + longCode);
    }
    else
    {
      return res;
    }
  }
}
