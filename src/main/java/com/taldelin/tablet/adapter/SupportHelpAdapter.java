/*
 * Shows a list of help strings, each inflated from hbo_help_supporting with a single title
 * TextView cached in a BaseViewHolder. The largeText flag chosen at construction picks one of two
 * text sizes for every row.
 */
package com.taldelin.tablet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taldelin.R;
import com.taldelin.support.views.BaseViewHolder;

import java.util.List;

public class SupportHelpAdapter extends BaseAdapter {
    private List<String> items;
    private Context context;
    public boolean largeText = false;
    /**
     * These values go to TextView.setTextSize(float), which reads them as scaled pixels.
     */
    private int largeTextSize = 18;
    private float smallTextSize = 14.6f;

    public SupportHelpAdapter(Context ctx, List<String> data, boolean textSize) {
        clear();
        items = data;
        largeText = textSize;
        context = ctx;
    }

    /**
     * Empties the list object the adapter holds, which is the same list the caller passed in, and
     * calls no notify method.
     */
    public void clear() {
        if (items != null) {
            items.clear();
        }
    }

    @Override
    public int getCount() {
        // A null list shows as zero rows, because the NullPointerException is caught here.
        try {
            return items.size();
        } catch (NullPointerException ex) {
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return "";
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        BaseViewHolder holder = null;
        // Any failure while inflating or binding is caught, and the view as it stands is still
        // returned.
        try {
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.hbo_help_supporting, null);
                holder = new BaseViewHolder();
                holder.title = (TextView) view.findViewById(R.id.help_title);
                view.setTag(holder);
            } else {
                holder = (BaseViewHolder) view.getTag();
            }
            holder.title.setText(items.get(position));

            if (largeText) {
                holder.title.setTextSize(largeTextSize);
            } else {
                holder.title.setTextSize(smallTextSize);
            }
        } catch (Exception e) {
        }

        return view;
    }
}
