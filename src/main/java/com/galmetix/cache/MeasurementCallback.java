/*
 * Single-method callback that receives a measurement request together with its resulting event.
 */
package com.galmetix.cache;

import com.galmetix.media.request.MeasurementRequest;

public interface MeasurementCallback {
    public void onResult(MeasurementRequest request, MeasurementEvent cmd);
}
