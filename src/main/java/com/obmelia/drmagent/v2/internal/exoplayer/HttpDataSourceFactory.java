/*
 * Callback that returns an HttpDataSource; the implementations in MediaPlayerFactory build a new
 * one on every call.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import com.obmelia.android.exoplayer.upstream.HttpDataSource;

public interface HttpDataSourceFactory
{
    HttpDataSource createDataSource();
}
