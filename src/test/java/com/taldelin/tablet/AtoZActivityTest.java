/*
 * Opens the A-Z screen from the Home menu and checks its sectioned list. It also checks the letter
 * bar jump, the snap back to a section start after scrolling stops, and switching between features
 * and programs.
 */
package com.taldelin.tablet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AtoZActivityTest {

    /** The text of a row's letter cell (0) or of one of its item cells (1…). */
    private static String cell(ListView list, int row, int cell) {
        // A null convert view makes the adapter build the row afresh.
        ViewGroup view = (ViewGroup) list.getAdapter().getView(row, null, list);
        return ((TextView) view.getChildAt(cell)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void azFromTheMenuShowsSectionsJumpsSnapsAndSwitches() throws Exception {
        Intent intent = ProviderActivityTest.menuIntent("Home", "A-Z");
        assertEquals(AtoZActivity.class.getName(), intent.getComponent().getClassName());
        AtoZActivity screen = Robolectric.buildActivity(AtoZActivity.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.atoz_list);

        // Portrait, small screen: two columns; S has six titles on three rows, "#" is last.
        assertEquals(22, list.getAdapter().getCount());
        assertEquals("A", cell(list, 0, 0));
        assertEquals("Amber Coast", cell(list, 0, 1));
        assertEquals("Blue Harbor\nSeason 1 Ep. 1", cell(list, 1, 1));
        assertEquals("S", cell(list, 14, 0));
        // Row 15 continues the S section, so its letter cell is blank.
        assertEquals("", cell(list, 15, 0));
        assertEquals("#", cell(list, 21, 0));
        assertEquals("12 Rivers", cell(list, 21, 1));

        ProviderActivityTest.click((ViewGroup) screen.findViewById(R.id.atoz_letters), "S");
        idle();
        // Tapping S in the letter bar scrolls the list to that section's first row.
        assertEquals(14, list.getFirstVisiblePosition());

        list.setSelection(15);
        idle();
        assertEquals(15, list.getFirstVisiblePosition());
        // The list's scroll listener sits in a private AbsListView field; it is called directly
        // with the idle state, since no real fling runs here.
        Field listener = AbsListView.class.getDeclaredField("mOnScrollListener");
        listener.setAccessible(true);
        ((AbsListView.OnScrollListener) listener.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
        // Scrolling stopped on row 15, inside S, so the list snaps back to row 14.
        assertEquals(14, list.getFirstVisiblePosition());

        screen.findViewById(R.id.atoz_programs).performClick();
        // Programs show another catalog: its last row ends with 7 Bridges, and its first row
        // starts with Blue Harbor without episode text.
        assertEquals("7 Bridges", cell(list, list.getAdapter().getCount() - 1, 1));
        assertEquals("Blue Harbor", cell(list, 0, 1));
        screen.findViewById(R.id.atoz_features).performClick();
        assertEquals(22, list.getAdapter().getCount());
    }
}
