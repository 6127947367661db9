/*
 * Turns TTML chunks into a list of Subtitle objects sorted by start time. convert first copies out
 * every IMAGE chunk by name, then parses each non-empty TEXT chunk with a namespace-aware pull
 * parser, appending to one shared list. parse keeps a stack of Scope records, one per open
 * element, carrying the inherited begin, the clipped end, the merged Style, and the space and span
 * flags. Text events read the top scope, and each closing p turns the gathered fragments into a
 * subtitle after trimLines tidies them. Style and region definitions are kept in maps as they are
 * read, and time expressions go through parseTime using the document's frame and tick rates.
 */
package com.obmelia.drmagent.v2.internal.subtitle;

import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.subtitles.Interval;
import com.obmelia.drmagent.v2.subtitles.Style;
import com.obmelia.drmagent.v2.subtitles.Subtitle;
import com.obmelia.drmagent.v2.subtitles.TextFragment;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts TTML documents (the chunks found by {@link TtmlExtractor}) into {@link Subtitle}s.
 * <p>
 * Each {@code <p>} becomes one subtitle. Its text runs become {@link TextFragment}s carrying the
 * style in effect (referenced styles, region style and inline {@code tts:} attributes); a
 * {@code <br/>} starts a new line. Times are in milliseconds, relative to the enclosing timed
 * element and shifted by the base media time. An element that references an image chunk through
 * a {@code backgroundImage} attribute gets that image.
 */
public final class SubtitleConverter
{
    private static final String TAG = "SubtitleConverter";

    /**
     * Matches hours:minutes:seconds followed by either a decimal fraction (group 4, kept with its
     * dot) or a frame count with optional sub-frames (group 5). Example: 01:02:03.5 gives groups
     * 01, 02, 03 and .5.
     */
    private static final Pattern CLOCK_TIME =
            Pattern.compile("^(\\d+):(\\d\\d):(\\d\\d)(?:(\\.\\d+)|:(\\d+(?:\\.\\d+)?))?$");

    /**
     * A number followed by a unit. Example: 1.5s gives count 1.5 and unit s.
     */
    private static final Pattern OFFSET_TIME = Pattern.compile("^(\\d+(?:\\.\\d+)?)(h|ms|m|s|f|t)$");

    /** Timing and style of an open element. */
    private static final class Scope
    {
        /**
         * Absolute start in ms, base time included.
         */
        long begin;
        /**
         * Absolute end in ms, or null when neither this element nor any ancestor gives one.
         */
        Long end;
        Style style;
        /**
         * Once any ancestor sets space to preserve, all its descendants inherit it.
         */
        boolean preserveSpace;
        /**
         * True for a span and for everything nested inside one.
         */
        boolean span;
    }

    private SubtitleConverter()
    {
    }

    /**
     * Converts TTML chunks into subtitles.
     *
     * @param language the subtitle track (language) the subtitles belong to
     * @param chunks the TEXT chunk and the IMAGE chunks it refers to
     * @param baseTime the time, in ms, that the document times are relative to
     * @return the subtitles ordered by start time
     */
    public static List<Subtitle> convert(String language, List<TtmlExtractor.Chunk2> chunks, long baseTime)
    {
        // Image chunks are collected before any text is parsed, so an element can refer to an
        // image chunk that comes after it. A later chunk with the same name replaces an earlier
        // one.
        Map<String, byte[]> images = new HashMap<String, byte[]>();
        for (TtmlExtractor.Chunk2 chunk : chunks)
        {
            if (chunk.kind == TtmlExtractor.ChunkType.IMAGE)
            {
                images.put(chunk.name, Arrays.copyOfRange(chunk.data, chunk.offset, chunk.offset + chunk.length));
            }
        }

        List<Subtitle> result = new ArrayList<Subtitle>();
        for (TtmlExtractor.Chunk2 chunk : chunks)
        {
            // Empty TEXT chunks are skipped. Every TEXT chunk appends to the same result list.
            if (chunk.kind == TtmlExtractor.ChunkType.TEXT && chunk.length > 0)
            {
                byte[] text = Arrays.copyOfRange(chunk.data, chunk.offset, chunk.offset + chunk.length);
                try
                {
                    parse(language, text, baseTime, images, result);
                }
                catch (Exception e)
                {
                    // Any parse failure, including a bad time or number, ends the whole call, and
                    // subtitles from earlier chunks are discarded along with it.
                    throw new IllegalArgumentException("Invalid TTML document: " + e.getMessage(), e);
                }
            }
        }

        // Collections.sort is stable, so subtitles with equal starts keep their document order.
        Collections.sort(result, new Comparator<Subtitle>()
        {
            @Override
            public int compare(Subtitle a, Subtitle b)
            {
                return Long.compare(a.getInterval().getStart(), b.getInterval().getStart());
            }
        });
        return result;
    }

    private static void parse(String language, byte[] text, long baseTime, Map<String, byte[]> images,
            List<Subtitle> result) throws Exception
    {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new ByteArrayInputStream(text), DRMUtilities.detectXmlEncoding(text));

        Map<String, Style> styles = new HashMap<String, Style>();
        Map<String, Style> regions = new HashMap<String, Style>();
        // Defaults apply unless the tt element sets them: 30 frames per second and one tick per
        // second.
        double frameRate = 30;
        double tickRate = 1;

        Deque<Scope> scopes = new ArrayDeque<Scope>();
        // The root scope starts at baseTime with no end and an empty style, so every element
        // inherits the base offset.
        Scope root = new Scope();
        root.begin = baseTime;
        root.style = new Style();
        scopes.push(root);

        // subtitle is the p currently open, or null outside one. newLine is set by br and consumed
        // by the next text run.
        Subtitle subtitle = null;
        boolean newLine = false;

        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
        {
            if (event == XmlPullParser.START_TAG)
            {
                String name = parser.getName();
                Scope parent = scopes.peek();

                if ("tt".equals(name))
                {
                    String rate = attribute(parser, "frameRate");
                    if (rate != null)
                    {
                        // A frameRate also becomes the default tick rate, and an explicit tickRate
                        // overrides it. Example: frameRate 25 with no tickRate makes 50t equal
                        // 2000 ms.
                        frameRate = Double.parseDouble(rate);
                        tickRate = frameRate;
                    }
                    rate = attribute(parser, "tickRate");
                    if (rate != null)
                    {
                        tickRate = Double.parseDouble(rate);
                    }
                }

                if ("style".equals(name) || "region".equals(name))
                {
                    // Style and region definitions are stored by id and open no timed scope. The
                    // parent is pushed again so that the matching END_TAG pop keeps the stack
                    // balanced.
                    Style style = readStyle(parser, styles, null);
                    (name.equals("style") ? styles : regions).put(style.mId, style);
                    scopes.push(parent);
                    continue;
                }

                if ("br".equals(name))
                {
                    newLine = true;
                    // Pushes the parent for the same stack balance with the br end tag.
                    scopes.push(parent);
                    continue;
                }

                Scope scope = new Scope();
                scope.preserveSpace = "preserve".equals(attribute(parser, "space")) || parent.preserveSpace;
                scope.span = "span".equals(name) || parent.span;
                scope.begin = parent.begin;
                String begin = attribute(parser, "begin");
                if (begin != null)
                {
                    // begin is relative to the parent's begin. Example: with a parent beginning at
                    // 10000 ms, begin=2s gives 12000.
                    scope.begin += parseTime(begin, frameRate, tickRate);
                }
                String end = attribute(parser, "end");
                String dur = attribute(parser, "dur");
                if (end != null)
                {
                    // end is measured from the parent's begin, while dur is measured from this
                    // element's begin. Example: with the parent at 10000, begin=2s end=5s gives
                    // 12000 to 15000, but begin=2s dur=5s gives 12000 to 17000.
                    scope.end = parent.begin + parseTime(end, frameRate, tickRate);
                }
                else if (dur != null)
                {
                    scope.end = scope.begin + parseTime(dur, frameRate, tickRate);
                }
                // The end is clipped to the parent's end, and is inherited from the parent when
                // this element gives none.
                if (parent.end != null && (scope.end == null || scope.end > parent.end))
                {
                    scope.end = parent.end;
                }
                // A missing or unknown region gives a null region style.
                Style regionStyle = regions.get(attribute(parser, "region"));
                scope.style = readStyle(parser, styles, regionStyle);
                scope.style.apply(parent.style);
                scopes.push(scope);

                if ("p".equals(name))
                {
                    // Each p starts a fresh subtitle and clears any pending line break.
                    subtitle = new Subtitle();
                    subtitle.setName(language);
                    subtitle.setStyle(scope.style);
                    newLine = false;
                }

                String image = attribute(parser, "backgroundImage");
                if (image != null && images.containsKey(image))
                {
                    // Inside a p the image goes on that subtitle. Outside a p, a separate image
                    // subtitle is added at once, but only when the scope has an end; otherwise the
                    // image is dropped.
                    Subtitle imageSubtitle = subtitle != null ? subtitle : new Subtitle();
                    imageSubtitle.setImage(images.get(image));
                    if (subtitle == null && scope.end != null)
                    {
                        imageSubtitle.setName(language);
                        imageSubtitle.setStyle(scope.style);
                        imageSubtitle.setInterval(new Interval(scope.begin, scope.end));
                        result.add(imageSubtitle);
                    }
                }
            }
            else if (event == XmlPullParser.TEXT && subtitle != null)
            {
                // Text outside any p is ignored by the branch condition. The top scope gives the
                // style of the innermost open element.
                Scope scope = scopes.peek();
                String runText = parser.getText();
                if (!scope.preserveSpace)
                {
                    // Each run of white space, line breaks included, collapses to one space.
                    // trimLines later removes the spaces left at line edges.
                    runText = runText.replaceAll("\\s+", " ");
                }
                TextFragment fragment = new TextFragment(runText);
                fragment.setStyle(scope.style);
                fragment.setPreserveSpace(scope.preserveSpace);
                fragment.setSpan(scope.span);
                fragment.setNewLine(newLine);
                // The br flag marks only the first run after it.
                newLine = false;
                subtitle.addTextFragment(fragment);
            }
            else if (event == XmlPullParser.END_TAG)
            {
                // Every START_TAG pushed exactly one scope, so this pop matches the closing
                // element.
                Scope scope = scopes.pop();
                if ("p".equals(parser.getName()) && subtitle != null)
                {
                    // A p with no end, even after inheriting from its ancestors, is logged and
                    // dropped.
                    if (scope.end != null)
                    {
                        subtitle.setInterval(new Interval(scope.begin, scope.end));
                        trimLines(subtitle);
                        result.add(subtitle);
                    }
                    else
                    {
                        DRMUtilities.logWarning(TAG, "Skipping subtitle without end time at %d", scope.begin);
                    }
                    subtitle = null;
                }
            }
        }
    }

    /**
     * Drops the white space that layout gives at the start and end of each line, and the runs
     * left empty by it. Runs with preserved space are kept as they are.
     */
    private static void trimLines(Subtitle subtitle)
    {
        List<TextFragment> fragments = subtitle.getTextFragments();
        for (int i = 0; i < fragments.size(); i++)
        {
            TextFragment fragment = fragments.get(i);
            if (fragment.isPreserveSpace())
            {
                continue;
            }
            String text = fragment.getText();
            // A leading space is cut from the first run and from any run that starts a line, and a
            // trailing space from the last run and from any run followed by a line break. Example:
            // runs " Hello ", then a br, then " world " become "Hello" and "world".
            if (i == 0 || fragment.isNewLine())
            {
                text = text.replaceAll("^ ", "");
            }
            if (i == fragments.size() - 1 || fragments.get(i + 1).isNewLine())
            {
                text = text.replaceAll(" $", "");
            }
            fragment.setText(text);
        }
        // Runs backwards so removals do not shift indices still to be visited. A removed run that
        // started a line hands its newLine flag to the next run, so the break survives.
        for (int i = fragments.size() - 1; i >= 0; i--)
        {
            TextFragment fragment = fragments.get(i);
            if (fragment.getText().isEmpty())
            {
                if (fragment.isNewLine() && i + 1 < fragments.size())
                {
                    fragments.get(i + 1).setNewLine(true);
                }
                fragments.remove(i);
            }
        }
    }

    /**
     * Reads the referenced styles and the {@code tts:} attributes of the current element; the
     * attributes win over the referenced styles, and those over the region style.
     */
    private static Style readStyle(XmlPullParser parser, Map<String, Style> styles, Style regionStyle)
    {
        Style style = new Style();
        String refs = null;

        for (int i = 0; i < parser.getAttributeCount(); i++)
        {
            String value = parser.getAttributeValue(i);
            String name = parser.getAttributeName(i);
            // Under namespace-aware parsing these are local names, so xml:id, tts:color and a
            // plain color all match alike.
            if ("id".equals(name))
            {
                style.mId = value;
            }
            else if ("style".equals(name))
            {
                refs = value;
            }
            else
            {
                // Every other attribute, including begin, end and region, is offered to
                // setStyleAttribute, whose default branch ignores names it does not handle.
                setStyleAttribute(style, name, value.trim());
            }
        }

        if (refs != null)
        {
            // Several space-separated ids are applied in order, and unknown ids are skipped.
            for (String ref : refs.trim().split("\\s+"))
            {
                Style referenced = styles.get(ref);
                if (referenced != null)
                {
                    style.apply(referenced);
                }
            }
        }
        if (regionStyle != null)
        {
            style.apply(regionStyle);
        }
        return style;
    }

    private static void setStyleAttribute(Style style, String name, String value)
    {
        try
        {
            switch (name)
            {
            case "backgroundColor": style.mBackgroundColor = value; break;
            case "color": style.mColor = value; break;
            case "fontFamily": style.mFontFamily = value; break;
            case "fontSize": style.mFontSize = value; break;
            // Enum values are upper-cased before lookup, so italic maps to ITALIC. An unknown
            // value makes valueOf throw IllegalArgumentException, which is caught below.
            case "fontStyle": style.mFontStyle = Style.FontStyle.valueOf(value.toUpperCase(Locale.ROOT)); break;
            case "fontWeight": style.mFontWeight = Style.FontWeight.valueOf(value.toUpperCase(Locale.ROOT)); break;
            // Keeps only the leading digits: 120% becomes 120 and 1.5c becomes 1. A value that
            // does not start with a digit leaves an empty string, and its NumberFormatException is
            // caught below.
            case "lineHeight": style.mLineHeight = Integer.valueOf(value.replaceAll("\\D.*$", "")); break;
            case "textOutline": style.mTextOutline = value; break;
            case "textAlign": style.mTextAlign = Style.TextAlign.valueOf(value.toUpperCase(Locale.ROOT)); break;
            case "direction": style.mDirection = Style.Direction.valueOf(value.toUpperCase(Locale.ROOT)); break;
            case "display": style.mDisplay = Style.Display.valueOf(value.toUpperCase(Locale.ROOT)); break;
            case "displayAlign": style.mDisplayAlign = Style.DisplayAlign.valueOf(value.toUpperCase(Locale.ROOT)); break;
            case "padding": style.mPadding = value; break;
            case "wrapOption": style.mWrapOption = Style.WrapOption.fromString(value); break;
            case "writingMode": style.mWritingMode = Style.WritingMode.valueOf(value.toUpperCase(Locale.ROOT)); break;
            case "showBackground": style.mShowBackground = Style.ShowBackground.fromString(value); break;
            case "origin": style.mOrigin = value; break;
            case "extent": style.mExtent = value; break;
            case "zIndex": style.mZIndex = Integer.valueOf(value); break;
            case "visibility": style.mVisibility = Style.Visibility.valueOf(value.toUpperCase(Locale.ROOT)); break;
            case "opacity": style.mOpacity = Float.valueOf(value); break;
            case "textDecoration":
                // Replaces any earlier decoration list, with one entry per space-separated word.
                style.mTextDecoration = new ArrayList<Style.TextDecoration>();
                for (String decoration : value.split("\\s+"))
                {
                    style.mTextDecoration.add(Style.TextDecoration.fromString(decoration));
                }
                break;
            default:
                break;
            }
        }
        catch (IllegalArgumentException e)
        {
            // The bad attribute is skipped and parsing continues.
            DRMUtilities.logWarning(TAG, "Ignoring style %s=\"%s\"", name, value);
        }
    }

    /**
     * Parses a TTML time expression (clock time or offset time) into milliseconds.
     */
    static long parseTime(String time, double frameRate, double tickRate)
    {
        String value = time.trim();
        Matcher matcher = CLOCK_TIME.matcher(value);
        if (matcher.matches())
        {
            // Example: 01:02:03.5 is 3723 s plus 0.5, giving 3723500 ms. Example: 00:00:01:12 at
            // 25 fps adds 12/25 s, giving 1480 ms.
            double seconds = Long.parseLong(matcher.group(1)) * 3600 + Long.parseLong(matcher.group(2)) * 60
                    + Long.parseLong(matcher.group(3));
            if (matcher.group(4) != null)
            {
                seconds += Double.parseDouble(matcher.group(4));
            }
            else if (matcher.group(5) != null)
            {
                seconds += Double.parseDouble(matcher.group(5)) / frameRate;
            }
            return Math.round(seconds * 1000);
        }

        matcher = OFFSET_TIME.matcher(value);
        if (matcher.matches())
        {
            // Example: 2.5m is 150000 ms, 90f at 30 fps is 3000 ms, and 20t at tick rate 10 is
            // 2000 ms.
            double count = Double.parseDouble(matcher.group(1));
            switch (matcher.group(2))
            {
            case "h": return Math.round(count * 3600000);
            case "m": return Math.round(count * 60000);
            case "s": return Math.round(count * 1000);
            case "ms": return Math.round(count);
            case "f": return Math.round(count * 1000 / frameRate);
            // The pattern allows no other unit here, so this branch is ticks.
            default: return Math.round(count * 1000 / tickRate);
            }
        }
        // Anything that is neither a clock time nor an offset time ends the whole conversion
        // through convert's catch.
        throw new IllegalArgumentException("Invalid time expression: " + time);
    }

    /**
     * Matches on the local name only, ignoring namespace, and returns the first match or null.
     */
    private static String attribute(XmlPullParser parser, String localName)
    {
        for (int i = 0; i < parser.getAttributeCount(); i++)
        {
            if (localName.equals(parser.getAttributeName(i)))
            {
                return parser.getAttributeValue(i);
            }
        }
        return null;
    }
}
