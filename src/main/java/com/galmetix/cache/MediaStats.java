/*
 * Holds the public state of one media measurement and runs one background thread that, while state
 * is 1, reports eventName to tracker about once per second. start() creates that thread only if
 * none is running, and stop() flags the thread and drops the reference to it. On every pass the
 * thread reads the owner's state, tracker and eventName afresh.
 */
package com.galmetix.cache;

import android.util.Log;

import java.util.Hashtable;

/**
 * Stores data about a media measurement
 */
public class MediaStats {

    protected Tracker tracker;
    private PeriodicTickThread tickThread;


    protected void start() {
        // A thread is created only when none exists or the current one was stopped. stop() then
        // clears the stopped reference, so a running thread is never duplicated.
        if ((tickThread == null || tickThread.stopped) && (tickThread == null || tickThread.stopped)) {
            stop();
            tickThread = new PeriodicTickThread();
            // run() dereferences owner on its first pass, so this must be set before start().
            tickThread.owner = this;
            tickThread.start();
        }
    }

    protected void stop() {
        if (tickThread != null) {
            // run() reads the volatile flag before each tick, so no tick follows stop; the thread
            // ends within one interval.
            synchronized (tickThread) {
                tickThread.stopped = true;
                tickThread = null;
            }
        }
    }

    /**
     * Reports the media position to the tracker once per interval while the owner's state is 1.
     */
    private static class PeriodicTickThread extends Thread {
        public MediaStats owner;
        /**
         * The sleep follows each pass, so ticks come about every 1000 ms plus the time
         * trackMediaEvent takes.
         */
        long intervalMillis = (long) (1000);
        public volatile boolean stopped = false;
        @Override
        public void run() {
            try {
                while (!stopped) {
                    if (owner.state == 1) {
                        owner.tracker.trackMediaEvent(owner.eventName, 3, -1.0, 0, null, -1.0, null);
                    }
                    Thread.sleep(intervalMillis);
                }
            } catch (InterruptedException e) {
                Log.d("ADMS_MediaMeasurement", "AppMeasurement Error : Background Thread Interrupted : " + e.getMessage());
            }

        }

    }

    public boolean enabled;
    public String eventName;
    public String channel;
    public String label;
    public int state;

    public boolean started;
    public boolean buffering;
    public boolean paused;
    public boolean complete;
    public boolean ended;

    public double volume;
    public double position;

    public double sampleRate;
    public double startTime;
    public double totalTime;
    double elapsed;
    public int retries;
    public int errorCode;
    public double endTime;
    public double duration;
    public String context;

    public Hashtable<String, Integer> properties;
    public int count;
    public String contentId;
    public double lastPosition;

    public double bitrate;
    public int requestCount;
}
