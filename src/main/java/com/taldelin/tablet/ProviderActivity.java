/*
 * Shows the bundled TV providers in a grid and a list and lets the user narrow them by category.
 * load pushes the CatalogLoader providers into ListingManager, and show rebuilds both adapters
 * from its grid and list items. The category buttons filter inside ListingManager and then call
 * show. A click looks up the item at the same position in ListingManager, so the adapters are
 * rebuilt after every change to those lists; the chosen provider opens sign-in.
 */
package com.taldelin.tablet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldelin.R;
import com.taldelin.cache.ListingManager;
import com.taldelin.support.content.CatalogLoader;
import com.taldelin.support.content.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The TV-provider screen: the providers that ship with the app, loaded into ListingManager, with
 * its grid items in the grid and its list items in the list. A category button filters them by
 * affiliate category; "All" loads them again.
 */
public class ProviderActivity extends Activity {

    private GridView grid;
    private ListView list;
    private TextView chosen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.providers);
        grid = (GridView) findViewById(R.id.provider_grid);
        list = (ListView) findViewById(R.id.provider_list);
        chosen = (TextView) findViewById(R.id.provider_chosen);
        final ListingManager listing = ListingManager.getInstance();
        // Positions index ListingManager's current lists, which match the shown rows because show
        // runs after every load and filter.
        grid.setOnItemClickListener((parent, view, position, id) -> onProviderChosen(listing.getGridItems().get(position)));
        list.setOnItemClickListener((parent, view, position, id) -> onProviderChosen(listing.getListItems().get(position)));

        load();
        LinearLayout categories = (LinearLayout) findViewById(R.id.provider_categories);
        // The All button reloads the providers from CatalogLoader instead of undoing a filter.
        HomeActivity.addButton(categories, getString(R.string.providers_all), this::load);
        // Category names are read once, after the first load, so the buttons come from the full
        // catalog.
        for (final String category : listing.getCategoryNames()) {
            HomeActivity.addButton(categories, category, () -> {
                listing.filterByAffiliate(category);
                show();
            });
        }
    }

    private void load() {
        // Each load reads the providers anew from CatalogLoader before the views are refreshed.
        ListingManager.getInstance().load(CatalogLoader.loadProviders(this), false);
        show();
    }

    private void show() {
        // New adapters are built each time from the item names; an empty list gives an empty grid
        // or list.
        grid.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names(ListingManager.getInstance().getGridItems())));
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names(ListingManager.getInstance().getListItems())));
    }

    /**
     * Keeps the item order, so row positions match ListingManager's indexes.
     */
    private static List<String> names(List<MediaItem> items) {
        List<String> names = new ArrayList<String>();
        for (MediaItem item : items) {
            names.add(item.name);
        }
        return names;
    }

    /** A provider was chosen: it becomes the listing's selected item and its name is shown. */
    void onProviderChosen(MediaItem item) {
        // The item is stored here, while SignInActivity itself receives only the affiliate code.
        ListingManager.getInstance().setSelectedItem(item);
        chosen.setText(item.name);
        startActivity(new Intent(this, SignInActivity.class).putExtra(SignInActivity.EXTRA_AFFILIATE_CODE, item.affiliateCode));
    }
}
