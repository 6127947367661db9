package com.taldelin.tablet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldelin.R;
import com.taldelin.login.Session;
import com.taldelin.support.AppConfig;
import com.taldelin.support.content.CatalogLoader;
import com.taldelin.support.content.DynamicMenuManager;
import com.taldelin.support.content.MenuItem;
import com.taldelin.support.content.MenuParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: the home screen with the dynamic menu. The first row holds the top-level menus
 * (or, with the full menu off, the category menu's children), the second row the children of the
 * chosen one, with a pull-down menu's children after it. A choice shows its title and opens the
 * screen that intentFor names.
 */
public class HomeActivity extends Activity {

    private LinearLayout menuBar, subMenuBar;
    private TextView selectedTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        menuBar = (LinearLayout) findViewById(R.id.menu_bar);
        subMenuBar = (LinearLayout) findViewById(R.id.submenu_bar);
        selectedTitle = (TextView) findViewById(R.id.selected_title);
        // Session and catalog are set up before the menu is built. The load replaces
        // ListingManager's entries.
        Session.start(this);
        CatalogLoader.load(this);

        DynamicMenuManager menus = DynamicMenuManager.getInstance();
        try {
            // Any failure to read the menu ends the activity with an exception.
            menus.setMenus(MenuParser.parse(this, R.xml.dynamic_menu));
        } catch (Exception e) {
            throw new IllegalStateException("the dynamic menu resource does not parse", e);
        }
        // With the full menu off, the first row shows HO_CA's children. If that menu is not found,
        // the top-level menus are shown instead.
        MenuItem category = AppConfig.getInstance().isFullMenuEnabled() ? null : menus.getMenuById(DynamicMenuManager.HO_CA);
        List<MenuItem> items = category == null ? menus.getMenus() : category.children;
        for (int i = 0; i < items.size(); i++) {
            final MenuItem item = items.get(i);
            // In category mode every first-row item is selected within the category menu, not
            // under its own name.
            final String menuName = category == null ? item.name : category.name;
            addButton(menuBar, item.name, () -> openMenu(menuName, item));
        }
        // The first item opens at start; with no items, nothing is chosen.
        if (items.size() > 0) {
            String menuName = category == null ? items.get(0).name : category.name;
            openMenu(menuName, items.get(0));
        }
    }

    /** A first-row item: lists its children and chooses its default child (or, in a menu, itself). */
    private void openMenu(final String menuName, MenuItem item) {
        subMenuBar.removeAllViews();
        ArrayList<MenuItem> listed = new ArrayList<MenuItem>();
        if (item.children != null) {
            for (final MenuItem child : item.children) {
                // Hidden children get no button and are not in listed, so the default index counts
                // only the shown ones.
                if (!shown(child)) {
                    continue;
                }
                listed.add(child);
                addButton(subMenuBar, child.name, () -> choose(menuName, child.name, child));
                // A pull-down menu's shown children get buttons right after it, but they are not
                // in listed.
                if (DynamicMenuManager.PULL_DOWN_MENU.equalsIgnoreCase(child.type) && child.children != null) {
                    for (final MenuItem pulled : child.children) {
                        if (shown(pulled)) {
                            addButton(subMenuBar, pulled.name, () -> choose(menuName, pulled.name, pulled));
                        }
                    }
                }
            }
        }
        int index = DynamicMenuManager.getInstance().findDisplayableIndex(menuName, listed);
        // A negative or out-of-range index gives no default name.
        String defaultName = index >= 0 && index < listed.size() ? listed.get(index).name : null;
        // A top-level menu chooses its default child. A category child (menuName differs) chooses
        // itself, e.g. ("Categories", "Drama").
        choose(menuName, menuName.equals(item.name) ? defaultName : item.name, item);
    }

    /** Whether a child is listed: visible, not DISPLAY_NEVER, and not DISPLAY_SIGNED_OUT while signed in. */
    private static boolean shown(MenuItem child) {
        // A null or DISPLAY_ALWAYS mode shows the child whenever it is visible.
        return child.visible && !"DISPLAY_NEVER".equals(child.displayMode)
                && !("DISPLAY_SIGNED_OUT".equals(child.displayMode) && AppConfig.getInstance().isSignedIn());
    }

    /** Selects the child of a top-level menu, shows its title and opens its screen. */
    private void choose(String menuName, String childName, MenuItem item) {
        // A null name, or a name the manager cannot select, falls back to the item passed in.
        MenuItem selected = childName == null ? null : DynamicMenuManager.getInstance().selectMenuItem(menuName, childName);
        if (selected == null) {
            selected = item;
        }
        selectedTitle.setText(selected.name);
        Intent intent = intentFor(selected);
        if (intent != null) {
            // Choices with no screen only change the title.
            startActivity(intent);
        }
    }

    /**
     * The screen of a menu choice, by the item's id (res/xml/dynamic_menu.xml), or null to show
     * only its title. Screens hook in here, e.g. "AD.SE" (Settings), "AD.PR" (Providers),
     * "ASE.FT" (A-Z), "FC.FE" (Featured), "AD.HE" (Help).
     */
    Intent intentFor(MenuItem item) {
        // Every item needs a non-null id; switching on a null string throws.
        switch (item.id) {
            case "AD.PR": return new Intent(this, ProviderActivity.class);
            case "ASE.FT": return new Intent(this, AtoZActivity.class);
            case "AD.SE": return new Intent(this, SettingsActivity.class);
            case "AD.HE": return new Intent(this, HelpActivity.class);
            case "FC.FE": return new Intent(this, FeaturedActivity.class);
            default:
                return null;
        }
    }

    /**
     * Shared with AtoZActivity's letter bar. setAllCaps(false) keeps the text exactly as given.
     */
    static void addButton(LinearLayout bar, String text, Runnable onClick) {
        Button button = new Button(bar.getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(v -> onClick.run());
        bar.addView(button);
    }
}
