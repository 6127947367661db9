package com.obmelia.drmagent.v2.internal.nativeplayer.proxy;

import android.os.Build;

/**
 * Settings passed to nativeStartHTTPD. After a successful start, ProxyClass reads _port and
 * _handle back, so native code is expected to write them.
 */
public class NativeProxyConfiguration
{
    boolean _useSSL;
    int _bufferSize;
    int _port;
    int _decryptBufferSizeMultiplier;
    boolean _localhostOnly;
    int _handle;
    String _url;
    String _uuid;

    public NativeProxyConfiguration()
    {
        // Check whether we are running on API level 12 or above
        if (Build.VERSION.SDK_INT >= 12)
        {
            _useSSL = true;
        }
        else
        {
            _useSSL = false;
        }
        
        // The default buffer size is 10000, and the default port 0 is left for native code to
        // assign.
        _bufferSize = 10000; // Default size is 10000
        _port = 0;
        _localhostOnly = true;
    }
}
