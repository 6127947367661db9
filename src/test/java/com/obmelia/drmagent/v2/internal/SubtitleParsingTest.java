/*
 * Feeds SRT, SUB and TTML text to the subtitle parsers and converter and checks cue times in
 * milliseconds, text, styles and names, a TTML time that cannot be read, and encoding detection
 * from leading bytes. The last argument to parse and convert is a base time added to every cue, as
 * the worked values below show. One test blocks SubtitleManager's worker inside the listener's
 * getPosition and checks that reset, run on another thread, returns once the worker is let go.
 */
package com.obmelia.drmagent.v2.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obmelia.drmagent.v2.internal.subtitle.SrtParser;
import com.obmelia.drmagent.v2.internal.subtitle.SubParser;
import com.obmelia.drmagent.v2.internal.subtitle.SubtitleManager;
import com.obmelia.drmagent.v2.internal.subtitle.SubtitleConverter;
import com.obmelia.drmagent.v2.internal.subtitle.TextEncoding;
import com.obmelia.drmagent.v2.internal.subtitle.TtmlExtractor;
import com.obmelia.drmagent.v2.subtitles.Style;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubtitleParsingTest {

    /**
     * Takes ints so values above 127 can be written without casts; each is cut to its low eight
     * bits.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void srtCuesGetTimesShiftedByBaseTime() throws Exception {
        String srt = "1\n00:00:01,500 --> 00:00:03,000\nHello\n\n2\n00:01:00,000 --> 00:01:02,250\nWorld\n";
        // The base time of 1000 is added to each cue: 1500 + 1000 = 2500 and 3000 + 1000 = 4000.
        List<Subtitle> subs = SrtParser.parse(srt.getBytes(StandardCharsets.UTF_8), 1000);
        assertEquals(2, subs.size());
        assertEquals(2500, subs.get(0).getInterval().getStart());
        assertEquals(4000, subs.get(0).getInterval().getEnd());
        assertEquals("World", subs.get(1).getFullText().trim());
        // 00:01:02,250 is 62250 ms, plus the base time of 1000 = 63250.
        assertEquals(63250, subs.get(1).getInterval().getEnd());
    }

    @Test
    public void resetEndsAWorkerThatWaitsForTheSubtitles() throws Exception {
        SubtitleManager manager = new SubtitleManager();
        // asked tells the test the worker has entered getPosition; answer keeps it there until the
        // test lets it go.
        final CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        manager.setListener(new SubtitleManager.PlaybackListener() {
            public void onSubtitle(Subtitle subtitle) {}
            public long getPosition() {
                asked.countDown();
                // Interrupts are swallowed and the wait resumed, so only answer's countdown lets
                // getPosition return.
                while (answer.getCount() > 0) {
                    try { answer.await(); } catch (InterruptedException ignored) {}
                }
                return 0;
            }
        });
        manager.addSubtitles(SrtParser.parse("1\n00:00:01,000 --> 00:00:02,000\nHi\n".getBytes(StandardCharsets.UTF_8), 0));
        manager.start();
        // Makes sure the worker is inside getPosition before reset starts.
        asked.await();
        Thread reset = new Thread(manager::reset);
        // Daemon, so a reset that never returns cannot keep the JVM running after the test fails.
        reset.setDaemon(true);
        reset.start();
        Thread.sleep(300);   // reset is now waiting for the worker to end
        answer.countDown();  // the worker goes on to look up the subtitle
        reset.join(5000);
        // Once the worker is released, reset must end within 5 seconds; a live thread means it
        // hung.
        assertFalse(reset.isAlive());
    }

    @Test
    public void subFramesAreFortyMilliseconds() throws Exception {
        // Each frame is 40 ms: frame 25 gives 1000 ms and frame 125 gives 5000 ms, and a base time
        // of 0 adds nothing.
        List<Subtitle> subs = SubParser.parse("{25}{50}One\n{100}{125}Two".getBytes(StandardCharsets.UTF_8), 0);
        assertEquals(2, subs.size());
        assertEquals(1000, subs.get(0).getInterval().getStart());
        assertEquals(5000, subs.get(1).getInterval().getEnd());
    }

    @Test
    public void ttmlParagraphsBecomeStyledSubtitles() {
        // The tickRate of 10000000 is what turns 40000000t below into 4 seconds.
        String ttml = "<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:tts=\"http://www.w3.org/ns/ttml#styling\""
                + " xmlns:ttp=\"http://www.w3.org/ns/ttml#parameter\" ttp:tickRate=\"10000000\">"
                + "<head><styling><style xml:id=\"s1\" tts:color=\"yellow\" tts:fontStyle=\"italic\"/></styling></head>"
                + "<body><div begin=\"10s\">"
                + "<p begin=\"00:00:01.500\" end=\"00:00:03.000\" style=\"s1\">\n  Hello<br/>big <span tts:fontWeight=\"bold\">world</span>\n</p>"
                + "<p begin=\"40000000t\" dur=\"500ms\">Two</p>"
                + "<p begin=\"1s\">no end</p>"
                + "</div></body></tt>";
        List<Subtitle> subs = SubtitleConverter.convert("en",
                TtmlExtractor.extract(ttml.getBytes(StandardCharsets.UTF_8)), 2000);

        // Three paragraphs give two subtitles: the one with begin 1s and neither end nor dur is
        // not among them.
        assertEquals(2, subs.size());
        Subtitle first = subs.get(0);
        // 1.5 s plus the div's 10 s plus the 2000 ms base time = 13500; the end of 3 s gives 15000
        // the same way.
        assertEquals(13500, first.getInterval().getStart());
        assertEquals(15000, first.getInterval().getEnd());
        // Whitespace at the paragraph's edges is dropped and the br reads as one space in the full
        // text.
        assertEquals("Hello big world", first.getFullText());
        assertEquals("yellow", first.getStyle().mColor);
        assertEquals(3, first.getTextFragments().size());
        assertTrue(first.getTextFragments().get(1).isNewLine());
        // The span's fragment has its own bold weight together with the italic style of s1 from
        // its paragraph.
        Style spanStyle = first.getTextFragments().get(2).getStyle();
        assertEquals(Style.FontWeight.BOLD, spanStyle.mFontWeight);
        assertEquals(Style.FontStyle.ITALIC, spanStyle.mFontStyle);

        // 40000000t / 10000000 = 4 s, plus 10 s and 2 s = 16000; dur 500ms puts the end at 16500.
        assertEquals(16000, subs.get(1).getInterval().getStart());
        assertEquals(16500, subs.get(1).getInterval().getEnd());
        // The name passed to convert, "en", is set on the subtitles.
        assertEquals("en", subs.get(1).getName());

        // The style names read the same on a device set to Turkish
        Locale locale = Locale.getDefault();
        // A Turkish default locale changes how 'i' and 'I' convert case, so this checks that
        // "italic" still maps to ITALIC.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            subs = SubtitleConverter.convert("en", TtmlExtractor.extract(ttml.getBytes(StandardCharsets.UTF_8)), 2000);
            assertEquals(Style.FontStyle.ITALIC, subs.get(0).getStyle().mFontStyle);
        } finally {
            // Restored in finally so later tests keep the original default even if the assertion
            // fails.
            Locale.setDefault(locale);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void badTtmlTimeIsRejected() {
        // "soon" is not a time expression, so convert must throw IllegalArgumentException.
        String ttml = "<tt><body><p begin=\"soon\" end=\"1s\">x</p></body></tt>";
        SubtitleConverter.convert("en", TtmlExtractor.extract(ttml.getBytes(StandardCharsets.UTF_8)), 0);
    }

    @Test
    public void textEncodingIsDetectedFromByteOrderMark() {
        assertEquals(TextEncoding.UTF8, TextEncoding.detect(bytes(0xEF, 0xBB, 0xBF, 'a')));
        assertEquals(TextEncoding.UTF16_BE, TextEncoding.detect(bytes(0xFE, 0xFF, 0, 'a')));
        assertEquals(TextEncoding.UTF16_LE, TextEncoding.detect(bytes(0xFF, 0xFE, 'a', 0)));
        // FF FE followed by two zero bytes is UTF32_LE rather than UTF16_LE, so the four-byte mark
        // is tested before the two-byte one.
        assertEquals(TextEncoding.UTF32_LE, TextEncoding.detect(bytes(0xFF, 0xFE, 0, 0)));
        assertEquals(TextEncoding.UTF32_BE, TextEncoding.detect(bytes(0, 0, 0xFE, 0xFF)));
        // A single byte, like plain ASCII text, matches no mark and gives NONE.
        assertEquals(TextEncoding.NONE, TextEncoding.detect(bytes(0xFF)));
        assertEquals(TextEncoding.NONE, TextEncoding.detect("plain".getBytes(StandardCharsets.US_ASCII)));
    }
}
