/*
 * Holds one measurement as public mutable fields with no behavior, so counters such as attempts
 * and flags such as finished or sent change only when callers assign them.
 */
package com.galmetix.cache;

import java.util.Date;

/**
 * Represents a particular measurement
 */
public class MeasurementEvent {


    public String tag;
    public String sessionId;
    public int priority;
    public int maxAttempts;
    public int attempts;
    public boolean finished;
    public boolean sent;
    public Date timestamp;
    public String type;
    public double value;
    public String url;
    public double score;
    public double weight;
    public double ratio;
    public double offset;
}
