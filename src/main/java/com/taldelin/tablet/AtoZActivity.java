/*
 * Shows the catalog as a lettered grid. onCreate sets the HD flags from orientation, loads the
 * catalog, wires the type buttons and scroll snapping, and shows features. show clears the
 * AtoZIndex and rebuilds it: it buckets items by first letter, sorts each bucket, and cuts it into
 * rows. It records where each section starts in the HD or SD map and adds a letter button per
 * section. RowAdapter draws each row from rows and index. The activity, adapter and callbacks
 * share the rows list and the index, and every show rebuilds them.
 */
package com.taldelin.tablet;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldelin.R;
import com.taldelin.support.AppConfig;
import com.taldelin.support.content.CatalogLoader;
import com.taldelin.support.content.Entry;
import com.taldelin.support.content.FeatureEntry;
import com.taldelin.support.types.ContentType;
import com.taldelin.tablet.atoz.AtoZIndex;
import com.taldelin.utils.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The A-Z screen: the catalog's features or programs by first letter, in rows of the index's
 * column count, each section's first row headed by its letter. The letter bar jumps to a section;
 * a scroll that comes to rest snaps to the nearest section.
 */
public class AtoZActivity extends Activity {

    private AtoZIndex index;
    private CatalogLoader catalog;
    private ListView list;
    private LinearLayout letters;
    /** The rows of the grid: up to getColumnCount() items each, every section on new rows. */
    private final List<List<Object>> rows = new ArrayList<List<Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atoz);
        // Both flags are set to not-portrait, and that choice decides which position map and count
        // show fills.
        AppSettings.hdMode = AppSettings.hdListMode = !AppConfig.getInstance().isPortrait();
        catalog = CatalogLoader.load(this);
        index = new AtoZIndex();
        list = (ListView) findViewById(R.id.atoz_list);
        letters = (LinearLayout) findViewById(R.id.atoz_letters);
        findViewById(R.id.atoz_features).setOnClickListener(v -> show(ContentType.FEATURE_INFO));
        findViewById(R.id.atoz_programs).setOnClickListener(v -> show(ContentType.PROGRAM_INFO));
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Once scrolling stops, the list jumps to the position the index gives for the
                    // first visible row.
                    list.setSelection(index.findNearestPosition(list.getFirstVisiblePosition()));
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
        show(ContentType.FEATURE_INFO);
    }

    /** Rebuilds the index for a content type from the catalog and shows it. */
    private void show(ContentType type) {
        // On the first show the content type is still null, so there is no earlier content to
        // release and clear.
        if (index.getContentType() != null) {
            index.releaseItems();
            index.clear();
        }
        index.setContentType(type);
        index.hdLetterPositions = new LinkedHashMap<Integer, String>();
        index.sdLetterPositions = new LinkedHashMap<Integer, String>();
        index.sectionTitles = new ArrayList<String>();
        List<?> items = type == ContentType.FEATURE_INFO ? catalog.features : catalog.programs;
        // Items go under key 1 in catalog order. Below, they go under key 2 section by section in
        // sorted order.
        index.<Object>getItems(1).addAll(items);

        LinkedHashMap<String, ArrayList<Object>> byLetter = index.getItemsByLetter();
        for (Object item : items) {
            // The first character is uppercased and anything outside A–Z goes to "#": "zorro"
            // gives "Z", "24" gives "#". An empty title makes charAt throw. byLetter must already
            // hold a list for every key produced here.
            char first = Character.toUpperCase(title(item).charAt(0));
            byLetter.get(first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#").add(item);
        }
        Map<Integer, String> positions = AppSettings.hdMode ? index.hdLetterPositions : index.sdLetterPositions;
        int columns = index.getColumnCount();
        rows.clear();
        letters.removeAllViews();
        for (Map.Entry<String, ArrayList<Object>> section : byLetter.entrySet()) {
            final ArrayList<Object> sectionItems = section.getValue();
            if (sectionItems.isEmpty()) {
                continue;
            }
            // Titles sort without regard to case within each section; sections keep byLetter's
            // order.
            Collections.sort(sectionItems, (a, b) -> title(a).compareToIgnoreCase(title(b)));
            index.<Object>getItems(2).addAll(sectionItems);
            final String letter = section.getKey();
            index.sectionTitles.add(letter);
            // The key is the row where the section starts. With 3 columns, 5 "A" items fill rows
            // 0–1, so "B" starts at row 2.
            positions.put(rows.size(), letter);
            // Each row is a subList of the section. For 5 items and 3 columns that gives [0,3) and
            // [3,5), and only the last row may be short.
            for (int i = 0; i < sectionItems.size(); i += columns) {
                rows.add(sectionItems.subList(i, Math.min(i + columns, sectionItems.size())));
            }
            HomeActivity.addButton(letters, letter, () -> list.setSelection(index.getPositionOf(letter)));
        }
        if (AppSettings.hdMode) {
            // The row count is stored for the current mode only.
            index.hdCount = rows.size();
        } else {
            index.sdCount = rows.size();
        }
        // A new adapter is set for each content type.
        list.setAdapter(new RowAdapter());
    }

    private static String title(Object item) {
        // Any item that is not a FeatureEntry is cast to Entry, so other types would throw
        // ClassCastException.
        return item instanceof FeatureEntry ? ((FeatureEntry) item).title : ((Entry) item).name;
    }

    private String text(Object item) {
        // A feature with a season gets a second line, such as "S2 Ep 5", built from the season,
        // the short episode label and the episode number.
        if (item instanceof FeatureEntry && ((FeatureEntry) item).season != null) {
            FeatureEntry feature = (FeatureEntry) item;
            return feature.title + "\n" + feature.season + " " + getString(R.string.episode_short) + " " + feature.episodeNumber;
        }
        return title(item);
    }

    /** A row: its section letter, if one starts here, then its items. */
    private class RowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return index.getCount();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every call builds a new row and ignores convertView.
            LinearLayout row = new LinearLayout(AtoZActivity.this);
            row.setBaselineAligned(false);
            TextView letter = new TextView(AtoZActivity.this);
            letter.setText(index.getLetter(position));
            letter.setTextSize(24);
            // The letter column has a fixed scaled width, so item columns line up across rows.
            row.addView(letter, new LinearLayout.LayoutParams(AppSettings.scale(48), ViewGroup.LayoutParams.WRAP_CONTENT));
            List<Object> items = rows.get(position);
            // Short last rows are padded with empty cells. Each cell has width 0 and weight 1, so
            // all columns share the width equally.
            for (int i = 0; i < index.getColumnCount(); i++) {
                TextView cell = new TextView(AtoZActivity.this);
                cell.setText(i < items.size() ? text(items.get(i)) : "");
                cell.setMinLines(2);
                row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            return row;
        }
    }
}
