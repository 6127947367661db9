/*
 * Lists the names of ListingManager's entries through HelpSeriesAdapter, which is handed the
 * progress bar and footer to update. The screen listens on HttpTaskService while it exists, and
 * when a PassLoader task finishes it redraws the list so the adapter shows the stored pass.
 */
package com.taldelin.tablet;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taldelin.R;
import com.taldelin.cache.ListingManager;
import com.taldelin.core.http.task.TaskDescriptor;
import com.taldelin.core.http.task.TaskListener;
import com.taldelin.core.service.HttpTaskService;
import com.taldelin.support.PassLoader;
import com.taldelin.support.adapters.HelpSeriesAdapter;
import com.taldelin.support.content.Entry;

import java.util.ArrayList;
import java.util.List;

/**
 * The series-pass help: one row per entry held by ListingManager, whose button loads that entry's
 * pass. The footer asks for a pass until one is stored.
 */
public class SeriesPassHelpActivity extends Activity implements TaskListener {

    private HelpSeriesAdapter adapter;
    private TextView footer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.series_pass_help);
        // Names are copied once at creation, so entries added later are not listed until the
        // screen is created again.
        List<String> names = new ArrayList<String>();
        for (Entry entry : ListingManager.getInstance().getEntries()) {
            names.add(entry.name);
        }
        adapter = new HelpSeriesAdapter(this, names);
        adapter.setProgressBar((ProgressBar) findViewById(R.id.series_pass_progress));
        footer = (TextView) findViewById(R.id.series_pass_footer);
        adapter.setFooterText(footer);
        ((ListView) findViewById(R.id.series_pass_list)).setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Pairs with unregisterListener in onDestroy.
        HttpTaskService.getInstance().registerListener(this);
    }

    @Override
    protected void onDestroy() {
        HttpTaskService.getInstance().unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public void onTaskFinished(TaskDescriptor task) {
        // Only PassLoader's ID triggers a redraw; View.post queues it on the UI thread, to run
        // after the current callback returns.
        if (task.getTaskId() == PassLoader.TASK_ID) {
            // after PassLoader, which hears the same end, has stored the pass
            footer.post(adapter::notifyDataSetChanged);
        }
    }
}
