package com.galmetix.media.request;

/**
 * A measurement request, handed back with the event it produced (see MeasurementCallback).
 */
public class MeasurementRequest {
}
