/*
 * Checks how ListingManager splits a provider map into grid and list items and how it filters them
 * by category, using a fixed set of providers built by the helpers below.
 */
package com.taldelin.cache;

import static org.junit.Assert.assertEquals;

import com.taldelin.HBOApplication;
import com.taldelin.support.content.MediaItem;
import com.taldelin.utils.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListingManagerTest {

    private static void add(HashMap<String, MediaItem> items, String code, String name, String category, String sortKey, int priority) {
        MediaItem item = new MediaItem();
        item.affiliateCode = code;
        item.name = name;
        item.category = category;
        item.sortKey = sortKey;
        item.displayPriority = priority;
        items.put(code, item);
    }

    /** 18 prioritised providers P1…P18, four unprioritised ones, the guest and "other". */
    private static HashMap<String, MediaItem> providers() {
        HashMap<String, MediaItem> items = new HashMap<String, MediaItem>();
        // Even numbers go to Cable and odd numbers to Fiber; each priority equals the number, and
        // all share sort key 5.
        for (int i = 18; i >= 1; i--) {
            add(items, "P" + i, "Prio " + i, i % 2 == 0 ? "Cable" : "Fiber", "5", i);
        }
        add(items, "GUEST", "Guest", "Other", "0", 1);
        add(items, "OTHER", "Other", "Other", "0", -1);
        // Priority -1 marks these four as unprioritised; their mixed-case names and differing sort
        // keys test the list order.
        add(items, "D", "delta", "Cable", "5", -1);
        add(items, "C", "Charlie", "Cable", "5", -1);
        add(items, "Z", "Zulu", "Cable", "1", -1);
        add(items, "A", "alpha", "Fiber", "9", -1);
        return items;
    }

    private static List<String> codes(List<MediaItem> items) {
        List<String> codes = new ArrayList<String>();
        for (MediaItem item : items) {
            codes.add(item.affiliateCode);
        }
        return codes;
    }

    @Test
    public void populateGridTakesSixteenByPriorityAndSortsTheListByNameThenSortKey() {
        ListingManager listing = ListingManager.getInstance();
        listing.load(providers(), false);
        // The grid takes the 16 lowest priorities in order, so P17 and P18 spill into the list.
        assertEquals(Arrays.asList("P1", "P2", "P3", "P4", "P5", "P6", "P7", "P8", "P9", "P10", "P11", "P12", "P13", "P14", "P15", "P16"),
                codes(listing.getGridItems()));
        // The list goes by sort key (Zulu 1, then the 5s, then alpha 9), with ties broken by name
        // ignoring case: Charlie, delta, Prio 17, Prio 18. GUEST and OTHER, both with sort key 0,
        // still come last.
        assertEquals(Arrays.asList("Z", "C", "D", "P17", "P18", "A", "GUEST", "OTHER"), codes(listing.getListItems()));

        PrefsUtils.putStrings(HBOApplication.getInstance(), new String[] {"REGISTRATION_PROVIDER_GRID"}, new String[] {"false"});
        listing.load(providers(), false);
        assertEquals(0, listing.getGridItems().size());
        // With the grid turned off, all 24 providers (18 + 4 + 2) land in the list.
        assertEquals(24, listing.getListItems().size());
        assertEquals("P1", listing.getListItems().get(3).affiliateCode);     // after Zulu, Charlie, delta
    }

    @Test
    public void filterByAffiliateKeepsOneCategoryIgnoringCase() {
        ListingManager listing = ListingManager.getInstance();
        listing.load(providers(), false);
        listing.filterByAffiliate("fiber");
        // Only nine Fiber providers remain, so P17 now fits in the grid; GUEST and OTHER drop out
        // because their category is Other.
        assertEquals(Arrays.asList("P1", "P3", "P5", "P7", "P9", "P11", "P13", "P15", "P17"), codes(listing.getGridItems()));
        assertEquals(Arrays.asList("A"), codes(listing.getListItems()));
    }
}
