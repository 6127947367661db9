/*
 * Checks the colours SettingsAdapter gives three rows (parental control, cast server and server).
 * These colours depend on prefs and on the shared SettingsState selection.
 */
package com.taldelin.support.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.support.SettingsState;
import com.taldelin.utils.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsAdapterTest {

    private final HBOApplication app = HBOApplication.getInstance();
    private final String[] labels = {app.getString(R.string.settings_parental_control),
            app.getString(R.string.settings_chromecast_server), app.getString(R.string.settings_server)};

    private View row(int position) {
        // Each call makes a new adapter with a null convert view, so a pref changed after an
        // earlier row was built applies to the next one.
        return new SettingsAdapter(app, labels).getView(position, null, new ListView(app));
    }

    private int titleColor(int position) {
        return ((TextView) row(position).findViewById(R.id.title)).getCurrentTextColor();
    }

    @Test
    public void accountRowsGreyOnlyWhenAccountSettingsAreOff() {
        int gray = app.getResources().getColor(R.drawable.gray_text);
        assertEquals(Color.WHITE, titleColor(0));
        assertEquals(gray, titleColor(1));          // no cast device here
        PrefsUtils.putStrings(app, new String[] {"ACCOUNT_SETTINGS"}, new String[] {"false"});
        // With ACCOUNT_SETTINGS off, the parental control row turns grey while the server row
        // stays white.
        assertEquals(gray, titleColor(0));
        assertEquals(Color.WHITE, titleColor(2));
    }

    @Test
    public void onlyTheSelectedRowIsHighlighted() {
        SettingsState.getInstance().selectedPosition = 2;
        int highlight = app.getResources().getColor(R.color.setting_title_color);
        assertEquals(highlight, ((ColorDrawable) row(2).getBackground()).getColor());
        // A row other than the selected one has no solid colour background.
        assertFalse(row(0).getBackground() instanceof ColorDrawable);
        PrefsUtils.putStrings(app, new String[] {"HIGHLIGHT_SELECTION"}, new String[] {"false"});
        // With HIGHLIGHT_SELECTION off, even the selected row loses its highlight.
        assertFalse(row(2).getBackground() instanceof ColorDrawable);
    }
}
