/*
 * Loads the FAQ list and keeps it up to date. onCreate binds the adapter to the faqs list, wires
 * the large-text box and the series-pass button, then registers with HttpTaskService and starts a
 * FaqTask. onTaskFinished accepts any successful FaqTask, rebuilds faqs in place as
 * question-and-answer strings, and refreshes the adapter. onDestroy unregisters.
 */
package com.taldelin.tablet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ListView;

import com.taldelin.R;
import com.taldelin.core.http.task.TaskDescriptor;
import com.taldelin.core.http.task.TaskListener;
import com.taldelin.core.service.HttpTaskService;
import com.taldelin.login.FaqParser;
import com.taldelin.tablet.adapter.SupportHelpAdapter;
import com.taldelin.task.FaqTask;
import com.taldelin.utils.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The help screen: fetches the FAQ (the guest's or the signed-in affiliate's) and lists each
 * question with its answer, in large text on large layouts or when chosen. A button opens the
 * series-pass help.
 */
public class HelpActivity extends Activity implements TaskListener {

    /**
     * The adapter is given this list, so it is changed in place and never replaced.
     */
    private final List<String> faqs = new ArrayList<String>();
    private SupportHelpAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        adapter = new SupportHelpAdapter(this, faqs, AppSettings.isLargeLayout);
        ((ListView) findViewById(R.id.help_list)).setAdapter(adapter);
        CheckBox largeText = (CheckBox) findViewById(R.id.help_large_text);
        // The box starts from the adapter's initial text-size choice.
        largeText.setChecked(adapter.largeText);
        largeText.setOnCheckedChangeListener((box, checked) -> {
            adapter.largeText = checked;
            adapter.notifyDataSetChanged();
        });
        findViewById(R.id.help_series_pass).setOnClickListener(
                v -> startActivity(new Intent(this, SeriesPassHelpActivity.class)));

        // The listener is registered before the task starts.
        HttpTaskService.getInstance().registerListener(this);
        HttpTaskService.getInstance().execute(new FaqTask());
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops later task results from reaching this activity once it is destroyed.
        HttpTaskService.getInstance().unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public void onTaskFinished(TaskDescriptor task) {
        // Results are matched by task id, not by instance, so any FaqTask that finishes updates
        // this screen.
        if (task.getTaskId() == FaqTask.TASK_ID && task.isSuccessful()) {
            // Clearing first means a repeated result replaces the list instead of adding to it.
            faqs.clear();
            for (FaqParser.Faq faq : (List<FaqParser.Faq>) task.getResult()) {
                // Each row shows the question, a line break, then the answer.
                faqs.add(faq.question + "\n" + faq.answer);
            }
            adapter.notifyDataSetChanged();
        }
    }
}
