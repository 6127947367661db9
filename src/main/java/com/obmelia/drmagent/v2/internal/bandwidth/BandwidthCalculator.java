package com.obmelia.drmagent.v2.internal.bandwidth;

import com.obmelia.drmagent.v2.internal.DRMUtilities;

import java.util.LinkedList;

/**
 * Smooths per-download throughput samples into an average, ignoring isolated spikes and drops
 * until enough of them arrive in a row.
 */
public final class BandwidthCalculator
{

    /** Initial bandwidth assumed before the first measurement */
    public long initialBandwidth;
    /**
     * Applied only when the average is read back, so the stored average and the thresholds stay
     * unscaled.
     */
    public float scaleFactor = 1f;

    /**
     * Samples in the averaging window; after any adjustment at most windowSize entries are kept,
     * oldest dropped first.
     */
    private LinkedList<ThroughputSample> normalSamples = new LinkedList<ThroughputSample>();
    /**
     * Spikes and drops wait here until spikeLimit or dropLimit of them arrive; a normal sample or
     * a resolved spike or drop clears both lists.
     */
    private LinkedList<ThroughputSample> spikeSamples = new LinkedList<ThroughputSample>();
    private LinkedList<ThroughputSample> dropSamples = new LinkedList<ThroughputSample>();

// -------------------------->> Configuration elements <<--------------------------

    /**
     * The number of samples of throughput taken into consideration
     */
    public int windowSize = 7;

    /**
     * A spike is detected when the new sample is over averageThroughput*(100+spikeThreshold)/100
     * The unit of measurement is "percents over the average throughput of the network"
     */
    public int spikeThreshold = 30;

    /**
     * How many spikes should be detected before moderating the average throughput
     */
    public int spikeLimit = 2;

    /**
     * How much should the current spike be considered when adjusting the average throughput.
     * If spikeWeight == 1, then the new average will be the spike value
     */
    public float spikeWeight = 0.95f;

    /**
     * A drop is detected when the new sample is under averageThroughput*(100-dropThreshold)/100
     * The unit of measurement is "percents under the average throughput of the network"
     */
    public int dropThreshold = 20;

    /**
     * How many drops should be detected in the network throughput before stating
     * that the network is in a stable drop state
     */
    public int dropLimit = 2;

    // =============================== IMPLEMENTATION ======================================

    // The average throughput of the network
    private long averageThroughput = 0;
    /**
     * State of one sample relative to the current average.
     */
    private static enum TrafficState { NORMAL, SPIKE, DROP }

    private static final class ThroughputSample
    {
        private long throughput;
        private TrafficState state;
        private ThroughputSample( long throughput, TrafficState state ) { this.throughput = throughput; this.state = state; }
    }

    // ============================== PUBLIC API ======================================

    /**
     * Updates the calculated average network speed
     * @param lastThroughput The last throughput computed for the incoming network data
     * @return the newly calculated average throughput
     */
    public final long updateAverage( long lastThroughput )
    {
        DRMUtilities.logDebug( TAG, "Processing new throughput: %d (current average %d)", lastThroughput, getAverageThroughput() );

        boolean adjustAverage = true;

        // Determine the state of the new input if this is not the first input
        if (averageThroughput != 0) {
            TrafficState newState = TrafficState.NORMAL;
            // With an average of 1000 and the default thresholds, a spike is at least 1300 and a
            // drop is below 800.
            long spikeMeasure = (averageThroughput * (100 + spikeThreshold)) / 100;
            long dropMeasure = (averageThroughput * (100 - dropThreshold)) / 100;

            // The spike check runs first, so a sample that matches both counts as a spike; the
            // spike bound is inclusive and the drop bound exclusive.
            if (lastThroughput >= spikeMeasure) {
                newState = TrafficState.SPIKE;
            } else if (lastThroughput < dropMeasure) {
                newState = TrafficState.DROP;
            }

            ThroughputSample newSample = new ThroughputSample( lastThroughput, newState );

            // Operate based on the new state
            switch( newSample.state )
            {
                case NORMAL:
                {
                    // Normal network; clear any out-of-range samples
                    clearUnstableSamples();
                    normalSamples.add( newSample );
                    break;
                }

                case SPIKE:
                {
                    spikeSamples.add( newSample );

                    // With the default limit of 2, the first spike leaves the average unchanged
                    // and the second one is accepted.
                    if( spikeSamples.size() < spikeLimit )
                    {
                        // Unstable network; drop the average adjustment
                        adjustAverage = false;
                        DRMUtilities.logDebug(  TAG, "The network traffic is unstable: SPIKE detected with %d percents over current throughput.",
                                                percentDifference( averageThroughput, newSample.throughput ) );
                    }
                    else
                    {
                        // Stable spike;
                        // Take the oldest spike out of the queue
                        ThroughputSample previousSpikeSample = spikeSamples.poll();

                        // Take the slowest of the spike samples
                        ThroughputSample spike = reduce( spikeSamples, previousSpikeSample );

                        // Adjust the average throughput considering the measured spike and spikeWeight parameter
                        int adjustedAverage = (int)(          averageThroughput * (1f - spikeWeight) +
                                                              spike.throughput * spikeWeight );
                        DRMUtilities.logDebug( TAG, "Spike of %d moderated to %d using the current average %d and the spike weight of %f",
                                               spike.throughput, adjustedAverage, averageThroughput, spikeWeight );

                        ThroughputSample moderatedSpike = new ThroughputSample( adjustedAverage, TrafficState.NORMAL );
                        // Filling the whole window with the moderated value makes the recalculated
                        // average equal it, and older normal samples no longer count.
                        normalSamples.clear();
                        for( int i = 0; i < windowSize; i++ ) { normalSamples.add( moderatedSpike ); }

                        // Clear any out-of-range samples
                        clearUnstableSamples();
                        DRMUtilities.logDebug( TAG, "The network traffic just improved with %d percents.",
                                               percentDifference( averageThroughput, adjustedAverage ) );
                    }
                    break;
                }

                case DROP:
                {
                    // The drop path works like the spike path, but the average restarts from the
                    // slowest drop value itself with no weighting.
                    dropSamples.add( newSample );

                    if( dropSamples.size() < dropLimit )
                    {
                        // Unstable network; drop the average adjustment
                        adjustAverage = false;
                        DRMUtilities.logDebug(  TAG, "The network traffic is unstable: DROP detected with %d percents under current throughput.",
                                                percentDifference( averageThroughput, newSample.throughput ) );
                    }
                    else
                    {
                        // Stable drop
                        // Take the oldest drop out of the queue
                        ThroughputSample previousDropSample = dropSamples.poll();

                        // Take the slowest of the drop samples
                        ThroughputSample drop = reduce( dropSamples, previousDropSample );

                        // Restart the average from this drop value
                        drop.state = TrafficState.NORMAL;
                        // A window of one sample makes the average equal that drop; later normal
                        // samples grow the window again up to windowSize.
                        normalSamples = new LinkedList<ThroughputSample>();
                        normalSamples.add( drop );

                        // Clear any out-of-range samples
                        clearUnstableSamples();
                        DRMUtilities.logDebug(  TAG, "The network traffic just improved with %d percents.",
                                                percentDifference( averageThroughput, drop.throughput ) );
                    }
                    break;
                }

                default:
                {
                    // Unreachable with the three enum values; the average is left unchanged.
                    DRMUtilities.logError( TAG, "Impossible state reached: " + newSample.state );
                    adjustAverage = false;
                }
            }
        } else {
            // This is the first input; assume network is normal
            // Fill the window with the initial bandwidth before the first real sample
            ThroughputSample firstSample = new ThroughputSample( initialBandwidth, TrafficState.NORMAL );
            // Because the window is pre-filled, the first real measurement moves the average only
            // about 1/(windowSize+1) of the way from initialBandwidth. The trim below then removes
            // one of these filler samples.
            for( int i = 0; i < windowSize; i++ ) {
                normalSamples.add( firstSample );
            }

            // A first measurement of 0 leaves averageThroughput at 0 only if initialBandwidth is
            // also 0; in that case the next call is treated as a first input again.
            ThroughputSample newSample = new ThroughputSample( lastThroughput, TrafficState.NORMAL );
            normalSamples.add( newSample );
        }

        if (adjustAverage) {
            // Rejected spikes and drops skip this step, so the average stays as it was.
            while (normalSamples.size() > windowSize) {
                normalSamples.remove();
            }

            long totalSamplesBandwidth = 0;
            for (ThroughputSample sample : normalSamples) {
                totalSamplesBandwidth += sample.throughput;
            }

            // Integer division truncates. The list is never empty here, since every adjusting path
            // adds at least one sample.
            averageThroughput = totalSamplesBandwidth / normalSamples.size();
            DRMUtilities.logDebug(TAG, "Calculated new average network throughput: %d", getAverageThroughput());
        }

        return getAverageThroughput();
    }

    // =========================================================================
    //                  P R I V A T E   M E T H O D S
    // =========================================================================

    private static ThroughputSample reduce(LinkedList<ThroughputSample> samples, ThroughputSample sample) {
        // Pick the sample with the lowest throughput, the earliest one on ties
        ThroughputSample ret = sample;
        for( ThroughputSample reducingSample : samples ){
            // The strict < keeps the earlier sample when throughputs are equal.
            ret = (reducingSample.throughput < ret.throughput) ? reducingSample : ret;
        }
        return ret;
    }

    private static int percentDifference( long value1, long value2 )
    {
        // Returns -1 when there is no base value, so the call never divides by zero.
        return value1 == 0 ? -1 : Math.abs( (int)( 100f * ( value2 - value1 ) / value1 ) );
    }

    private void clearUnstableSamples()
    {
        // Clears both lists so that any later spikes or drops are counted from zero again.
        boolean networkWasUnstable = false;
        if( spikeSamples.size() != 0 )
        {
            networkWasUnstable = true;
            spikeSamples.clear();
        }
        if( dropSamples.size() != 0 )
        {
            networkWasUnstable = true;
            dropSamples.clear();
        }
        if( networkWasUnstable )
        {
            DRMUtilities.logDebug(  TAG, "The network traffic is normal again." );
        }
    }

    // =========================================================================
    //                  PUBLIC IMPLEMENTATION
    // =========================================================================

    public final long getAverageThroughput()
    {
        return (long)( averageThroughput * scaleFactor );
    }

    /**
     * After this, the next sample is treated as a first input and the window is pre-filled again.
     */
    public final void reset(){
        averageThroughput = 0;
        normalSamples.clear();
        dropSamples.clear();
        spikeSamples.clear();
    }

    // =========================================================================
    //                  C O N S T A N T   V A L U E S
    // =========================================================================
    private static final String TAG = "BandwidthCalculator";
}
