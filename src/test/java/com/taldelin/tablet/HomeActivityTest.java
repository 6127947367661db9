/*
 * Starts HomeActivity under Robolectric and checks its two menu bars: which top entries appear,
 * which child is selected by default, and how that changes with sign-in and the FULL_MENU
 * preference. The helpers find a bar's child by its exact label and read the selected_title view.
 * The last test drops the ListingManager singleton by reflection to show the user profile is read
 * back from storage on a new start.
 */
package com.taldelin.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.cache.ListingManager;
import com.taldelin.support.content.ClientSettings;
import com.taldelin.support.content.DynamicMenuManager;
import com.taldelin.support.content.MenuItem;
import com.taldelin.utils.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private static HomeActivity start() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static String selected(HomeActivity home) {
        return ((TextView) home.findViewById(R.id.selected_title)).getText().toString();
    }

    /**
     * Clicks the first child whose label matches exactly; every child is cast to TextView, and a
     * missing label fails the test with an AssertionError.
     */
    private static void click(HomeActivity home, int barId, String text) {
        ViewGroup bar = (ViewGroup) home.findViewById(barId);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View v = bar.getChildAt(i);
            if (((TextView) v).getText().toString().equals(text)) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no menu entry " + text);
    }

    /**
     * Joins every label with a trailing comma so the result can be searched with contains.
     */
    private static String labels(HomeActivity home, int barId) {
        StringBuilder text = new StringBuilder();
        ViewGroup bar = (ViewGroup) home.findViewById(barId);
        for (int i = 0; i < bar.getChildCount(); i++) {
            text.append(((TextView) bar.getChildAt(i)).getText()).append(',');
        }
        return text.toString();
    }

    @Test
    public void homeShowsTheDynamicMenuAndSelectsChildren() {
        HomeActivity home = start();
        assertEquals(3, ((ViewGroup) home.findViewById(R.id.menu_bar)).getChildCount());
        assertEquals("Featured", selected(home));          // Home's default child
        click(home, R.id.menu_bar, "Account");
        assertEquals("Providers", selected(home));         // signed out: DISPLAY_SIGNED_OUT child listed and chosen
        ClientSettings profile = new ClientSettings();
        // A profile with only a tkey counts as signed in: once it is set, clicking Account again
        // rebuilds the children without the signed-out Providers entry and selects Settings.
        profile.parse("{\"tkey\":\"T1\"}");
        ListingManager.getInstance().setUserProfile(profile);
        click(home, R.id.menu_bar, "Account");
        assertEquals("Settings", selected(home));          // signed in: Providers not listed
        assertFalse(labels(home, R.id.submenu_bar).contains("Providers"));
        click(home, R.id.submenu_bar, "Settings");
        assertEquals("Settings", selected(home));
        click(home, R.id.menu_bar, "Categories");
        click(home, R.id.submenu_bar, "Drama");            // a pull-down menu's child
        assertEquals("Drama", selected(home));
    }

    @Test
    public void withoutFullMenuTheCategoryChildrenAreTheMenu() {
        // With FULL_MENU stored as false the top bar lists the category children themselves, three
        // of them, and Series is selected first.
        PrefsUtils.putStrings(HBOApplication.getInstance(), new String[] {"FULL_MENU"}, new String[] {"false"});
        HomeActivity home = start();
        assertEquals(3, ((ViewGroup) home.findViewById(R.id.menu_bar)).getChildCount());
        assertEquals("Series", selected(home));
        click(home, R.id.menu_bar, "Collections");
        click(home, R.id.submenu_bar, "Comedy");
        assertEquals("Comedy", selected(home));

        DynamicMenuManager menus = DynamicMenuManager.getInstance();
        ArrayList<MenuItem> added = new ArrayList<MenuItem>();
        added.add(new MenuItem());
        // Adding one category item grows the menu count from three to four.
        menus.addCategoryItems(added);
        assertEquals(4, menus.getMenuCount());
    }

    @Test
    public void userProfilePersistsAcrossStarts() throws Exception {
        start();
        ClientSettings profile = new ClientSettings();
        profile.parse("{\"tkey\":\"T1\",\"masterTVRating\":\"TV-14\",\"masterTHEARating\":\"PG-13\"}");
        ListingManager.getInstance().setUserProfile(profile);

        newStart();
        ClientSettings read = ListingManager.getInstance().getUserProfile();
        assertEquals("T1", read.getTkey());
        // The ratings of the stored profile come back after the new start and are appended to a
        // URL that already has a query, joined with &: TV-14 becomes tv=TV14 and PG-13 becomes
        // th=PG13, without the dashes.
        assertEquals("x?a=1&tv=TV14&th=PG13", DynamicMenuManager.buildUrlWithParams(HBOApplication.getInstance(), "x?a=1"));

        // Resetting must clear the stored copy too: after another new start the profile has no
        // tkey.
        ListingManager.getInstance().resetUserProfile();
        newStart();
        assertNull(ListingManager.getInstance().getUserProfile().getTkey());
    }

    /** A new process: the listing store starts empty and the launcher starts again. */
    private static void newStart() throws Exception {
        // Setting the private static field to null drops the current instance, so the profile read
        // after start() cannot come from that object's memory.
        Field instance = ListingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        start();
    }
}
