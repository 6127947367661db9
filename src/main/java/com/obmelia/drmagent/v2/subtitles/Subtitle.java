/*
 * Holds one timed subtitle: an Interval, name, Style, image bytes, and text given whole or
 * assembled from TextFragments. getFullText builds the text lazily and caches it, and
 * addTextFragment clears that cache. Ordering uses the Interval, and equality and hashing use the
 * Interval and the cached text, never the fragments, style, name or image.
 */
package com.obmelia.drmagent.v2.subtitles;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class Subtitle implements Comparable<Subtitle> {
    private String _cachedText;

    private Interval _interval;

    private List<TextFragment> _textFragments = new ArrayList<TextFragment>();

    private Style _style;

    private String _name;
    
    private byte[] _image;


    public Subtitle() {
    }


    public Subtitle(Interval aInterval, String aText) {
        _cachedText = aText;
        _interval   = aInterval;
    }


    public String getName() {
        return _name;
    }


    /**
     * Returns the cached text when present, so constructor text comes back as is; otherwise it
     * joins each fragment's full text. With no cache and no fragments the result is null.
     */
    public String getFullText() {
        if (_cachedText == null && (_textFragments != null && !_textFragments.isEmpty())) {
            StringBuilder textBuffer = new StringBuilder();

            String text;
            TextFragment textFragment;
            ListIterator<TextFragment> iterator = _textFragments.listIterator();

            while (iterator.hasNext()) {
                textFragment = iterator.next();
                text         = textFragment.getFullText();

                // A new-line fragment is preceded by one space: "Hello" then new-line "world"
                // gives "Hello world".
                if (textFragment.isNewLine()) {
                    textBuffer.append(' ');
                }

                textBuffer.append(text);
            }

            _cachedText = textBuffer.toString();
        }

        return _cachedText;
    }


    public List<TextFragment> getTextFragments() {
        return _textFragments;
    }


    public Interval getInterval() {
        return _interval;
    }


    @Override
    public String toString() {
        return _interval.getStart() + " - " + _interval.getEnd() + ": " + getFullText();
    }


    /**
     * Inverts Interval's reversed order, so subtitles sort by ascending end: this end 5000 against
     * other end 3000 gives 2000, placing this after.
     */
    @Override
    public int compareTo(Subtitle otherSubtitle) {
        return otherSubtitle._interval.compareTo(_interval);
    }

    /**
     * Reads the stored _cachedText rather than calling getFullText, so for fragment-built
     * subtitles the result depends on whether each cache has been filled.
     */
    @Override
    public boolean equals(Object aOther) {
        boolean result;

        if (this == aOther) {
            result = true;
        } else if (!(aOther instanceof Subtitle)) {
            result = false;
        } else {
            Subtitle other = (Subtitle) aOther;

            if (_cachedText != null ? !_cachedText.equals(other._cachedText) : other._cachedText != null) {
                result = false;
            } else {
                if(_interval != null) {
                    if(!_interval.equals(other._interval)) {
                        result = false;
                    }
                    else {
                        result = true;
                    }
                }
                else if(other._interval != null) {
                    result = false;
                }
                else {
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        int result;
        result = _cachedText != null ? _cachedText.hashCode() : 0;
        result = 31 * result + (_interval != null ? _interval.hashCode() : 0);
        return result;
    }

    /**
     * The next getFullText rebuilds from fragments alone, dropping any constructor text.
     */
    public void addTextFragment(TextFragment textFragment) {
        _textFragments.add(textFragment);
        _cachedText = null;
    }

    public void setInterval(Interval interval) {
        _interval = interval;
    }

    public void setStyle(Style style) {
        _style = style;
    }

    public Style getStyle() {
        return _style;
    }

    public void setName(String name) {
        _name = name;
    }

    public void setImage(byte[] image) {
        _image = image;
    }
    
    public byte[] getImage() {
        return _image;
    }
}
