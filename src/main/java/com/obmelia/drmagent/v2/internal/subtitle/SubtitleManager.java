package com.obmelia.drmagent.v2.internal.subtitle;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.subtitles.Interval;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Subtitle manager class for managing and parsing
 * subtitle text data from media.
 * <p>
 * A subtitle is a piece of text with a defined interval (time span in
 * milliseconds). In addition to the original text of the subtitle, it can also
 * contain images.
 */
public final class SubtitleManager
{
    
    /**
     * The PlaybackListener permits your application to receive callbacks when the state of the
     * SubtitleManager changes.
     */
    public interface PlaybackListener
    {
        /**
         * Invoked by the {@link SubtitleManager} when a subtitle is to be displayed.
         * @param subtitle the {@link Subtitle} to display
         */
        public void onSubtitle(Subtitle subtitle);
        
        /**
         * Returns the current position of the media, relative to the container.
         *
         * @return the media position (in milliseconds)
         */
        public long getPosition();

    }

    /** Thread in which subtitles are rendered/processed. */
    private final class SubtitleWorker implements Runnable
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public final void run()
        {
            Subtitle currentSubtitle = null;
            
            // running is read here without a lock while stop() writes it, so the interrupt in
            // stop() is what reliably ends the long sleep.
            while (running)
            {
                try
                {
                    try
                    {
                        // While idle the worker sleeps up to 25 s; setListener and inject
                        // interrupt it so new work is picked up at once.
                        if (listener == null || subtitles.isEmpty())
                        {
                            // An interrupt lands in the inner catch and the loop re-checks running
                            // and the subtitle list immediately.
                            Thread.sleep(25000); // we'll get interrupted if we have work to do
                            continue;
                        }
    
                        long currentPosition = listener.getPosition();
                        
                        // A negative position means no valid media position, so no lookup is done.
                        if (currentPosition >= 0)
                        {
                            // only look up a new subtitle when we left the current subtitle's interval
                            if (currentSubtitle == null || !currentSubtitle.getInterval().contains(currentPosition))
                            {
                                // The subtitle is reported only when it changes; staying inside
                                // the same interval or falling into a gap sends nothing, so the
                                // previous text stays shown until the next match.
                                Subtitle subtitle = getSubtitleAt((int) currentPosition);
                            
                                if (subtitle != null)
                                {
                                    listener.onSubtitle(subtitle);
                                    currentSubtitle = subtitle;
                                }
                            }
                        }
    
                        // Sleep for 200ms and then we're going to try to show some more subtitles!
                        Thread.sleep(200);
                    }
                    catch (InterruptedException ignored)
                    {
                    }
                }
                catch (Exception e)
                {
                    // Any other failure, such as a listener exception, is logged and the loop
                    // continues rather than ending the thread.
                    DRMUtilities.logError(TAG, "Error while processing subtitles: "+e.getMessage());
                }
            }
        }
    }
    
    /**
     *  The Playback listener 
     */
    private PlaybackListener listener;
    
    /**
     * Display thread for showing Subtitle.
     */
    public Thread worker;

    /**
     * Indicates if the display-thread should continue running.
     */
    private boolean running = true;

    /**
     * Collection of parsed subtitles.
     */
    private ArrayList<Subtitle> subtitles = new ArrayList<Subtitle>();

    /**
     * Mapping of subtitles that have been already added to the subtitles by
     * their interval.
     */
    private Map<Interval, Subtitle> injected = new HashMap<Interval, Subtitle>();

    /**
     * Tag to be used for logging.
     */
    private static String TAG = "SubtitleManager";

    /**
     * Currently active subtitle index.
     */
    private int index = 0;

    /**
     * Track ID of currently loaded subtitles. This is used to detect track
     * changes in a subtitle stream.
     */
    private String track = null;

    /**
     * Lock for subtitles.
     */
    private Lock subtitleLock = new ReentrantLock();

    /**
     * Lock for worker process.
     */
    private Lock workerLock = new ReentrantLock();
    
    /**
     * Keep track of which subtitle we've already seen.
     */
    private Map<String, Set<Long>> seenPositions = new HashMap<String, Set<Long>>();
    
    /**
     * Mark the specified position for the specified track as being seen.
     * 
     * @param track the track
     * @param position the position
     */
    public final void markSeen(String track, long position)
    {
        // The map is unsynchronized; callers on different threads must coordinate.
        Set<Long> positions = seenPositions.get(track);
        
        if (positions == null)
            seenPositions.put(track, positions = new HashSet<Long>());
        
        positions.add(position);
    }
    
    /**
     * Has the specified subtitle for the specified track already been seen?
     * 
     * @param track the track
     * @param position the subtitle
     * @return true for yes and false for no
     */
    public final boolean isSeen(String track,long position)
    {
        Set<Long> positions = seenPositions.get(track);
        
        return (positions != null && positions.contains(position));
    }

    /**
     * Adds the specified collection of Subtitles to the manager for processing.
     * 
     * @param subtitleCollection A collection of Subtitles.
     */
    public final void addSubtitles(List<Subtitle> subtitleCollection)
    {
        DRMUtilities.checkNotNull("subtitleCollection", subtitleCollection);

        inject(subtitleCollection);
    }

    /**
     * Start the subtitle manager.
     */
    public final void start()
    {
        workerLock.lock();

        try
        {
            // A running worker is stopped and joined first, so at most one worker runs; workerLock
            // is reentrant, so the nested stop() is allowed.
            if (worker != null)
                stop();

            running = true;

            worker = new Thread(new SubtitleWorker());

            worker.start();
        }
        finally
        {
            workerLock.unlock();
        }
    }

    /**
     * Stop the subtitle manager. This method closes the display-thread.
     */
    public final void stop()
    {
        workerLock.lock();

        try
        {
            running = false;

            if (worker != null)
            {
                worker.interrupt();

                try
                {
                    // Joining waits for the worker to see running == false; if called from the
                    // worker thread itself it would wait forever.
                    worker.join();
                }
                catch (InterruptedException e)
                {
                    DRMUtilities.logError(TAG,
                            "Error while joining thread");
                }
            }

            worker = null;
        }
        finally
        {
            workerLock.unlock();
        }
    }

    /**
     * Set the listener that acts upon available subtitles.
     * @param listener The Listener, may be null. 
     */
    public final void setListener(PlaybackListener listener)
    {
        // FIXME: Should support multiple listeners?
        this.listener = listener;
        
        // Wakes the worker so a new listener takes effect without waiting out the idle sleep.
        if (worker != null)
            worker.interrupt();
    }

    /**
     * Logs the contents of a supplied collection of subtitles. This method does
     * nothing if the debug-stream is disabled.
     * 
     * @param subs
     *            subtitles to be logged
     */
    public static void logSubtitles(List<Subtitle> subs)
    {
        if (DRMUtilities.isDebugLogging())
        {
            DRMUtilities.logDebug(TAG, "Subtitle Information");
            DRMUtilities.logDebug(TAG, "  Total number:    %d",
                    subs.size());
            // The Start and End lines both come from the first subtitle only.
            if (subs.size() != 0)
            {
                DRMUtilities.logDebug(TAG, "  Start:           %d",
                        subs.get(0).getInterval().getStart());
                DRMUtilities.logDebug(TAG, "  End:             %d",
                        subs.get(0).getInterval().getEnd());
                DRMUtilities.logDebug(TAG, "  Subtitle List");
                for (Subtitle s : subs)
                    DRMUtilities.logDebug(TAG, "    %d->%d : %s",
                            s.getInterval().getStart(), s.getInterval().getEnd(),
                            s.getFullText());
            }
        }

    }

    /**
     * Indicates that subtitle processing must begin again from the start.
     */
    public final void reset()
    {
        // stop the current worker before taking subtitleLock: the worker takes subtitleLock in
        // getSubtitleAt, so joining it while holding the lock would wait forever.
        stop();

        subtitleLock.lock();

        try
        {
            subtitles.clear();
            injected.clear();
            seenPositions.clear();
            // Clearing index with the list keeps getSubtitleAt from reading past the end; a later
            // start() is required to process again.
            index = 0;
        }
        finally
        {
            subtitleLock.unlock();
        }
    }

    /**
     * Gets the subtitle active at a given moment in time.
     * 
     * @param moment
     *            The moment in time for which to retrieve the active subtitle.
     * @return The active subtitle at this moment in time or <code>null</code>
     *         if no active subtitle could be found.
     */
    public final Subtitle getSubtitleAt(long moment)
    {
        subtitleLock.lock();

        try
        {
            logSubtitles(subtitles);

            if (subtitles.isEmpty())
                // nothing to do
                return null;

            // Keeps index valid after the list shrank, e.g. after a track change cleared it
            // outside the lock.
            if (index >= subtitles.size())
            {
                // clamp index in case the subtitles were cleared meanwhile
                index = subtitles.size() - 1;
            }

            // if the subtitle at the current index is after the current moment
            // reset the index to be zero
            if (subtitles.get(index).getInterval().after(moment))
                index = 0;

            // iterate through subtitles until we find a subtitle
            // whose interval contains the current moment
            for (; index < subtitles.size(); index++)
            {
                Subtitle sub = subtitles.get(index);

                if (sub.getInterval().contains(moment))
                {
                    return sub;
                }

                // The list is ordered by start time, so the first subtitle starting after the
                // moment ends the search; index steps back so the next call starts from the
                // preceding entry.
                if (sub.getInterval().after(moment))
                {
                    // the current subtitle is after the current moment, so
                    // the previous subtitle should have applied, but didn't
                    if (index > 0)
                    {
                        index--;
                    }

                    return null;
                }
            }

            return null;
        }
        finally
        {
            subtitleLock.unlock();
        }
    }

    /**
     * Load subtitles from the specified track.
     * 
     * @param fourcc The fourcc of the subtitles being loaded
     * @param track the name of the subtitle track (language code)
     * @param data the raw subtitle data
     * @param baseMediaTime the time in track
     */
    public final void load(DRMContent.FourCC fourcc, String track, byte data[], long baseMediaTime)
    {
        // Any failure, including an unsupported fourcc, is rethrown as DRMAgentException with the
        // cause attached.
        try
        {
            // Check whether this is a track change
            if (this.track == null || !track.equals(this.track))
            {
                // Yes, clear currently stored subtitles
                this.track = track;
            
                // Only the subtitle list is cleared on a track change; the injected map and index
                // are kept and the clear happens outside subtitleLock.
                if (! subtitles.isEmpty())
                {
                    DRMUtilities.logInfo(TAG, "Subtitle track change detected, clearing stored subtitles");
                    subtitles.clear();
                }
            }
            
            DRMUtilities.logDebug(TAG, "Parsing "+fourcc+" subtitles");
            
            List<Subtitle> subtitleCollection=null;
            
            switch (fourcc)
            {
                case DFXP:
                case TTML:
                    List<TtmlExtractor.Chunk2> chunks = TtmlExtractor.extract(data);
                    subtitleCollection = SubtitleConverter.convert(track, chunks, baseMediaTime);
                    break;
                    
                case SUB:
                    subtitleCollection = SubParser.parse(data, baseMediaTime);
                    break;
                    
                case SRT:
                case VTT: // srt and vtt are parsed alike
                    subtitleCollection = SrtParser.parse(data, baseMediaTime);
                    break;
                    
                default:
                    DRMUtilities.logError(TAG,"Parsing of subtitles with type "+fourcc+" not supported!");
                    throw new DRMAgentException("Parsing of subtitles with type "+fourcc+" not supported");
            }
            
            DRMUtilities.logDebug(TAG, "Subtitle parsing finished.");
            
            // the SUB parser returns null when nothing was found
            if (subtitleCollection != null && !subtitleCollection.isEmpty())
                inject(subtitleCollection);
            else
                DRMUtilities.logWarning(TAG, "parse: No subtitles extracted");        
        }
        catch (Exception e)
        {
            throw new DRMAgentException(e.getMessage(), e);
        }
    }

    /**
     * Injects a list of subtitles that is ordered by starting position. It
     * may contain subtitles whose interval is in the injected map; these are
     * skipped.
     * 
     * @param subs The subtitles to inject
     */
    private void inject(List<Subtitle> subs)
    {
        // The input must already be sorted by start time; only its first entry decides where the
        // whole batch is placed.
        if (subs.isEmpty())
            DRMUtilities.logWarning(TAG, "No subtitles to inject");
        else
        {
            subtitleLock.lock();
    
            try
            {
                // trim out any subtitle whose interval is in the injected map
                List<Subtitle> trimmedList = new ArrayList<Subtitle>();
    
                for (Subtitle subtitle : subs)
                {
                    // Entries are skipped by interval only, yet injected is never filled here, so
                    // in the shown code nothing is filtered out.
                    if (!injected.containsKey(subtitle.getInterval()))
                        trimmedList.add(subtitle);
                }
    
                if (trimmedList.isEmpty())
                    DRMUtilities.logWarning(TAG, "No subtitles to inject after trimming");
                else
                {
                    if (!subtitles.isEmpty())
                    {
                        // find where to inject this list by walking through the current
                        // subtitles
                        // and stopping when the first one starts after the first
                        // trimmedList subtitle
                        long startingPosition = trimmedList.get(0).getInterval()
                                .getStart();
    
                        // Fast path: a batch starting after the last stored subtitle is appended.
                        if (subtitles.get(subtitles.size() - 1).getInterval().before(startingPosition))
                        {
                            subtitles.addAll(trimmedList);
                        }
                        else
                        {
                            ListIterator<Subtitle> iter = subtitles.listIterator();
                            // walk past the current lesser subtitles
                            Subtitle current = iter.next();
                            // next() throws NoSuchElementException instead of returning null if no
                            // stored subtitle reaches the start position; the fast path above
                            // rules that out only when the last entry is not before it.
                            while (current != null
                                    && current.getInterval().before(startingPosition))
                            {
                                current = iter.next();
                            }
    
                            // Steps back so the batch is inserted before the first subtitle that
                            // is not before the start position, keeping start order.
                            iter.previous();
    
                            // push current subtitle down to add some new subtitles
                            for (Subtitle newSubtitle : trimmedList)
                            {
                                iter.add(newSubtitle);
                            }
                        }
                    }
                    else
                    {
                        // just append
                        subtitles.addAll(trimmedList);
                    }
    
                    logSubtitles(subtitles);
    
                    // Wakes the worker so it sees the new subtitles without waiting out its idle
                    // sleep.
                    if (worker != null)
                    {
                        worker.interrupt();
                    }
                }
            }
            finally
            {
                subtitleLock.unlock();
            }
        }
    }

    // Subtitles are not displayed by the subtitle manager itself;
    // the PlaybackListener does that.
    /**
     * Shows the subtitle.
     * 
     * @param subtitle the subtitle
     */
    public final void show(Subtitle subtitle) {
        if (listener!=null)
            listener.onSubtitle(subtitle);   
    }
}
