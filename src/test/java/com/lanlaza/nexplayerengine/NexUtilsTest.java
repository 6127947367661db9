/*
 * Checks that NexUtils picks the current track from a content description and decodes tag text by
 * its encoding type. The stream helper builds a stream whose tracks carry the given ids, with
 * mCurrTrackID naming one of them. Changing the current track id or the current video stream id
 * afterwards must make the lookup return null.
 */
package com.lanlaza.nexplayerengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NexUtilsTest {
    private static NexStreamInformation stream(int currTrackID, int... trackIDs) {
        NexStreamInformation stream = new NexStreamInformation();
        stream.mCurrTrackID = currTrackID;
        stream.mArrTrackInformation = new NexTrackInformation[trackIDs.length];
        for (int i = 0; i < trackIDs.length; i++) {
            stream.mArrTrackInformation[i] = new NexTrackInformation();
            stream.mArrTrackInformation[i].mTrackID = trackIDs[i];
        }
        return stream;
    }

    @Test
    public void currentTrackAndNamesAreReadFromTheContentDescription() {
        NexContentInformation info = new NexContentInformation();
        // The second stream's current id 7 matches its second track, ids 5 and 7.
        info.mArrStreamInformation = new NexStreamInformation[] { stream(1, 1), stream(7, 5, 7) };
        // Encoding type 1 carries UTF-16 bytes, which Java writes with a byte-order mark, while
        // type 3 carries UTF-8; both must decode back to the same text.
        info.mArrStreamInformation[1].mName = new NexID3TagText(1, "Vidéo".getBytes(StandardCharsets.UTF_16));
        info.mArrStreamInformation[1].mLanguage = new NexID3TagText(3, "français".getBytes(StandardCharsets.UTF_8));
        info.mCurrVideoStreamID = 1;
        // Logging runs first to show it accepts this content without throwing.
        NexUtils.logNexContentInformation(info);

        assertSame(info.mArrStreamInformation[1].mArrTrackInformation[1], NexUtils.extractCurrentNexTrackInformation(info));
        assertEquals("Vidéo", NexUtils.extractString(info.mArrStreamInformation[1].mName));
        assertEquals("français", NexUtils.extractString(info.mArrStreamInformation[1].mLanguage));
        // Id 9 matches no track in the stream, so the lookup gives null.
        info.mArrStreamInformation[1].mCurrTrackID = 9;
        assertNull(NexUtils.extractCurrentNexTrackInformation(info));
        // There is no third stream, so stream id 2 also gives null.
        info.mCurrVideoStreamID = 2;
        assertNull(NexUtils.extractCurrentNexTrackInformation(info));
    }
}
