package com.obmelia.drmagent.v2.internal.nativeplayer.smooth;

import com.obmelia.drmagent.v2.internal.DRMUtilities;

/**
 * Base class for the threads of the Smooth Streaming player.
 */
public abstract class SmoothStreamingThread extends Thread {

    /**
     * Indication for the subclass to continue running or not
     */
    protected volatile boolean running = true;

    /**
     * Stops the processing of this thread
     */
    public final void requestStop() {
        // running is volatile, so other threads see this change promptly.
        this.running = false;
    }

    /**
     * True as long as the thread should continue running, false otherwise
     */
    public final boolean isRunning() {
        return this.running;
    }

    /**
     * This reads the interrupt flag without clearing it, then throws so the caller can leave its
     * loop.
     */
    protected static void checkInterrupted() throws InterruptedException {
            if(Thread.currentThread().isInterrupted()) {
                DRMUtilities.logDebug("SmoothStreamingThread", "Interrupted, will bail");
                throw new InterruptedException("Interrupted during execution");
            }
    }
}
