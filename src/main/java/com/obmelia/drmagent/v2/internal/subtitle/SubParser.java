package com.obmelia.drmagent.v2.internal.subtitle;

import com.obmelia.drmagent.v2.internal.DRMUtilities;
import com.obmelia.drmagent.v2.subtitles.Interval;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for parsing subtitles according to the SUB subtitle format.
 * 
 * 
 */
public final class SubParser
{
    
    /** The Class Tag. */
    private static String TAG = "SUBParser";
    
    /**
     * Parses byte array with subtitle data into a list of {@code Subtitle}
     * objects.
     *
     * @param data the subtitle data
     * @param baseMediaTime the time in track time unit
     * @return A list of parsed {@code Subtitle}.
     * @throws Exception if its encountered during parsing.
     */
    public static ArrayList<Subtitle> parse(byte data[],final long baseMediaTime) throws Exception
    {
        ArrayList<Subtitle> result = null;
        
        if (data!=null)
        {
            // A SUB subtitle looks like this:
            // {0}{120}The first subtitle
            // {121}{130}The second subtitle
            // {131}{180}The third subtitle
            // {181}{1025}with a line break
            final Pattern TIMING_LINE = Pattern.compile("\\{(\\d+)\\}\\{(\\d+)\\}(?:\\{[^\\}]*\\})*(.+)$",Pattern.MULTILINE);
            // Frame numbers are converted at a fixed 40 ms per frame, so frame 120 starts at 4800
            // ms regardless of the actual frame rate.
            final double FRAME_MSEC = 40;
            
            TextEncoding encoding = TextEncoding.detect(data);
            
            String subTitileText;
            
            switch (encoding)
            {
                case UTF8:
                    subTitileText = new String(data, 0, data.length, "UTF-8");
                    break;
                    
                case UTF16_BE:
                case UTF16_LE:
                    subTitileText = new String(data, 0, data.length, "UTF-16");
                    break;
                    
                case UTF32_BE:
                case UTF32_LE:
                    subTitileText = new String(data, 0, data.length, "UTF-32");
                    break;
                    
                default:
                    subTitileText = new String(data);
            }
            
            // Each match covers one line; braces following the two frame numbers are skipped by
            // the pattern, and lines with no text after them do not match.
            Matcher matcher = TIMING_LINE.matcher(subTitileText);

            result = new ArrayList<Subtitle>();
            
            while (matcher.find())
            {
                // Convert frame numbers to millisecond times
                int start = (int)baseMediaTime + (int) (Integer.parseInt(matcher.group(1)) * FRAME_MSEC);
                // A frame number beyond the int range makes parseInt throw, which aborts the whole
                // parse.
                int end = (int)baseMediaTime + (int) (Integer.parseInt(matcher.group(2)) * FRAME_MSEC);

                Subtitle subtitle = new Subtitle(new Interval(start, end), 
                                                 matcher.group(3)
                                                        .replaceAll("\\{.*?\\}", "") // remove format blocks
                                                        .replaceAll("\\|", "\r\n"));
                
                result.add(subtitle);
                
                // the message is built but not emitted
                if (DRMUtilities.isDebugLogging())
                    new StringBuilder("Adding subtitle: ").append(subtitle);
            }
            
            // no subtitles found
            if (result.isEmpty())
                result = null;
        }

        // Unlike the SRT parser, null is returned both for null data and when no line matched.
        return result;
    }
    
}
