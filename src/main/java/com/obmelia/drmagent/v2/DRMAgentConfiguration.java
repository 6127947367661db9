/*
 * Holds the agent's settings as mutable fields with defaults, while QOS access is left abstract
 * for each agent variant to implement. Apart from getDeviceProperties, which creates its map on
 * first use, and setDeviceProperties, which copies its argument, the accessors only store or
 * return values with no validation. equals, hashCode and toString each cover all fifteen fields.
 * Two configurations are therefore equal when every stored value matches, even if they are
 * instances of different subclasses.
 */
package com.obmelia.drmagent.v2;

import java.util.HashMap;
import java.util.Map;

public abstract class DRMAgentConfiguration {

    /**
     * The default connection timeout
     */
    @SuppressWarnings("WeakerAccess")
    public static final int DEFAULT_HTTP_CONNECTION_TIMEOUT = 15;

    /**
     * The default connection data timeout
     */
    @SuppressWarnings("WeakerAccess")
    public static final int DEFAULT_HTTP_CONNECTION_DATA_TIMEOUT = 15;

    /**
     * Starts at -1 until set; the setter takes any int unchecked.
     */
    private int _nativePlayerBufferSize = -1;

    private HTTPConnectionHelper _httpConnectionHelper;
    private String _userAgent;
    /**
     * Initialised from DEFAULT_HTTP_CONNECTION_TIMEOUT, which is 15; as with the data timeout
     * below, any value the setter receives is kept as is.
     */
    private int _httpConnectionTimeout = DEFAULT_HTTP_CONNECTION_TIMEOUT;
    private int _httpConnectionDataTimeout = DEFAULT_HTTP_CONNECTION_DATA_TIMEOUT;
    private boolean _httpsTrustAllSSLCertificates = false;
    /**
     * Defaults to 3 and is stored as given; like every field here, it takes part in equals and
     * hashCode.
     */
    private int _numSecondsToIgnoreSameError = 3;
    private boolean _ignoreMimetypeValidationErrors = true;
    private String _contentCachePath;
    private boolean _useHeadlessHLS = false;
    private String _joinDomainFriendlyName;
    /**
     * Stays null until getDeviceProperties creates it or setDeviceProperties stores a copy.
     */
    private Map<String, Object> _deviceProperties;
    private DRMLicenseAcquisitionHandler _drmLicenseAcquisitionHandler;
    /**
     * Protected, unlike the other fields, so subclasses implementing isQosEnabled and
     * setQosEnabled can read and write it directly; equals and hashCode use this field, not the
     * abstract getter.
     */
    protected boolean _qosEnabled = false;
    private boolean _offlineMode = false;

    public int getHttpConnectionDataTimeout() {
        return _httpConnectionDataTimeout;
    }

    /**
     * No range check, and the new value immediately changes the results of equals and hashCode.
     */
    public void setHttpConnectionDataTimeout(int httpConnectionDataTimeout) {
        this._httpConnectionDataTimeout = httpConnectionDataTimeout;
    }

    public boolean isHttpsTrustAllSSLCertificates() {
        return _httpsTrustAllSSLCertificates;
    }

    /**
     * Defaults to false; the flag is only stored here and is compared in equals.
     */
    public void setHttpsTrustAllSSLCertificates(boolean httpsTrustAllSSLCertificates) {
        this._httpsTrustAllSSLCertificates = httpsTrustAllSSLCertificates;
    }

    public int getHttpConnectionTimeout() {
        return _httpConnectionTimeout;
    }

    public void setHttpConnectionTimeout(int httpConnectionTimeout) {
        this._httpConnectionTimeout = httpConnectionTimeout;
    }

    public String getUserAgent() {
        return _userAgent;
    }

    public void setUserAgent(String userAgent) {
        this._userAgent = userAgent;
    }

    public HTTPConnectionHelper getHttpConnectionHelper() {
        return _httpConnectionHelper;
    }

    /**
     * Null is accepted and is the default; equality uses the helper's own equals, which means
     * identity unless the helper overrides it.
     */
    public void setHttpConnectionHelper(HTTPConnectionHelper httpConnectionHelper) {
        this._httpConnectionHelper = httpConnectionHelper;
    }

    public int getNativePlayerBufferSize() {
        return _nativePlayerBufferSize;
    }

    /**
     * Any value is stored, including values below the -1 default.
     */
    public void setNativePlayerBufferSize(int nativePlayerBufferSize) {
        this._nativePlayerBufferSize = nativePlayerBufferSize;
    }

    public DRMLicenseAcquisitionHandler getDRMLicenseAcquisitionHandler() {
        return _drmLicenseAcquisitionHandler;
    }

    public void setDRMLicenseAcquisitionHandler(DRMLicenseAcquisitionHandler drmLicenseAcquisitionHandler) {
        this._drmLicenseAcquisitionHandler = drmLicenseAcquisitionHandler;
    }

    public String getContentCachePath() {
        return _contentCachePath;
    }

    /**
     * No path validation; null is the default, and two null paths compare equal.
     */
    public void setContentCachePath(String contentCachePath) {
        _contentCachePath = contentCachePath;
    }

    public int getNumSecondsToIgnoreSameError() {
        return _numSecondsToIgnoreSameError;
    }

    /**
     * Stored without a check, so zero or negative values are kept as given.
     */
    public void setNumSecondsToIgnoreSameError(int numSecondsToIgnoreSameError) {
        _numSecondsToIgnoreSameError = numSecondsToIgnoreSameError;
    }

    public boolean useHeadlessHLS() {
        return _useHeadlessHLS;
    }

    @SuppressWarnings("SameParameterValue")
    public void setUseHeadlessHLS(boolean headlessHLS) {
        this._useHeadlessHLS = headlessHLS;
    }

    public String getJoinDomainFriendlyName() {
        return _joinDomainFriendlyName;
    }

    /**
     * Null is allowed and compares equal only to another null name.
     */
    public void setJoinDomainFriendlyName(String joinDomainFriendlyName) {
        this._joinDomainFriendlyName = joinDomainFriendlyName;
    }

    public Map<String, Object> getDeviceProperties() {
        // Lazily creates an empty HashMap and returns the live map, so a caller can add properties
        // by changing the result. A configuration whose getter was never called holds null, so it
        // does not equal one whose getter already returned an empty map.
        if (_deviceProperties == null)
            _deviceProperties = new HashMap<>();

        return _deviceProperties;
    }

    public void setDeviceProperties(Map<String, Object> deviceProperties) {
        // Copies the argument, so later changes to the caller's map do not reach this
        // configuration; a null argument throws NullPointerException from the HashMap copy
        // constructor.
        this._deviceProperties = new HashMap<>(deviceProperties);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof rather than a class check, so two different subclasses compare equal when all
        // fields here match; fields declared in subclasses are not compared.
        if (!(o instanceof DRMAgentConfiguration)) return false;

        DRMAgentConfiguration that = (DRMAgentConfiguration) o;

        if (_httpConnectionDataTimeout != that._httpConnectionDataTimeout) return false;
        if (_httpConnectionTimeout != that._httpConnectionTimeout) return false;
        if (_httpsTrustAllSSLCertificates != that._httpsTrustAllSSLCertificates) return false;
        if (_ignoreMimetypeValidationErrors != that._ignoreMimetypeValidationErrors) return false;
        if (_nativePlayerBufferSize != that._nativePlayerBufferSize) return false;
        if (_numSecondsToIgnoreSameError != that._numSecondsToIgnoreSameError) return false;
        if (_offlineMode != that._offlineMode) return false;
        if (_qosEnabled != that._qosEnabled) return false;
        if (_useHeadlessHLS != that._useHeadlessHLS) return false;
        if (_contentCachePath != null ? !_contentCachePath.equals(that._contentCachePath) : that._contentCachePath != null)
            return false;
        // Map equality compares entries, so two separately built maps with the same keys and
        // values match.
        if (_deviceProperties != null ? !_deviceProperties.equals(that._deviceProperties) : that._deviceProperties != null)
            return false;
        // Handler and helper use their own equals, which means identity unless their classes
        // override it.
        if (_drmLicenseAcquisitionHandler != null ? !_drmLicenseAcquisitionHandler.equals(that._drmLicenseAcquisitionHandler) : that._drmLicenseAcquisitionHandler != null)
            return false;
        if (_httpConnectionHelper != null ? !_httpConnectionHelper.equals(that._httpConnectionHelper) : that._httpConnectionHelper != null)
            return false;
        if (_joinDomainFriendlyName != null ? !_joinDomainFriendlyName.equals(that._joinDomainFriendlyName) : that._joinDomainFriendlyName != null)
            return false;
        return !(_userAgent != null ? !_userAgent.equals(that._userAgent) : that._userAgent != null);

    }

    @Override
    public int hashCode() {
        // Folds the same fields that equals compares, each times 31, so equal configurations hash
        // equally; for example, with the defaults -1 and a null helper, the first two steps give
        // 31 * -1 + 0 = -31.
        int result = _nativePlayerBufferSize;
        result = 31 * result + (_httpConnectionHelper != null ? _httpConnectionHelper.hashCode() : 0);
        result = 31 * result + (_userAgent != null ? _userAgent.hashCode() : 0);
        result = 31 * result + _httpConnectionTimeout;
        result = 31 * result + _httpConnectionDataTimeout;
        result = 31 * result + (_httpsTrustAllSSLCertificates ? 1 : 0);
        result = 31 * result + _numSecondsToIgnoreSameError;
        result = 31 * result + (_ignoreMimetypeValidationErrors ? 1 : 0);
        result = 31 * result + (_contentCachePath != null ? _contentCachePath.hashCode() : 0);
        result = 31 * result + (_useHeadlessHLS ? 1 : 0);
        result = 31 * result + (_joinDomainFriendlyName != null ? _joinDomainFriendlyName.hashCode() : 0);
        result = 31 * result + (_deviceProperties != null ? _deviceProperties.hashCode() : 0);
        result = 31 * result + (_drmLicenseAcquisitionHandler != null ? _drmLicenseAcquisitionHandler.hashCode() : 0);
        result = 31 * result + (_qosEnabled ? 1 : 0);
        result = 31 * result + (_offlineMode ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints every field, including the flag with no accessor; null strings appear as 'null'
        // inside the quotes.
        return "DRMAgentConfiguration{" +
                "_nativePlayerBufferSize=" + _nativePlayerBufferSize +
                ", _httpConnectionHelper=" + _httpConnectionHelper +
                ", _userAgent='" + _userAgent + '\'' +
                ", _httpConnectionTimeout=" + _httpConnectionTimeout +
                ", _httpConnectionDataTimeout=" + _httpConnectionDataTimeout +
                ", _httpsTrustAllSSLCertificates=" + _httpsTrustAllSSLCertificates +
                ", _numSecondsToIgnoreSameError=" + _numSecondsToIgnoreSameError +
                ", _ignoreMimetypeValidationErrors=" + _ignoreMimetypeValidationErrors +
                ", _contentCachePath='" + _contentCachePath + '\'' +
                ", _useHeadlessHLS=" + _useHeadlessHLS +
                ", _joinDomainFriendlyName='" + _joinDomainFriendlyName + '\'' +
                ", _deviceProperties=" + _deviceProperties +
                ", _drmLicenseAcquisitionHandler=" + _drmLicenseAcquisitionHandler +
                ", _qosEnabled=" + _qosEnabled +
                ", _offlineMode=" + _offlineMode +
                '}';
    }

    /**
     * Gets whether the agent is in QOS (quality of service) or not.
     * This method must be implemented by sub-classes to return the
     * value applicable based on the agent variant. If an error occurs,
     * this method throws a DRMAgentException.
     *
     */
    public abstract boolean isQosEnabled() throws DRMAgentException;

    /**
     * Enables or disables QOS (quality of service).
     * This method must be implemented by sub-classes to return the
     * value applicable based on the agent variant.
     */
    public abstract void setQosEnabled(boolean enabled) throws DRMAgentException;

    /**
     * Gets whether the agent should try to operate without network.
     * @return true if the agent should try to operate without network
     */
    public boolean isOfflineMode() {
        // A plain stored flag, false by default; unlike QOS it is not left to subclasses.
        return _offlineMode;
    }

    /**
     * Sets whether the agent should try to operate without network if possible.
     * @param offline true to operate without network where possible
     */
    public void setOfflineMode(boolean offline) {
        // Only stores the flag; because equals and hashCode include it, toggling it changes both
        // results.
        this._offlineMode = offline;
    }
}
