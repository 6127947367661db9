package com.taldelin.tablet;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.taldelin.R;
import com.taldelin.support.content.CatalogLoader;
import com.taldelin.tablet.adapter.DetailPageAdapter;

/** The featured screen: the catalog's features as rows of posters; a poster opens its info card. */
public class FeaturedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.featured);
        ListView list = (ListView) findViewById(R.id.featured_list);
        // Each creation rereads the shipped catalog and resets ListingManager's entries.
        list.setAdapter(new DetailPageAdapter(this, CatalogLoader.load(this).features));
    }
}
