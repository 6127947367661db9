/*
 * Represents a time span by start and end, with inclusive tests for whether it holds a point or a
 * whole other span. The span can be changed with set, and equals and hashCode both use start and
 * end.
 */
package com.obmelia.drmagent.v2.subtitles;

public class Interval implements Comparable<Interval> {
    private long _start;

    private long _end;


    public Interval(long start, long end) {
        set(start, end);
    }


    public void set(long start, long end) {
        _start = start;
        _end   = end;
    }


    public boolean contains(long aTime) {
        return _start <= aTime && aTime <= _end;
    }


    public boolean contains(Interval aInterval) {
        return _start <= aInterval._start && aInterval._end <= _end;
    }


    /**
     * True when the span starts strictly before aTime; the end is ignored, so a span already over
     * by aTime also gives true.
     */
    public boolean before(long aTime) {
        return _start < aTime;
    }


    public boolean after(long aTime) {
        return _end > aTime;
    }

    /**
     * Orders by end only, in reverse: this end 3000 against o's end 5000 gives 2000, positive, so
     * the later-ending span sorts first; spans with equal ends give 0 whatever their starts.
     */
    @Override
    public int compareTo(Interval o) {
        return (int) (o._end - _end);
    }


    public long getEnd() {
        return _end;
    }


    public long getStart() {
        return _start;
    }

    @Override
    public boolean equals(Object aOther) {
        boolean result;

        if (this == aOther) {
            result = true;
        } else if (!(aOther instanceof Interval)) {
            result = false;
        } else {
            Interval other = (Interval) aOther;
            if (_end != other._end) {
                result = false;
            } else if (_start != other._start) {
                result = false;
            } else {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        int result;
        // Folds each long's high 32 bits onto its low 32 bits before combining.
        result = (int) (_start ^ (_start >>> 32));
        result = 31 * result + (int) (_end ^ (_end >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Interval{" +
                "end=" + _end +
                ", start=" + _start +
                "} " + super.toString();
    }
}
