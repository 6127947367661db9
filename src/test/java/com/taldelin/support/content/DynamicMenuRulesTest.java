package com.taldelin.support.content;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;

/** The default-child rules of the dynamic menu (DynamicMenuManager.findDisplayableIndex). */
public class DynamicMenuRulesTest {

    private static MenuItem item(boolean visible, String displayMode, String position) {
        MenuItem m = new MenuItem();
        m.visible = visible;
        m.displayMode = displayMode;
        m.position = position;
        return m;
    }

    @Test
    public void displayableIndexPrefersVisibleItemsThenLowestAlwaysPosition() {
        DynamicMenuManager menus = DynamicMenuManager.getInstance();
        // An empty list, not null, so the check on visible items runs.
        menus.setMenus(new ArrayList<MenuItem>());
        ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        items.add(item(true, "DISPLAY_NEVER", "1"));
        items.add(item(false, "DISPLAY_ALWAYS", "3"));
        items.add(item(true, "DISPLAY_SIGNED_OUT", "4"));
        // The visible DISPLAY_NEVER item is skipped; the visible DISPLAY_SIGNED_OUT item at index
        // 2 wins over the hidden DISPLAY_ALWAYS one.
        assertEquals(2, menus.findDisplayableIndex(null, items));

        // no visible match: the lowest DISPLAY_ALWAYS position, 1-based
        items.remove(2);
        items.add(item(false, "DISPLAY_ALWAYS", "2"));
        // Positions "3" and "2": the lowest is 2, returned as 2 − 1 = 1, although that item sits
        // at list index 2.
        assertEquals(1, menus.findDisplayableIndex(null, items));

        // no DISPLAY_ALWAYS item at all
        items.remove(2);
        items.remove(1);
        // -2 is the result when no DISPLAY_ALWAYS item exists.
        assertEquals(-2, menus.findDisplayableIndex(null, items));

        // with no menus loaded only the position fallback runs
        menus.setMenus(null);
        items.add(item(true, "DISPLAY_ALWAYS", "5"));
        // Position "5" gives 4 although the item is visible, because the visible check is skipped.
        assertEquals(4, menus.findDisplayableIndex(null, items));
    }
}
