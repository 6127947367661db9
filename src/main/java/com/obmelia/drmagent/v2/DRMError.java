package com.obmelia.drmagent.v2;

/**
 * DRM errors returned by DRMAgent
 */
public enum DRMError {
	/**
	 * No error, operation was a success
	 */
	SUCCESS,

	/**
	 * The DRM media can't be consumed by the client as either no suitable rights nor valid licenses has been found/acquired with the provided customData
	 */
	NO_RIGHTS,

	/**
	 * Trust time can't be obtained
	 */
	UNTRUSTED_TIME,

	/**
	 * The current client can't consume the DRM media as one of the DRM policy rules can't be satisfied
	 */
	POLICY_CHECK_FAILURE,

	/**
	 * DRM subsystem has failed
	 */
	UNEXPECTED_CONTENT_ERROR,

	/**
	 * There is a network error when accessing data
	 */
	REMOTE_SERVER_ERROR,
	
	/**
	 * An HTTP 401 has been returned by the server.
	 */
	REMOTE_AUTHENTICATION_REQUIRED,

	/**
	 * Error returned when processing Segment data.
	 */
	SEGMENT_MUX_ERROR,

	/**
	 * The device/user/app_id keys of the DRM database mismatch.
	 */
	DRM_DATABASE_KEY_MISMATCH,
	
	/**
	 * Stream is in blackout
	 */
	STREAM_BLACKOUT,

	/**
	 * MediaDescriptor parse error
	 */
	MEDIA_DESCRIPTOR_PARSE_ERROR,

	/**
	 * No streams available in the media
	 */
	MEDIA_NO_STREAMS_AVAILABLE,

	/**
	 * No audio stream available in the media
	 */
	MEDIA_NO_AUDIO_STREAM_AVAILABLE,

	/**
	 * The media uses a codec that is not supported
	 */
	MEDIA_UNSUPPORTED_CODEC,

	/**
	 * Global error code representing that something gone wrong in the DRM internal library when it manipulate media data.
	 */
	GENERAL_DRM_ERROR,

	/**
	 * Native Library Load Error error code.
	 */
	NATIVE_LIBRARY_LOAD_ERROR,

	/**
	 * Error in preparation of the entitlement.
	 */
	ENTITLEMENT_PREPARATION_ERROR,

	/**
	 * Error in processing of the entitlement.
	 */
	ENTITLEMENT_PROCESSING_ERROR,

	/**
	 * Generic I/O error
	 */
	IO_ERROR,

	/**
	 * A specified file in local storage was not found
	 */
	IO_FILE_NOT_FOUND,

	/**
	 * Access to read a local file was denied
	 */
	IO_FILE_ACCESS_DENIED,

	/**
	 * HTTP error
	 */
	IO_HTTP_ERROR,

	/**
	 * HTTP 401 error
	 * @see #REMOTE_AUTHENTICATION_REQUIRED
	 */
	IO_HTTP_ERROR_AUTHENTICATION_REQUIRED,


	/**
	 * HTTP 404 error
	 */
	IO_HTTP_ERROR_NOT_FOUND,

	/**
	 * Failed to read from a valid http connection
	 */
	IO_HTTP_READ_ERROR,

	/**
	 * While in offline mode, network is needed
	 */
	IO_HTTP_OFFLINE_MODE_ERROR,

	/**
	 * Basic error return by any network operation when no network is available
	 */
	IO_NETWORK_ERROR,

	/**
	 * PKI installation error, the provided data is not valid PKI data
	 */
	PKI_INSTALLATION_INVALID_DATA,

	/**
	 * No PKI data has been previously installed
	 */
	PKI_NOT_INITIALIZED,

	/**
	 * Initialize a DRM Agent that is already initialized
	 */
	DRM_ALREADY_INITIALIZED,

	/**
	 * Required configuration data is not available
	 */
	CONFIGURATION_REQUIRED_DATA_NOT_AVAILABLE,

	/**
	 * Invalid parameter when calling methods from the DRMAgent API
	 */
	INVALID_PARAMETER,

	/**
	 * Invalid configuration option
	 */
	INVALID_CONFIGURATION_PARAMETER,

	/**
	 * Action not allowed in current state
	 */
	INVALID_STATE,

	/**
	 * Cached content could not be retrieved
	 */
	CACHE_CONTENT_RETRIEVAL_ERROR,

	/**
	 * The cache is in an inconsistent state
	 */
	CACHE_CONSISTENCY_ERROR,

	/**
	 * Required/Selected bitrates are not matching during playback of downloaded media
	 */
	CONTENT_DOWNLOAD_PLAY_BITRATE_MISMATCH,

	/**
	 * Required/Selected audio track names are not matching during playback of downloaded media
	 */
	CONTENT_DOWNLOAD_PLAY_AUDIO_TRACK_NAME_MISMATCH,

	/**
	 * Feature/Service is not supported
	 */
	NOT_SUPPORTED,

	/**
	 * The Agent failed to perform Player Verification
	 */
	PLAYER_VERIFICATION_FAILED,
	
	/**
	 * The library API usage has expired
	 */
	API_USAGE_EXPIRED,
	
	/**
	 * WMDrm not tied to current device
	 */
	DEVICE_NOT_TIED,

        /**
         * RAD parse error
         */
	RAD_PARSE_ERROR
}
