/*
 * Carries playback feature flags in package-visible fields that setData fills in one call; the
 * contentType argument is stored in _playerType.
 */
package com.obmelia.drmagent.v2.internal;

public class FeaturesData {

	/* package */	int _playerType;
	/* package */	int _drmContentFormat;
	/* package */	boolean _isLive;
	/* package */	boolean _isLocalToDevice;
	/* package */	boolean _isProtected;
	
    public void setData(boolean isProtected, int contentType, int format, boolean isLive, boolean isLocal) {
    	this._isProtected = isProtected;
    	this._playerType = contentType;
    	this._drmContentFormat = format;
    	this._isLive = isLive;
    	this._isLocalToDevice = isLocal;
	}
}
