package com.obmelia.drmagent.v2.internal.subtitle;

import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.subtitles.Interval;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for parsing subtitles according to the SRT subtitle format.
 * 
 */
public final class SrtParser
{

    /** The Class Tag. */
    private static String TAG = "SRTParser";

    /** Static Pattern matchers for the parser. */
    public static final Pattern DIGITS = Pattern.compile("\\d+");

    /** The Constant TIMING_LINE. */
    public final static Pattern TIMING_LINE = Pattern.compile("(?:^.*$)?((?:\\d+:)?\\d+:\\d+(?:,|\\.)\\d+) --> ((?:\\d+:)?\\d+:\\d+(?:,|\\.)\\d+).*?$(.*)",
            Pattern.DOTALL | Pattern.MULTILINE);

    /**
     * Parses byte array with subtitle data into a list of {@code Subtitle}
     * objects.
     * 
     * @param data
     *            the subtitle data
     * @param baseMediaTime
     *            the time in track
     * @return A list of parsed {@code Subtitle}.
     * @throws Exception
     *             if its encountered during parsing.
     */
    public static List<Subtitle> parse(byte[] data, long baseMediaTime)
            throws Exception
    {
        List<Subtitle> result = null;

        if (data != null)
        {
            TextEncoding encoding = TextEncoding.detect(data);

            String subtitleText;

            switch (encoding)
            {
            case UTF8:
                subtitleText = new String(data, "UTF-8");
                break;

            case UTF16_BE:
            case UTF16_LE:
                subtitleText = new String(data, "UTF-16");
                break;

            case UTF32_BE:
            case UTF32_LE:
                subtitleText = new String(data, "UTF-32");
                break;

            default:
                subtitleText = new String(data);
            }

            // A block ends at two or more line breaks, each optionally preceded by a carriage
            // return and followed by whitespace, so blank lines holding spaces still separate
            // cues.
            String[] blocks = subtitleText.split("(\\r?\\n\\s*){2,}");

            result = new ArrayList<Subtitle>();

            for (int i = 0; i < blocks.length; i++)
            {
                Subtitle subtitle = null;
                // find() rather than matches(): a cue number line before the timing line is
                // consumed by the optional first group, and blocks without a timing line are
                // skipped silently.
                Matcher matcher = TIMING_LINE.matcher(blocks[i]);
                if (matcher.find())
                {
                    // The cast to int truncates base times beyond the int range before the offset
                    // is added.
                    int start = (int) baseMediaTime
                            + parseTimestamp(matcher.group(1));
                    int end = (int) baseMediaTime
                            + parseTimestamp(matcher.group(2));

                    // Tags are stripped across lines before '|' becomes a line break; trim removes
                    // the trailing whitespace left by the block split.
                    subtitle = new Subtitle(new Interval(start, end), matcher
                            .group(3).replaceAll("(?s)<.*?>", "")
                            .replaceAll("\\|", "\r\n").trim());

                    result.add(subtitle);

                    // the message is built but not emitted
                    if (DRMUtilities.isDebugLogging())
                        new StringBuilder("Adding subtitle: ").append(subtitle);
                }
            }
        }

        // Null only when data is null; input with no timing line yields an empty list.
        return result;
    }

    /**
     * Parses the timestamp.
     * 
     * @param t
     *            the string containing the timestamp
     * @return numeric milliseconds representation of the timestamp string
     */
    private static int parseTimestamp(String t)
    {
        Matcher matcher = DIGITS.matcher(t);
        // Humm, magic multipliers indexed by the number of timestamp
        // components.... clever...
        int[] multipliers = new int[] { 3600 * 1000, 60 * 1000, 1000, 1 };

        // Strings shorter than ten characters are taken to lack the hour field, so counting starts
        // at the minute multiplier. Example: "01:02,500" gives 1*60000 + 2*1000 + 500 = 62500.
        int index = t.length() < 10 ? 1 : 0;

        int result = 0;

        // A fraction with fewer than three digits is not scaled, so "00:00:01.5" gives 1005 rather
        // than 1500.
        while (matcher.find())
        {
            int value = Integer.parseInt(matcher.group());
            result += multipliers[index++] * value;
        }

        return result;
    }
}
