/*
 * Draws a settings list from a fixed array of label strings and decides what each row shows by
 * comparing its label with localized string resources. Rows are recycled through a holder stored
 * in the view tag; each bind first hides the value text and the checkbox, then the matching label
 * branch reveals the version, the server name, the cast server name or the ignore-certificates
 * checkbox. Colours depend on app configuration and the cast manager: the three account rows turn
 * grey when account settings are disabled, the cast server row turns grey when casting is
 * unavailable, and the selected row is highlighted when configuration asks for it. The checkbox
 * both reads and writes the "IgnoreCertificates" preference.
 */
package com.taldelin.support.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.chromecast.CastManager;
import com.taldelin.support.AppConfig;
import com.taldelin.support.SettingsState;
import com.taldelin.utils.FontLoader;
import com.taldelin.utils.PrefsUtils;

public class SettingsAdapter extends BaseAdapter {
	private String[] labels;
	private Context context;
	/**
	 * Reassigned on every getView call, so it refers to the row being bound only for the length of
	 * that call.
	 */
	private SettingsViewHolder holder;
	
	public SettingsAdapter(Context context, String[] labels) {
		super();
		this.context = context;
		this.labels = labels;
	}

	@Override
	public boolean isEnabled(int position) {
		// BaseAdapter reports every position as enabled, so no row is disabled here; greyed rows
		// still receive clicks.
		return super.isEnabled(position);
	}
	
	@Override
	public int getCount() {
		// One row per label, in array order.
		return labels.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Grey shared by all the value texts below.
		int supporting_text_color = Color.parseColor("#999999");
		View v = convertView;
		if (v == null) {
			LayoutInflater infalter = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating against the parent without attaching lets the row's layout parameters come
			// from the list.
			v = infalter.inflate(R.layout.settings_support, parent, false);
			ImageView bottomLine = (ImageView) v.findViewById(R.id.bottom_line);
			bottomLine.setVisibility(View.GONE);
			holder = new SettingsViewHolder();
			holder.titleView = (TextView) v.findViewById(R.id.title);
            holder.titleView.setTypeface(FontLoader.getTitleTypeface());
            holder.titleView.setTextSize(18);
			holder.valueView = (TextView) v.findViewById(R.id.supporting_text);
			holder.checkBox = (CheckBox) v.findViewById(R.id.ignore_certificates);
			v.setTag(holder);
		} else {
			holder = (SettingsViewHolder) v.getTag();
		}
		// The selector is restored on every bind, so a recycled row that was highlighted loses
		// that colour unless the check below applies again.
		v.setBackgroundResource(R.drawable.list_selector);
		// 4 is View.INVISIBLE, so the hidden views keep their space and every row keeps the same
		// layout height.
		holder.valueView.setVisibility(4);
		holder.checkBox.setVisibility(4);
		// The highlight depends on selectedPosition in the shared settings state, so the list must
		// be redrawn after that position changes.
		if (AppConfig.getInstance().highlightsSelection() && position == SettingsState.getInstance().selectedPosition) {
			v.setBackgroundColor(context.getResources().getColor(R.color.setting_title_color));
		}

		// set the title text
		String strTitle = labels[position].toString();
		holder.titleView.setText(strTitle);
		holder.titleView.setTextSize(18);
		
		holder.titleView.setTextColor(Color.WHITE);
		// Matching is done on the displayed text, so the labels array must hold exactly the same
		// strings as these resources for the rules to apply.
		if (!AppConfig.getInstance().areAccountSettingsEnabled()
				&& (strTitle.equals(context.getString(R.string.settings_go_profile))
				|| strTitle.equals(context.getString(R.string.settings_parental_control)) 
				|| strTitle.equals(context.getString(R.string.settings_series_pass)))) {
			holder.titleView.setTextColor(context.getResources().getColor(R.drawable.gray_text));
		}

		if (strTitle.equals(context.getString(R.string.settings_chromecast_server)) && ! CastManager.getInstance().isAvailable()) {
			holder.titleView.setTextColor(context.getResources().getColor(R.drawable.gray_text));
		}

        holder.titleView.setTypeface(FontLoader.getTitleTypeface());
		// The alternate UI swaps both title and value to the default typeface before the per-row
		// branches set the value style.
		if (AppConfig.getInstance().isAlternateUi()) {
            holder.valueView.setTypeface(FontLoader.getDefaultTypeface());
            holder.titleView.setTypeface(FontLoader.getDefaultTypeface());
		}
		if (strTitle.equals(context.getString(R.string.settings_preferences))) {
			holder.titleView.setTextColor(Color.WHITE);
			holder.titleView.setEnabled(true);
		} else if (strTitle.equals(context.getString(R.string.settings_version))) {
			
			String str = HBOApplication.getVersionName();
			// Outside release builds a version name X is shown as "! X".
			if (!HBOApplication.isReleaseBuild()) {
				str = "! " + str;
			}
		
			holder.valueView.setVisibility(View.VISIBLE);
		    holder.valueView.setText(str);
            holder.valueView.setTypeface(FontLoader.getDefaultTypeface());
            holder.valueView.setTypeface(FontLoader.getDefaultTypeface());
            holder.valueView.setTextSize(14);
            holder.valueView.setTextColor(supporting_text_color);
			holder.titleView.setTextColor(Color.WHITE);
			
		} 
		
		else if (strTitle.equals(context.getString(R.string.settings_server))) {
			String str = AppConfig.getInstance().getServerName();
	
			holder.valueView.setVisibility(View.VISIBLE);
		    holder.valueView.setText(str);
            holder.valueView.setTypeface(FontLoader.getDefaultTypeface());
            holder.valueView.setTextSize(14);
		    holder.valueView.setTextColor(supporting_text_color);
		} 
		
		else if (strTitle.equals(context.getString(R.string.settings_chromecast_server))) {
			String str = AppConfig.getInstance().getChromecastServerName();
	
			holder.valueView.setVisibility(View.VISIBLE);
		    holder.valueView.setText(str);
            holder.valueView.setTypeface(FontLoader.getDefaultTypeface());
            holder.valueView.setTextSize(14);
		    holder.valueView.setTextColor(supporting_text_color);
		} else if (strTitle.equals(context.getString(R.string.settings_ignore_certificates))) {
			final CheckBox chkBox = holder.checkBox;
			
			holder.checkBox.setVisibility(View.VISIBLE);
			// The listener is replaced on every bind, and it is attached before setChecked below,
			// so if setChecked changes the box's state it fires and saves that value again.
			chkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked)
						// Save ignore certificates to true
						PrefsUtils.saveValues(context, new String[] {"IgnoreCertificates"},
								new String[] {"true"});
					else
						// Save ignore certificates to false
						PrefsUtils.saveValues(context, new String[] {"IgnoreCertificates"},
								new String[] {"false"});
				}
			});
	
			// Check to see if checkbox should be selected
			String ignoreCertificates = (PrefsUtils.getValue(context, "IgnoreCertificates"));
		
			// An empty value, or any value other than "true" in any case, leaves the box unchecked
			// and writes "false", so an unset preference becomes an explicit "false".
			if(ignoreCertificates.length() > 0 && ignoreCertificates.equalsIgnoreCase("true"))
				chkBox.setChecked(true);
			else {
				// Ensure prefs gets set to false
				chkBox.setChecked(false);
				PrefsUtils.saveValues(context, new String[] {"IgnoreCertificates"},
						new String[] {"false"});
			}
		}


		return v;
	}

	private class SettingsViewHolder {
		private TextView titleView;
		private TextView valueView;
		private CheckBox checkBox;
	}

}
