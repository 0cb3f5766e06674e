/*
 * Binds a mixed list to a RecyclerView grid. getItemViewType maps each item to a code that both
 * onCreateViewHolder and onBindViewHolder branch on: the "LOADING" string gives a screen-wide
 * spinner row, and the caller's no-ads and filter holders are handed back as they are. Every other
 * item is cast to Scenario and shown as a thumbnail cell. Each cell's size comes from AppSettings'
 * screen width and the column count, and Glide loads its image from a URL built from the
 * scenario's server, folder and filename.
 */
package com.belberex.faceinhole.common.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belberex.faceinhole.common.AppSettings;
import com.belberex.faceinhole.common.model.Scenario;
import com.belberex.faceinhole.common.views.ScenariosFragment;
import com.belberex.utils.AppUtils;

import java.util.ArrayList;

public class ScenariosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Prebuilt holders returned for types 3 and 4; the same instance comes back on every create
     * call, so the list can usefully hold one row of each.
     */
    private ScenariosFragment.NoAdsViewHolder noAdsViewHolder;
    private ScenariosFragment.FilterViewHolder filterViewHolder;

    private Context context;
    /**
     * Shared by reference with the caller and may hold Scenario objects, the "LOADING" marker
     * string, or the two holder objects standing in for their own rows.
     */
    private ArrayList<Object> items;
    /**
     * Divides the screen width in onBindViewHolder, so zero would throw ArithmeticException.
     */
    private int columnCount;

    /**
     * Stored only for callers to read back; nothing in this adapter consults it.
     */
    private boolean loadingMore = false;

    private View.OnClickListener cellClickListener;

    public boolean isLoadingMore() {
        return loadingMore;
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    /**
     * Must be set before cells are created, because ViewHolder attaches it in its constructor;
     * later calls don't reach existing cells.
     */
    public void setCellClick(View.OnClickListener listener) {
        this.cellClickListener = listener;
    }

    public ScenariosAdapter(Context ctx, ArrayList<Object> it, int cc, ScenariosFragment.NoAdsViewHolder vNoAds, ScenariosFragment.FilterViewHolder vFilter) {
        context = ctx;
        items = it;
        columnCount = cc;

        noAdsViewHolder = vNoAds;
        filterViewHolder = vFilter;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == 0) {
            LoadingViewHolder lhold = new LoadingViewHolder(inflater.inflate(AppUtils.getIDLayout("cell_loading_element", context), null, false));

            // Stretches the inner spinner view to the full screen width; its parent in the layout
            // must be a FrameLayout or this cast fails.
            FrameLayout.LayoutParams lpLV = (FrameLayout.LayoutParams)lhold.loadingView.getLayoutParams();
            lpLV.width = AppSettings.screenWidth;

            return lhold;
        }

        if (viewType == 3) {
            return noAdsViewHolder;
        }

        if (viewType == 4) {
            return filterViewHolder;
        }

        View v = inflater.inflate(AppUtils.getIDLayout("scenario_grid_element", context), parent, false);
        return new ViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        // The instanceof check keeps equals to strings; any other string falls through to type 1
        // and then fails the Scenario cast when bound.
        if (items.get(position) instanceof String && items.get(position).equals("LOADING")) {
            return 0;
        }

        if (items.get(position) instanceof ScenariosFragment.NoAdsViewHolder) {
            return 3;
        }

        if (items.get(position) instanceof ScenariosFragment.FilterViewHolder) {
            return 4;
        }

        return 1;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Loading, no-ads and filter rows have nothing to bind per position.
        if (getItemViewType(position) == 0) {
            return;
        }
        if (getItemViewType(position) == 3) {
            return;
        }
        if (getItemViewType(position) == 4) {
            return;
        }

        final Scenario item = (Scenario)items.get(position);
        ViewHolder vh = (ViewHolder)holder;
        // The adapter position stored as the tag lets the shared click listener tell which item
        // was tapped.
        vh.all.setTag(position);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)vh.image.getLayoutParams();
        lp.width = AppSettings.screenWidth / columnCount;

        // Keeps the reference aspect ratio, e.g. screen 1080 and 3 columns give width 360; with
        // previewRefSize 300x400, height = 360*400/300 = 480, truncated by integer division.
        lp.height = lp.width * AppSettings.previewRefSize.y / AppSettings.previewRefSize.x;

        // Joins server, fixed host suffix, thumbnail path, folder (already ending in "/" when
        // parsed) and filename; a null field is formatted as the text "null".
        String fullURL = String.format("http://%1$s%2$s%3$s%4$s%5$s.jpg",
                item.server,
                ".scenario-host.example/",
                "scenarios-gen-tn/",
                item.folder,
                item.filename
        );

        Glide.with(context)
                .load(fullURL)
                .into(vh.image);

        // The outer clickable view gets the same size as the image.
        FrameLayout.LayoutParams lpAll = (FrameLayout.LayoutParams)vh.all.getLayoutParams();
        lpAll.width = lp.width;
        lpAll.height = lp.height;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Inner class so it can reach the adapter's context and cellClickListener when looking up
     * views.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View all;
        public ProgressBar loading;
        public ImageView image;
        public String id;

        ViewHolder(View view) {
            super(view);

            loading = (ProgressBar)view.findViewById(AppUtils.getID("loading", context));
            image = (ImageView)view.findViewById(AppUtils.getID("preview", context));
            all = view.findViewById(AppUtils.getID("all", context));

            all.setOnClickListener(cellClickListener);
        }
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        private View loadingView;

        LoadingViewHolder(View view) {
            super(view);

            loadingView = view.findViewById(AppUtils.getID("theView", context));
        }
    }
}
