/*
 * Lays a flat list of feature entries out as a grid, one list row per group of
 * LayoutUtils.getColumnCount() entries, each cell showing a poster, a title and a season/episode
 * label. getView inflates the detail_page row once per recycled view and caches its five cells in
 * a RowHolder, then bindRow maps row position and column to an entry index. Posters come from
 * BitmapCache, or else a shared placeholder is shown while the base class's fetchPoster loads
 * them. Tapping a cell opens ProductInfoCardActivity for the entry whose index is stored on that
 * cell's container.
 */
package com.taldelin.tablet.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.cache.BitmapCache;
import com.taldelin.support.AppConfig;
import com.taldelin.support.adapters.PosterAdapterBase;
import com.taldelin.support.content.FeatureEntry;
import com.taldelin.tablet.ProductInfoCardActivity;
import com.taldelin.utils.AppSettings;
import com.taldelin.utils.LayoutUtils;

import java.io.File;
import java.util.List;

public class DetailPageAdapter extends PosterAdapterBase implements View.OnClickListener {

    private static final String TAG = "DetailPageAdapter";

    private Context context;
    private List<FeatureEntry> items;

    // reserve 10 tags per row
    private int nextTag;

    /*
    * The structure of the list using the detail_page layout
    /*
    /*  [container1] [container2] [container3] [container4] [container5]
    /*       |               |            |           |          |
    /*  [   [image1]  ] [image2] [ [image3]  ] [ [image4]  ] [image5]
    /*  [    title1   ]  title2    [  title3   ] [  title4   ] title5
    */

    public DetailPageAdapter(Context ctx, List<FeatureEntry> data) {
        context = ctx;
        // Poster tag numbering starts at 6000, and each newly inflated row claims the next block
        // of 10, so the first row's posters get 6001 to 6005 and the second row's get 6011 to
        // 6015.
        nextTag = 6000;
        items = data;
    }

    /**
     * Swaps the list reference and notifies observers, so the list re-queries getCount and rebinds
     * every visible row against the new data.
     */
    public void setItems (List<FeatureEntry> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The row count is the ceiling of items / columns, and it is 0 for a null or empty list.
        // For example, 12 items in 5 columns gives 12 / 5 = 2 with a remainder of 2, so 3 rows.
        int ret = 0;
        int numCols = LayoutUtils.getColumnCount();
        if (items != null && items.size() > 0) {
            ret = (items.size() / numCols);
            if (items.size() % numCols != 0) ret += 1;
        }
        return ret;
    }

    @Override
    public Object getItem(int position) {
        // A row holds several entries, so no single item or id is reported here; clicks find their
        // entry through the index tag on each container instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Holds the holder bound most recently by getView, and hideCell works on this field rather
     * than on a parameter, so it must only run after getView has set it for the row being bound.
     */
    private RowHolder holder;
    private class RowHolder {
        private RelativeLayout container1;
        private RelativeLayout container2;
        private RelativeLayout container3;
        private RelativeLayout container4;
        private RelativeLayout container5;

        /**
         * The first tag of this row's block of 10; poster N is tagged pageBase + N.
         */
        private int pageBase;
        private ImageView poster1;
        private ImageView poster2;
        private ImageView poster3;
        private ImageView poster4;
        private ImageView poster5;
        private TextView title1;
        private TextView title2;
        private TextView title3;
        private TextView title4;
        private TextView title5;
        private TextView seasonLabel1 ;
        private TextView seasonLabel2 ;
        private TextView seasonLabel3 ;
        private TextView seasonLabel4 ;
        private TextView seasonLabel5 ;

        private ProgressBar progress1;
        private ProgressBar progress2;
        private ProgressBar progress3;
        private ProgressBar progress4;
        private ProgressBar progress5;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int numCols = LayoutUtils.getColumnCount();

        // A view is inflated only when none is recycled, so the tag block, listeners and padding
        // are set once per physical row and kept when it is reused for other positions.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.detail_page, null);

            int padding_10 = AppSettings.scale(10);
            convertView.setPadding(padding_10, padding_10, padding_10, padding_10);
            holder = new RowHolder();
            holder.pageBase = nextTag;
            nextTag += 10;
            holder.container1 = (RelativeLayout)convertView.findViewById(R.id.container1);
            holder.container2 = (RelativeLayout)convertView.findViewById(R.id.container2);
            holder.container3 = (RelativeLayout)convertView.findViewById(R.id.container3);
            holder.container4 = (RelativeLayout)convertView.findViewById(R.id.container4);
            holder.container5 = (RelativeLayout)convertView.findViewById(R.id.container5);
            holder.container1.setOnClickListener(this);
            holder.container2.setOnClickListener(this);
            holder.container3.setOnClickListener(this);
            holder.container4.setOnClickListener(this);
            holder.container5.setOnClickListener(this);
            holder.container1.setPadding(padding_10, padding_10, padding_10, padding_10);
            holder.container2.setPadding(padding_10, padding_10, padding_10, padding_10);
            holder.container3.setPadding(padding_10, padding_10, padding_10, padding_10);
            holder.container4.setPadding(padding_10, padding_10, padding_10, padding_10);
            holder.container5.setPadding(padding_10, padding_10, padding_10, padding_10);
            holder.poster1 = (ImageView) holder.container1.findViewById(R.id.imageView1);
            holder.poster2 = (ImageView) holder.container2.findViewById(R.id.imageView2);
            holder.poster3 = (ImageView) holder.container3.findViewById(R.id.imageView3);
            holder.poster4 = (ImageView) holder.container4.findViewById(R.id.imageView4);
            holder.poster5 = (ImageView) holder.container5.findViewById(R.id.imageView5);
            // Each poster's tag starts with position -1, and loadPoster replaces it with the real
            // entry index before any fetch is started.
            holder.poster1.setTag(new PosterTag(holder.pageBase + 1, -1));
            holder.poster2.setTag(new PosterTag(holder.pageBase + 2, -1));
            holder.poster3.setTag(new PosterTag(holder.pageBase + 3, -1));
            holder.poster4.setTag(new PosterTag(holder.pageBase + 4, -1));
            holder.poster5.setTag(new PosterTag(holder.pageBase + 5, -1));
            holder.title1 = (TextView) holder.container1.findViewById(R.id.textView1);
            holder.title2 = (TextView) holder.container2.findViewById(R.id.textView2);
            holder.title3 = (TextView) holder.container3.findViewById(R.id.textView3);
            holder.title4 = (TextView) holder.container4.findViewById(R.id.textView4);
            holder.title5 = (TextView) holder.container5.findViewById(R.id.textView5);
            holder.seasonLabel1 = (TextView) holder.container1.findViewById(R.id.seasonsTextView1);
            holder.seasonLabel2 = (TextView) holder.container2.findViewById(R.id.seasonsTextView2);
            holder.seasonLabel3 = (TextView) holder.container3.findViewById(R.id.seasonsTextView3);
            holder.seasonLabel4 = (TextView) holder.container4.findViewById(R.id.seasonsTextView4);
            holder.seasonLabel5 = (TextView) holder.container5.findViewById(R.id.seasonsTextView5);
            holder.progress1 = (ProgressBar) holder.container1.findViewById(R.id.ProgressBar1);
            holder.progress2 = (ProgressBar)holder.container2.findViewById(R.id.ProgressBar2);
            holder.progress3 = (ProgressBar)holder.container3.findViewById(R.id.ProgressBar3);
            holder.progress4 = (ProgressBar)holder.container4.findViewById(R.id.ProgressBar4);
            holder.progress5 = (ProgressBar)holder.container5.findViewById(R.id.ProgressBar5);

            // The holder is stored on the row view so the else branch can recover it when the view
            // is recycled.
            convertView.setTag(holder);
        }
        else {
            holder = (RowHolder) convertView.getTag();
        }

        bindRow(holder, position, numCols);
        return convertView;
    }

    private void bindRow(RowHolder holder, int position, int numCols) {
        // Visibility is reset on every bind because a recycled row may have cells left INVISIBLE
        // by hideCell. Large layouts show 4 cells in portrait and 5 in landscape, and normal
        // tablets show 2 and 3.
        if (AppSettings.isLargeLayout) {
            if (AppConfig.getInstance().isPortrait()) {
                holder.container1.setVisibility(View.VISIBLE);
                holder.container2.setVisibility(View.VISIBLE);
                holder.container3.setVisibility(View.VISIBLE);
                holder.container4.setVisibility(View.VISIBLE);
                holder.container5.setVisibility(View.GONE);
            }
            else {
                holder.container1.setVisibility(View.VISIBLE);
                holder.container2.setVisibility(View.VISIBLE);
                holder.container3.setVisibility(View.VISIBLE);
                holder.container4.setVisibility(View.VISIBLE);
                holder.container5.setVisibility(View.VISIBLE);
            }
        } else { // Normal tablet
            if (AppConfig.getInstance().isPortrait()) {
                holder.container1.setVisibility(View.VISIBLE);
                holder.container2.setVisibility(View.VISIBLE);
                holder.container3.setVisibility(View.GONE);
                holder.container4.setVisibility(View.GONE);
                holder.container5.setVisibility(View.GONE);
            }
            else {
                holder.container1.setVisibility(View.VISIBLE);
                holder.container2.setVisibility(View.VISIBLE);
                holder.container3.setVisibility(View.VISIBLE);
                holder.container4.setVisibility(View.GONE);
                holder.container5.setVisibility(View.GONE);
            }
        }

        // Entry index = numCols * row + column. For example, row 2 with 5 columns covers indices
        // 10 to 14, and with 12 items cells 1 and 2 are filled while cells 3 to 5 are hidden.
        for (int colNum = 0; colNum < numCols; ++colNum) {
            int thisIndex = numCols * position + colNum;
            // Past the end of the list the cell becomes INVISIBLE rather than GONE, so the last
            // row keeps its spacing, and the poster is still resized.
            if (thisIndex >= items.size()) {
                hideCell(colNum);
                continue;
            }

            // The label stays empty when season is null. When season contains the localized
            // "season" word, that word is swapped for its short form and " / " plus the short
            // episode word and number are appended; otherwise only the short episode word and
            // number are shown.
            String seasonEpisodeText = "";
            if(items.get(thisIndex).season != null) {
                if (items.get(thisIndex).season.contains(context.getString(R.string.season))) {
                    seasonEpisodeText = items.get(thisIndex).season.replace(context.getString(R.string.season), context.getString(R.string.season_short))
                            + " " + File.separator + " " + context.getString(R.string.episode_short) + " " + items.get(thisIndex).episodeNumber;
                }else {
                    seasonEpisodeText =  context.getString(R.string.episode_short) + " " + items.get(thisIndex).episodeNumber;
                }
            }
            switch (colNum+1) {
                case 1:
                    // The container's Integer tag is what onClick reads to pick the entry, so it
                    // must be refreshed on every bind of a recycled row.
                    holder.container1.setTag(thisIndex);
                    holder.title1.setText(items.get(thisIndex).title);
                    loadPoster(holder.poster1, holder.progress1, thisIndex);
                    holder.seasonLabel1.setText(seasonEpisodeText);
                    break;
                case 2:
                    holder.container2.setTag(thisIndex);
                    holder.title2.setText(items.get(thisIndex).title);
                    loadPoster(holder.poster2, holder.progress2, thisIndex);
                    holder.seasonLabel2.setText(seasonEpisodeText);
                    break;
                case 3:
                    holder.container3.setTag(thisIndex);
                    holder.title3.setText(items.get(thisIndex).title);
                    loadPoster(holder.poster3, holder.progress3, thisIndex);
                    holder.seasonLabel3.setText(seasonEpisodeText);
                    break;
                case 4:
                    holder.container4.setTag(thisIndex);
                    holder.title4.setText(items.get(thisIndex).title);
                    loadPoster(holder.poster4, holder.progress4, thisIndex);
                    holder.seasonLabel4.setText(seasonEpisodeText);

                    break;
                case 5:
                    holder.container5.setTag(thisIndex);
                    holder.title5.setText(items.get(thisIndex).title);
                    loadPoster(holder.poster5, holder.progress5, thisIndex);
                    holder.seasonLabel5.setText(seasonEpisodeText);
                    break;
            }

        }
    }

    /**
     * Looks the poster up in the shared cache by image URL. Below Honeycomb it uses the indexed
     * lookup with index 1, and from Honeycomb on it uses the plain lookup.
     */
    private void loadPoster(ImageView imageView, ProgressBar progressBar, int position) {
        FeatureEntry fe = items.get(position);
        Bitmap bmp = null;

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            bmp = BitmapCache.getInstance().getIndexed(fe.imageUrl, 1);
        } else {
            bmp = BitmapCache.getInstance().get(fe.imageUrl);
        }

        if (bmp != null) {
            PosterTag posterTag = (PosterTag) imageView.getTag();
            posterTag.position = position;
            // A cached poster sets the shared LayoutUtils.aspectRatio from its height / width; for
            // example, 300x450 pixels gives 1.5.
            LayoutUtils.aspectRatio = (float) bmp.getHeight() / (float) bmp.getWidth();
            imageView.setImageBitmap(bmp);
            progressBar.setVisibility(View.GONE);
        } else {
            // On a cache miss the tag's position is updated first, so the fetch started below
            // carries the current entry index even when the view was recycled from another row.
            PosterTag posterTag = (PosterTag) imageView.getTag();
            posterTag.position = position;
            imageView.setImageBitmap(placeholderBitmap());
            progressBar.setVisibility(View.VISIBLE);
            fetchPoster(imageView, fe.imageUrl, (PosterTag) imageView.getTag(),progressBar);
        }
        // The poster is resized on both paths, so cached, placeholder and loading cells all get
        // the same size.
        resizePoster(imageView);
    }

    @Override
    protected Bitmap placeholderBitmap() {
        // The placeholder is decoded from resources only when it is missing from the cache, then
        // stored under the same key for later calls.
        Bitmap bmp = BitmapCache.getInstance().get("az_placeholder");
        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(HBOApplication.getInstance().getResources(), R.drawable.az_placeholder);
            BitmapCache.getInstance().put("az_placeholder", bmp);
        }
        return bmp;
    }

    /**
     * Maps a zero-based column to cells 1 to 5; any other value falls through the switch and
     * changes nothing.
     */
    public void hideCell(int colNum) {
        switch (colNum + 1) {
            case 1:
                resizePoster(holder.poster1);
                holder.container1.setVisibility(View.INVISIBLE);
                break;
            case 2:
                resizePoster(holder.poster2);
                holder.container2.setVisibility(View.INVISIBLE);
                break;
            case 3:
                resizePoster(holder.poster3);
                holder.container3.setVisibility(View.INVISIBLE);
                break;
            case 4:
                resizePoster(holder.poster4);
                holder.container4.setVisibility(View.INVISIBLE);
                break;
            case 5:
                resizePoster(holder.poster5);
                holder.container5.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public void onClick (View view) {
        // The tag is the entry index set in bindRow, so the extra carries the entry currently
        // shown in that cell.
        int index = (Integer) view.getTag();
        Intent intent = new Intent(context, ProductInfoCardActivity.class);
        intent.putExtra("com.taldelin.data.featureInfo", items.get(index));
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the activity to the front
        // instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    @Override
    protected void resizePoster(ImageView imageView) {
        // Both dimensions come from LayoutUtils, so every poster gets the same size whatever
        // bitmap it holds.
        int width = LayoutUtils.getDimension(LayoutUtils.Dimension.WIDTH, 15);
        int height = LayoutUtils.getDimension(LayoutUtils.Dimension.HEIGHT, 15);
        // The cast requires the poster's layout params to be RelativeLayout.LayoutParams; they are
        // changed in place, then set again so the view is laid out anew.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        imageView.setLayoutParams(layoutParams);
    }
}
