/*
 * Lists the settings rows, records the tapped position in the shared SettingsState, then redraws
 * so SettingsAdapter can highlight it. Only the parental-control row does more: it opens
 * ParentalControlActivity when account settings are enabled and a user is signed in.
 */
package com.taldelin.tablet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.taldelin.R;
import com.taldelin.support.AppConfig;
import com.taldelin.support.SettingsState;
import com.taldelin.support.adapters.SettingsAdapter;

/** The settings screen: the rows of R.array.settings_rows, listed by SettingsAdapter. A chosen row is highlighted;
 * the parental-control row opens the parental screen for a signed-in user. */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        final String[] labels = getResources().getStringArray(R.array.settings_rows);
        final SettingsAdapter adapter = new SettingsAdapter(this, labels);
        ListView list = (ListView) findViewById(R.id.settings_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The position is kept in SettingsState, not in the adapter; notifyDataSetChanged
            // redraws the rows with it.
            SettingsState.getInstance().selectedPosition = position;
            adapter.notifyDataSetChanged();
            // The row is matched by its label text, so settings_rows must contain the
            // settings_parental_control string; otherwise no row opens the parental screen.
            if (labels[position].equals(getString(R.string.settings_parental_control))
                    && AppConfig.getInstance().areAccountSettingsEnabled() && AppConfig.getInstance().isSignedIn()) {
                startActivity(new Intent(this, ParentalControlActivity.class));
            }
        });
    }
}
