package com.galmetix.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the analytics tracker that media measurements report to: it records each media
 * event it is sent instead of sending it to an analytics server.
 */
public class Tracker {
    public record MediaEvent(String name, int eventType, double offset, int segmentNum,
                             String segment, double segmentLength, Object contextData) {}

    private final List<MediaEvent> mediaEvents = new ArrayList<>();

    public synchronized void trackMediaEvent(String name, int eventType, double offset, int segmentNum,
                                             String segment, double segmentLength, Object contextData) {
        mediaEvents.add(new MediaEvent(name, eventType, offset, segmentNum, segment, segmentLength, contextData));
    }

    public synchronized List<MediaEvent> getMediaEvents() {
        return new ArrayList<>(mediaEvents);
    }
}
