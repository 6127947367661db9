/*
 * Backs a list of help rows with one title string per row, recycling row views through a holder
 * kept in each view's tag. Every bind writes the row position into the row button's view id; one
 * shared click listener reads that id back, fetches the listing entry at that index and starts a
 * pass load that is handed the progress bar. The progress bar and footer text come in through
 * setters, and the click listener uses the progress bar, so setProgressBar must be called before
 * any row button can be clicked. notifyDataSetChanged also rewrites the footer according to
 * whether the pass store holds any passes.
 */
package com.taldelin.support.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldelin.R;
import com.taldelin.cache.ListingManager;
import com.taldelin.support.AppConfig;
import com.taldelin.support.PassStore;
import com.taldelin.support.PassLoader;
import com.taldelin.support.content.Entry;
import com.taldelin.support.views.BaseViewHolder;
import com.taldelin.utils.FontLoader;

import java.util.ArrayList;
import java.util.List;

public class HelpSeriesAdapter extends BaseAdapter {
	private List<String> items = null;
	private Context context = null;
	private ArrayList<Integer> ids = new ArrayList<Integer>();
	private OnClickListener fClickListener = null;
	private ProgressBar progressBar = null;
	private TextView footerText = null;
	
	@Override
	public void notifyDataSetChanged(){
        super.notifyDataSetChanged();
		// The footer shows the full message only while the pass store has no passes and is cleared
		// otherwise; with no footer set, both branches are skipped.
		if (PassStore.getInstance().passes.size() == 0 && footerText != null) {
			footerText.setText(context.getString(R.string.series_detail_footer_full_message));
		}
		else if (footerText != null) {
			footerText.setText("");
		}
	}
	
	public void setProgressBar(ProgressBar progressBar){
		this.progressBar = progressBar;
	}
	
	public void setFooterText(TextView footerText){
		this.footerText = footerText;
	}
	
	/**
	 * items is the caller's list itself, since the constructor assigns it directly, so clearing
	 * here empties the caller's list too.
	 */
	public void clearItems(){
		if (items != null)
			items.clear();
	}
	
	public HelpSeriesAdapter(Context context, List<String> dataItems) {
		clearItems();
		items = dataItems;
		this.context = context;
		fClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				progressBar.setVisibility(View.VISIBLE);
				// the button id holds the row position
				Entry e = ListingManager.getInstance().getEntry(Integer.valueOf(v.getId()).intValue());
				PassLoader passLoader = new PassLoader();
				passLoader.load(e.id, progressBar);
			}
		};
	}

	@Override
	public int getCount() {
		// A null list is caught here and reported as zero rows.
		int items_count = 0;
		try {
			items_count = items.size();
		} catch (NullPointerException e) {
		}
		return items_count;
	}

	@Override
	public Object getItem(int position) {
		// Row data is never looked up through getItem or getItemId; each returns the same constant
		// for every position.
		return "";
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Exceptions are not allowed to leave this method
		View rowView = null;
		// Any exception during binding is swallowed, so the list may get a recycled or partly
		// bound row, or null if inflation itself failed.
		try {
			rowView = convertView;
			// reuse views
			HelpViewHolder viewHolder = null;
			
			// A recycled view already has its holder and listeners, so only a new view is inflated
			// and wired.
			if (rowView != null) {
				viewHolder = (HelpViewHolder) rowView.getTag();
			} else {
				LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.hbo_help_series_pass_support, null);
				viewHolder = new HelpViewHolder();
		
				viewHolder.title = (TextView) rowView.findViewById(R.id.help_title);
				viewHolder.title.setTypeface(FontLoader.getDefaultTypeface());
				viewHolder.title.setTextSize(14);
				viewHolder.title.setTextColor(Color.WHITE);
		
				viewHolder.button = (TextView) rowView.findViewById(R.id.button1);
				viewHolder.button.setOnClickListener(fClickListener);
				
				viewHolder.layoutThird = (RelativeLayout) rowView.findViewById(R.id.RelativeLayout03);
				// On Android, setting even a null click listener marks a view clickable, so these
				// layouts take taps without acting on them.
				viewHolder.layoutThird.setOnClickListener(null);
				
				viewHolder.layoutSecond = (RelativeLayout) rowView.findViewById(R.id.RelativeLayout02);
				viewHolder.layoutFirst = (RelativeLayout) rowView.findViewById(R.id.relativeLayout1);
				
				viewHolder.layoutSecond.setOnClickListener(null);
				viewHolder.layoutFirst.setOnClickListener(null);
				rowView.setTag(viewHolder);
			}

			viewHolder.title.setText(items.get(position));
			ids.clear();
			
			// A recycled button gets its new position on each bind, so the id always matches the
			// row it is currently showing.
			viewHolder.button.setId(position);
			// Every bind resets all three layouts and the button, because a recycled view still
			// carries the previous row's visibility.
			viewHolder.layoutSecond.setVisibility(View.GONE);
			viewHolder.layoutFirst.setVisibility(View.GONE);
			viewHolder.layoutThird.setVisibility(View.GONE);
			viewHolder.button.setVisibility(View.VISIBLE);
			if (AppConfig.getInstance().isAlternateUi()) {
				viewHolder.button.setVisibility(View.GONE);
			}
			// Replaces the size 14 set at inflation on every bind.
			viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			// Only the last row shows the first layout: with four items, only position 3 does.
			if (position == items.size() - 1)
			{
				viewHolder.layoutFirst.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
		}

		return rowView;
	}

	/**
	 * The title field is not declared here, so it comes from BaseViewHolder.
	 */
	private class HelpViewHolder extends BaseViewHolder {
		private TextView button;
		private RelativeLayout layoutSecond;
		private RelativeLayout layoutFirst;
		private RelativeLayout layoutThird;
	}

}
