/*
 * Holds a piece of subtitle text that may nest child fragments, forming a tree, plus formatting
 * flags and an optional Style. getFullText flattens the tree depth-first, its own text before its
 * children's, and keeps the result. Subtitle reads isNewLine to put a space before the fragment.
 */
package com.obmelia.drmagent.v2.subtitles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TextFragment {
    private String _cachedText;

    private boolean _break;

    private boolean _newLine;

    private boolean _preserveSpace;

    private boolean _span;

    private String _text;

    private List<TextFragment> _textFragments;

    private Style _style;

    private Interval _interval;

    public TextFragment() {
    }

    public TextFragment(String aText) {
        _text = aText;
    }

    /**
     * The child list is created on the first add, so a leaf holds no list.
     */
    public void addTextFragment(TextFragment aTextFragment) {
        if (_textFragments == null) {
            _textFragments = new ArrayList<TextFragment>();
        }

        _textFragments.add(aTextFragment);
    }

    public boolean isNewLine() {
        return _newLine;
    }

    public void setNewLine(boolean newLine) {
        _newLine = newLine;
    }

    public String getText() {
        return _text;
    }

    /**
     * Built once: text "x" with children "a" and "b" gives "xab". Nothing here resets _cachedText,
     * so the first result is returned on every later call.
     */
    public String getFullText() {
        if (_cachedText == null) {
            StringBuilder textBuffer = new StringBuilder();

            if (_text != null) {
                textBuffer.append(_text);
            }

            if (_textFragments != null && !_textFragments.isEmpty()) {
                for (TextFragment textFragment : _textFragments) {
                    textBuffer.append(textFragment.getFullText());
                }
            }

            _cachedText = textBuffer.toString();
        }

        return _cachedText;
    }

    public void setText(String text) {
        _text = text;
    }

    public void setPreserveSpace(boolean preserveSpace) {
        _preserveSpace = preserveSpace;
    }

    /**
     * Returns the live list when there are children; with none, an immutable empty list that
     * cannot be added to.
     */
    public List<TextFragment> getTextFragments() {
        return _textFragments == null ? Collections.<TextFragment>emptyList() : _textFragments;
    }

    public boolean isPreserveSpace() {
        return _preserveSpace;
    }

    public void setStyle(Style style) {
        _style = style;
    }

    public Style getStyle() {
        return _style;
    }

    public void setBreak(boolean lineBreak) {
        _break = lineBreak;
    }

    public void setSpan(boolean span) {
        _span = span;
    }
}
