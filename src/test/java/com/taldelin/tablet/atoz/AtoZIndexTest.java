/*
 * Unit checks of AtoZIndex: snapping a scroll position to a letter position, and which item lists
 * getItems and getItemsByLetter serve for the current content type.
 */
package com.taldelin.tablet.atoz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.taldelin.support.types.ContentType;
import com.taldelin.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AtoZIndexTest {

    @Test
    public void findNearestPositionSnapsToTheCloserLetterAndNotPastTheLast() {
        // The HD flags are static and shared across tests, so both are cleared before the SD
        // letter positions are filled.
        AppSettings.hdMode = AppSettings.hdListMode = false;
        AtoZIndex index = new AtoZIndex();
        index.sdLetterPositions.put(0, "A");
        index.sdLetterPositions.put(4, "B");
        index.sdLetterPositions.put(10, "C");
        // With letters at 0, 4 and 10: 3 is one from 4 and three from 0, so it snaps to 4; 6 is
        // two from 4 and four from 10, so it stays at 4.
        assertEquals(4, index.findNearestPosition(3));
        assertEquals(4, index.findNearestPosition(6));
        assertEquals(10, index.findNearestPosition(7));    // a tie goes to the later letter
        assertEquals(0, index.findNearestPosition(12));    // past the last letter
        assertEquals(0, index.findNearestPosition(0));
    }

    @Test
    public void getItemsServesTheListsOfTheCurrentType() {
        AtoZIndex index = new AtoZIndex();
        index.setContentType(ContentType.FEATURE_INFO);
        // Level 2 gives the primary list, 1 the secondary and 3 gives null; for features the
        // letter map has 27 entries.
        assertSame(index.featureItemsPrimary, index.getItems(2));
        assertSame(index.featureItemsSecondary, index.getItems(1));
        assertNull(index.getItems(3));
        assertEquals(27, index.getItemsByLetter().size());

        index.setContentType(ContentType.PROGRAM_INFO);
        assertSame(index.programItemsPrimary, index.getItems(2));
        assertSame(index.programItemsSecondary, index.getItems(1));
        assertSame(index.programItemsByLetter, index.getItemsByLetter());
    }
}
