/*
 * Reaches ProviderActivity from the home menu while signed out and checks its two views of
 * providers, a grid and a list, both narrowed by the category buttons. menuIntent and click walk a
 * bar's children by label and return the activity HomeActivity started; choosing a list row
 * records the provider in ListingManager and starts sign-in with its affiliate code.
 */
package com.taldelin.tablet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldelin.R;
import com.taldelin.cache.ListingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProviderActivityTest {

    /**
     * Clicks a top entry, then the child if one is given; with null the entry's default child
     * decides what starts. Returns the next intent HomeActivity started, or null if none.
     */
    static Intent menuIntent(String menu, String child) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        click((ViewGroup) home.findViewById(R.id.menu_bar), menu);
        if (child != null) {
            click((ViewGroup) home.findViewById(R.id.submenu_bar), child);
        }
        return shadowOf(home).getNextStartedActivity();
    }

    static void click(ViewGroup bar, String text) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            View v = bar.getChildAt(i);
            if (((TextView) v).getText().toString().equals(text)) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Casts each item to String, so it only fits adapters whose items are provider names.
     */
    private static List<String> shown(Adapter adapter) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add((String) adapter.getItem(i));
        }
        return names;
    }

    @Test
    public void providersFromTheMenuShowGridAndListFilterAndChoose() {
        ListingManager.getInstance().resetUserProfile();  // signed out, Providers is Account's default child
        Intent intent = menuIntent("Account", null);
        assertEquals(ProviderActivity.class.getName(), intent.getComponent().getClassName());
        ProviderActivity screen = Robolectric.buildActivity(ProviderActivity.class, intent).setup().get();
        GridView grid = (GridView) screen.findViewById(R.id.provider_grid);
        ListView list = (ListView) screen.findViewById(R.id.provider_list);

        // All sixteen providers fill the grid; the list holds five names plus two fixed rows for
        // guest viewing and an unlisted provider.
        assertEquals(16, grid.getAdapter().getCount());
        assertEquals("Northwind Cable", grid.getAdapter().getItem(0));
        assertEquals(Arrays.asList("Acme Wireless", "Bayside Cable", "Harbor Telco", "Summit Telco", "Zenith Fiber",
                "Watch as a guest", "My provider is not listed"), shown(list.getAdapter()));

        click((ViewGroup) screen.findViewById(R.id.provider_categories), "Telco");
        // Telco narrows both views: five names in the grid and only Acme Wireless in the list,
        // without the two fixed rows.
        assertEquals(Arrays.asList("Metro Telecom", "Vistacom", "Echo Telecom", "Harbor Telco", "Summit Telco"), shown(grid.getAdapter()));
        assertEquals(Arrays.asList("Acme Wireless"), shown(list.getAdapter()));

        // Position 0 of the filtered list is Acme Wireless; clicking it selects the provider with
        // code ACM, shows its name and passes the code to SignInActivity.
        list.performItemClick(null, 0, 0);
        assertEquals("ACM", ListingManager.getInstance().getSelectedItem().affiliateCode);
        assertEquals("Acme Wireless", ((TextView) screen.findViewById(R.id.provider_chosen)).getText().toString());
        Intent signIn = shadowOf(screen).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("ACM", signIn.getStringExtra(SignInActivity.EXTRA_AFFILIATE_CODE));

        // All restores the full sixteen in the grid.
        click((ViewGroup) screen.findViewById(R.id.provider_categories), "All");
        assertEquals(16, grid.getAdapter().getCount());
    }
}
