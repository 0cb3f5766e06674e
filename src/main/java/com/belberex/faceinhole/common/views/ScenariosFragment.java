/*
 * Shows a grid of scenarios loaded page by page from a web service, plus a second grid for
 * filtered, searched, shuffled or favourite results. The `filtering` flag chooses which list,
 * adapter, paging parameters and has-more flag are live in every handler. Requests go out through
 * WSManager with browseParams or filterParams. Replies come back in ServerEvent, which parses them
 * and posts the list update through `handler`. Scrolling to the bottom appends a "LOADING" marker
 * and asks for the next page, and ServerEvent swaps the marker for the new rows. A successful
 * no-ads purchase removes the no-ads header from the main list.
 */
package com.belberex.faceinhole.common.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.belberex.faceinhole.common.AppSettings;
import com.belberex.faceinhole.common.FragmentInterface;
import com.belberex.faceinhole.common.MainInterface;
import com.belberex.faceinhole.common.core.MyRecyclerView;
import com.belberex.faceinhole.common.core.ScenariosManager;
import com.belberex.faceinhole.common.core.WSManager;
import com.belberex.faceinhole.common.core.WSTask;
import com.belberex.faceinhole.common.helper.ScenariosAdapter;
import com.belberex.faceinhole.common.helper.SupportHelpers;
import com.belberex.faceinhole.common.model.Scenario;
import com.belberex.faceinhole.common.model.ScenarioBrowse;
import com.belberex.inapps.InAppsClientInterface;
import com.belberex.inapps.InAppsInterface;
import com.belberex.inapps.InAppsOperation;
import com.belberex.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ScenariosFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ScenariosFragment extends Fragment implements FragmentInterface, MyRecyclerView.OnBottomReachedListener, WSManager.WSServerListener, InAppsClientInterface {

    private ProgressBar progressBar;
    private MyRecyclerView recyclerView, filteredRecyclerView;
    private GridLayoutManager layoutManager, filteredLayoutManager;
    /**
     * Column count for both grids: 3 by default, or 5 on tablet or Kindle (set in the
     * constructor). It also sizes each page request in onCreate, so the constructor must set it
     * first.
     */
    private int spanCount = 3;
    private ScenariosAdapter adapter, filteredAdapter;

    private View overlayView;
    private EditText searchInput;

    private MainInterface mainInterface;
    private FilterViewHolder filterViewHolder;
    private NoAdsViewHolder noAdsViewHolder;

    /**
     * Set only by newInstance. Every layout, id and string lookup goes through it, so the fragment
     * must be created with newInstance.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Bound to the looper of the thread that constructs the fragment. Callbacks queue their list
     * and view changes through it, and they run in the order they were posted.
     */
    private Handler handler = new Handler();

    /**
     * items feeds the main grid: the NoAdsViewHolder at index 0 when ads are on, then Scenario
     * objects, and a trailing "LOADING" string while a next page is loading. filteredItems holds
     * the FilterViewHolder at index 0, then Scenarios, with the same trailing marker.
     */
    private ArrayList<Object> items = new ArrayList<>(), filteredItems = new ArrayList<>();

    private RelativeLayout noMatchPanel;
    /**
     * browseParams drives the unfiltered grid and its page counter. filterParams drives the
     * filtered grid and is replaced wholesale by search and shuffle.
     */
    private ScenarioBrowse browseParams, filterParams;

    /**
     * Each has-more flag comes from the "has_more" field of the last successful reply for its
     * list, and onBottomReached checks it before asking for another page.
     */
    private boolean mainHasMore = false, filteredHasMore = false, filtering = false;

    private FrameLayout searchBar;

    /**
     * Example: on a tablet, spanCount becomes 5, so onCreate later asks for 5 * 10 = 50 rows per
     * page.
     */
    public ScenariosFragment() {
        // Required empty public constructor

        if (AppSettings.isTablet || AppSettings.isKindle) {
            spanCount = 5;
        }
    }

    @Override
    public void updateUISize() {
        // Only the main grid is resized. Example: with contentHeight 1800 and barsHeight 150, the
        // height is 1800 - 300 = 1500.
        recyclerView.getLayoutParams().height = AppSettings.contentHeight - (AppSettings.barsHeight * 2);
    }

    @Override
    public void reloadPurchaseStatus() {
        if (isAdded() && adapter != null) {
            // With ads off the no-ads header at index 0 goes, as in onInAppsResponse. It is
            // looked for when the post runs, after a removal that onInAppsResponse posted first.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!AppSettings.useAds && items.remove(noAdsViewHolder)) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            // Refreshes at once; the check posted above runs only after this method has returned.
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Keeps the listener and a weak reference to the activity. onAttach later replaces
     * mainInterface with the context the fragment is attached to.
     */
    public static ScenariosFragment newInstance(MainInterface listener, Activity act) {
        ScenariosFragment fragment = new ScenariosFragment();

        fragment.mainInterface = listener;
        fragment.activityRef = new WeakReference<>(act);

        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sends the first unfiltered page request with the browseParams built in onCreate. Its
        // reply arrives in ServerEvent while `filtering` is still false, so it fills items.
        WSManager.doBrowseScenarios(this, browseParams);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both parameter sets start at page 1. The values cat 0 and holes 100 are the same ones
        // updateFilters treats as meaning no filter on those fields.
        browseParams = new ScenarioBrowse();
        browseParams.holes = 100;
        browseParams.safe = 1;
        browseParams.cat = 0;
        browseParams.page = 1;
        // Example: on a phone, spanCount 3 gives 30 rows per page.
        browseParams.rows = spanCount * 10;
        browseParams.mobile = 1;

        filterParams = new ScenarioBrowse();
        filterParams.holes = 100;
        filterParams.safe = 1;
        filterParams.cat = 0;
        filterParams.page = 1;
        filterParams.rows = spanCount * 10;
        filterParams.mobile = 1;
        filterParams.random = 0;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View layout = inflater.inflate(AppUtils.getIDLayout("scenarios_fragment", activityRef.get()), container, false);

        // Both header cells are inflated once, without a parent, and handed to both adapters. They
        // are then stored as entries in the item lists, and code elsewhere recognises them by
        // identity or type.
        filterViewHolder = new FilterViewHolder(inflater.inflate(AppUtils.getIDLayout("cell_filters", activityRef.get()), null, false));
        noAdsViewHolder = new NoAdsViewHolder(inflater.inflate(AppUtils.getIDLayout("cell_noads_element", activityRef.get()), null, false));

        ViewGroup.LayoutParams layoutParams = layout.findViewById(AppUtils.getID("topBar", activityRef.get())).getLayoutParams();
        AppUtils.setLayoutParams(layoutParams, -1, 172f * AppSettings.appScale, -1, -1, -1, -1);

        progressBar = layout.findViewById(AppUtils.getID("progress", activityRef.get()));

        recyclerView = layout.findViewById(AppUtils.getID("recyclerView", activityRef.get()));
        recyclerView.setOnBottomReachedListener(this);

        // Both adapters share the same header holders and the same click listener. Only their item
        // list differs, and `filtering` decides which list the click handler indexes.
        adapter = new ScenariosAdapter(activityRef.get(), items, spanCount, noAdsViewHolder, filterViewHolder);
        adapter.setCellClick(scenarioClickListener);
        recyclerView.setAdapter(adapter);

        layoutManager = new GridLayoutManager(activityRef.get(), spanCount);
        // Example: with spanCount 3, ads on and items [noAds, s1..s30, "LOADING"] (size 32),
        // position 0 spans 3, position 31 (the loader) spans 3 and every scenario spans 1. With
        // ads off, index 0 is a Scenario, so it takes a single cell.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            public int getSpanSize(int position) {
                if (position == 0) {
                    if (AppSettings.useAds) {
                        return spanCount;
                    } else {
                        return 1;
                    }
                } else {
                    if (adapter.isLoadingMore()) {
                        // The last index is read from items, not from the adapter's count, so this
                        // relies on the adapter showing items one to one.
                        int last = items.size() - 1;
                        if (position == last) {
                            return spanCount;
                        } else {
                            return 1;
                        }
                    } else {
                        return 1;
                    }
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        filteredRecyclerView = layout.findViewById(AppUtils.getID("recyclerViewFiltered", activityRef.get()));
        filteredRecyclerView.setOnBottomReachedListener(this);

        filteredAdapter = new ScenariosAdapter(activityRef.get(), filteredItems, spanCount, noAdsViewHolder, filterViewHolder);
        filteredAdapter.setCellClick(scenarioClickListener);
        filteredRecyclerView.setAdapter(filteredAdapter);

        filteredLayoutManager = new GridLayoutManager(activityRef.get(), spanCount);
        filteredLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            public int getSpanSize(int position) {
                // Index 0 of filteredItems is the FilterViewHolder whenever the list is filled, so
                // it always takes the full row.
                if (position == 0) {
                    return spanCount;
                } else {
                    if (filteredAdapter.isLoadingMore()) {
                        int last = filteredItems.size() - 1;
                        if (position == last) {
                            return spanCount;
                        } else {
                            return 1;
                        }
                    } else {
                        return 1;
                    }
                }

            }
        });
        filteredRecyclerView.setLayoutManager(filteredLayoutManager);

        int barsHeight = AppSettings.barsHeight;

        layout.findViewById(AppUtils.getID("btGallery", activityRef.get())).setOnClickListener(galleryClickListener);
        layout.findViewById(AppUtils.getID("btFilter", activityRef.get())).setOnClickListener(filterClickListener);
        layout.findViewById(AppUtils.getID("btShuffle", activityRef.get())).setOnClickListener(shuffleClickListener);
        layout.findViewById(AppUtils.getID("btSearch", activityRef.get())).setOnClickListener(searchClickListener);

        layoutParams = layout.findViewById(AppUtils.getID("btGallery", activityRef.get())).getLayoutParams();
        // The four toolbar buttons are square at 80% of the bar height. Example: barsHeight 150
        // gives 120 by 120.
        AppUtils.setLayoutParams(layoutParams, (int) (barsHeight * 0.8), (int) (barsHeight * 0.8), -1, -1, -1, -1);

        layoutParams = layout.findViewById(AppUtils.getID("btFilter", activityRef.get())).getLayoutParams();
        AppUtils.setLayoutParams(layoutParams, (int) (barsHeight * 0.8), (int) (barsHeight * 0.8), -1, -1, -1, -1);

        layoutParams = layout.findViewById(AppUtils.getID("btShuffle", activityRef.get())).getLayoutParams();
        AppUtils.setLayoutParams(layoutParams, (int) (barsHeight * 0.8), (int) (barsHeight * 0.8), -1, -1, -1, -1);

        layoutParams = layout.findViewById(AppUtils.getID("btSearch", activityRef.get())).getLayoutParams();
        AppUtils.setLayoutParams(layoutParams, (int) (barsHeight * 0.8), (int) (barsHeight * 0.8), -1, -1, -1, -1);

        searchBar = (FrameLayout) layout.findViewById(AppUtils.getID("barSearch", activityRef.get()));

        searchInput = (EditText) layout.findViewById(AppUtils.getID("txtSearch", activityRef.get()));
        // Treats a finger-up at a raw x past the width minus the right compound drawable's width
        // as a tap on a clear icon: it empties the text and consumes the event. Example: width 900
        // and drawable 80 means touches past x 820 clear the field. The right drawable must be
        // set, or index 2 is null.
        searchInput.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Rect bounds = searchInput.getCompoundDrawables()[2].getBounds();
                    if (event.getRawX() > (searchInput.getWidth() - bounds.width())) {
                        searchInput.setText("");
                        return true;
                    }
                }
                return false;
            }
        });
        searchInput.setOnEditorActionListener(searchActionListener);

        AppUtils.setTextProperties(searchInput, AppSettings.fontLight, 60 * AppSettings.appScale);

        overlayView = layout.findViewById(AppUtils.getID("invisibleView", activityRef.get()));
        // The overlay is shown only while the search bar is open, so a tap anywhere outside the
        // bar closes it.
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.post(hideSearchBarRunnable);
            }
        });

        noMatchPanel = layout.findViewById(AppUtils.getID("panelNoMatch", activityRef.get()));
        Button btCreateOwn = layout.findViewById(AppUtils.getID("btCreate", activityRef.get()));

        TextView textView = layout.findViewById(AppUtils.getID("txtNoMatch", activityRef.get()));
        AppUtils.setTextProperties(textView, AppSettings.fontLight, 55 * AppSettings.appScale);

        ImageView sadImage = layout.findViewById(AppUtils.getID("sad", activityRef.get()));
        layoutParams = sadImage.getLayoutParams();
        // The sad image is a square one third of the screen width wide. Example: a 1080 px screen
        // gives 360 by 360.
        AppUtils.setLayoutParams(layoutParams, AppSettings.screenWidth / 3, AppSettings.screenWidth / 3, -1, -1, -1, -1);

        layoutParams = btCreateOwn.getLayoutParams();
        AppUtils.setLayoutParams(layoutParams, 700 * AppSettings.appScale, 138 * AppSettings.appScale, -1, -1, -1, -1);

        AppUtils.setTextProperties(btCreateOwn, AppSettings.fontLight, 55f * AppSettings.appScale);

        btCreateOwn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null) {
                    mainInterface.goCreateYourOwn();
                }
            }
        });

        return layout;
    }

    /**
     * Walks the live list, skipping headers and the "LOADING" marker, and collects every Scenario
     * after the first one whose id matches. Example: [filterHolder, A, B, C] with id "B" returns
     * [C]. An unknown id, or the id of the last scenario, returns an empty list.
     */
    public ArrayList<Scenario> getNextScenarios(String lastScenarioId) {
        ArrayList<Scenario> next = new ArrayList<>();
        boolean found = false;
        for (Object o : filtering ? filteredItems : items) {
            if (!(o instanceof Scenario)) continue;
            if (found) next.add((Scenario) o);
            else found = ((Scenario) o).scenarioId.equals(lastScenarioId);
        }
        return next;
    }

    public void updateFilters(ScenarioBrowse scenarioBrowse) {
        // The given object becomes filterParams itself, and filterOptionClickListener later
        // changes its fields in place before passing it back here.
        filterParams = scenarioBrowse;
        // reset
        noMatchPanel.setVisibility(View.GONE);

        // For each field, 0, 100, 200 and 300 mean no filter. With every field at its default and
        // random 0, the main grid is shown again and filteredItems is emptied. skin and gender
        // must each hold at least one entry for this check.
        if (filterParams.cat == 0 && filterParams.holes == 100 && filterParams.skin.get(0) == 200 && filterParams.gender.get(0) == 300 && filterParams.random == 0) {
            filtering = false;
            filteredItems.clear();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.setVisibility(View.VISIBLE);
                    filteredRecyclerView.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }
            });
        } else {
            // A filter change drops any search text and shuffle mode and restarts paging from
            // page 1.
            filterParams.search = "";
            filterParams.random = 0;
            filterParams.page = 1;

            filtering = true;
            filteredItems.clear();

            // All four chips are hidden first and then filled from slot 0 upward, in the order
            // category, holes, skin, gender. Each chip is tagged with the default value of the
            // field it resets.
            filterViewHolder.filterButtons.get(0).setVisibility(View.INVISIBLE);
            filterViewHolder.filterButtons.get(1).setVisibility(View.INVISIBLE);
            filterViewHolder.filterButtons.get(2).setVisibility(View.INVISIBLE);
            filterViewHolder.filterButtons.get(3).setVisibility(View.INVISIBLE);

            Button button;

            int btCount = 0;

            if (filterParams.cat != 0) {
                button = filterViewHolder.filterButtons.get(btCount);
                button.setText(AppSettings.catsLabels.get(filterParams.cat));
                button.setVisibility(View.VISIBLE);
                button.setTag(0);

                btCount++;
            }

            if (filterParams.holes != 100) {
                button = filterViewHolder.filterButtons.get(btCount);
                button.setText(AppSettings.holesLabels.get(filterParams.holes));
                button.setVisibility(View.VISIBLE);
                button.setTag(100);

                btCount++;
            }

            if (filterParams.skin.size() > 0 && filterParams.skin.get(0) != 200) {
                button = filterViewHolder.filterButtons.get(btCount);
                button.setText(AppSettings.skinLabels.get(filterParams.skin.get(0)));
                button.setVisibility(View.VISIBLE);
                button.setTag(200);

                btCount++;
            }

            if (filterParams.gender.size() > 0 && filterParams.gender.get(0) != 300) {
                button = filterViewHolder.filterButtons.get(btCount);
                button.setText(AppSettings.genderLabels.get(filterParams.gender.get(0)));
                button.setVisibility(View.VISIBLE);
                button.setTag(300);

                btCount++;
            }

            // Example: category, holes and skin active gives btCount 3, so the header shows two
            // rows. One or two active filters fit in one row.
            if (btCount > 2) {
                filterViewHolder.setRowCount(2);
            } else {
                filterViewHolder.setRowCount(1);
            }

            // Category 99 lists the locally stored favourites with no server request. A list of
            // size 1 holds only the header, so the no-match panel is shown.
            if (filterParams.cat == 99) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        filteredItems.clear();
                        filteredItems.add(filterViewHolder);
                        filteredItems.addAll(ScenariosManager.sharedInstance(activityRef.get()).getMyFavourites());
                        filtering = true;

                        recyclerView.setVisibility(View.GONE);
                        filteredRecyclerView.setVisibility(View.VISIBLE);

                        if (filteredItems.size() == 1) {
                            noMatchPanel.setVisibility(View.VISIBLE);
                        } else {
                            noMatchPanel.setVisibility(View.GONE);
                        }

                        progressBar.setVisibility(View.GONE);
                        filteredAdapter.notifyDataSetChanged();

                    }
                });
            } else {
                // Other filter sets are fetched from the server starting at page 1. The list stays
                // cleared, with the spinner visible, until ServerEvent fills it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.setVisibility(View.GONE);
                        filteredRecyclerView.setVisibility(View.VISIBLE);

                        layoutManager.smoothScrollToPosition(recyclerView, null, 0);

                        noMatchPanel.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        filteredAdapter.notifyDataSetChanged();
                    }
                });

                // The request is sent before the posted view changes run. Its reply is handled in
                // ServerEvent while `filtering` is true.
                WSManager.doBrowseScenarios(this, filterParams);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement MainInterface, or attaching fails with a RuntimeException. This
        // replaces any listener passed to newInstance.
        if (context instanceof MainInterface) {
            mainInterface = (MainInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Every navigation call in this fragment checks mainInterface for null, so clicks after
        // detach do nothing.
        mainInterface = null;
    }

    @Override
    public void reload() {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    public class NoAdsViewHolder extends RecyclerView.ViewHolder {
        NoAdsViewHolder(View v) {
            super(v);

            // The header's button starts the no-ads purchase through noAdsClickListener.
            v.findViewById(AppUtils.getID("bt", activityRef.get())).setOnClickListener(noAdsClickListener);
        }
    }

    public class FilterViewHolder extends RecyclerView.ViewHolder {
        public View all;
        LinearLayout firstRow, secondRow;
        /**
         * The chips in order bt1 to bt4. updateFilters and the search and shuffle handlers fill
         * them by index, so this order decides which chip shows which filter.
         */
        ArrayList<Button> filterButtons = new ArrayList<>();

        FilterViewHolder(View v) {
            super(v);

            all = v.findViewById(AppUtils.getID("all", activityRef.get()));

            Button button = (Button) v.findViewById(AppUtils.getID("bt1", activityRef.get()));
            // Each chip gets a scaled minimum height of 110, matching the row height set below,
            // and all share one click listener that acts on the chip's tag.
            button.setMinHeight((int) (110 * AppSettings.appScale));
            button.setOnClickListener(filterOptionClickListener);
            button = (Button) v.findViewById(AppUtils.getID("bt2", activityRef.get()));
            button.setMinHeight((int) (110 * AppSettings.appScale));
            button.setOnClickListener(filterOptionClickListener);
            button = (Button) v.findViewById(AppUtils.getID("bt3", activityRef.get()));
            button.setMinHeight((int) (110 * AppSettings.appScale));
            button.setOnClickListener(filterOptionClickListener);
            button = (Button) v.findViewById(AppUtils.getID("bt4", activityRef.get()));
            button.setMinHeight((int) (110 * AppSettings.appScale));
            button.setOnClickListener(filterOptionClickListener);

            filterButtons.add((Button) v.findViewById(AppUtils.getID("bt1", activityRef.get())));
            filterButtons.add((Button) v.findViewById(AppUtils.getID("bt2", activityRef.get())));
            filterButtons.add((Button) v.findViewById(AppUtils.getID("bt3", activityRef.get())));
            filterButtons.add((Button) v.findViewById(AppUtils.getID("bt4", activityRef.get())));

            firstRow = (LinearLayout) v.findViewById(AppUtils.getID("row1", activityRef.get()));
            secondRow = (LinearLayout) v.findViewById(AppUtils.getID("row2", activityRef.get()));

            ViewGroup.LayoutParams layoutParams = firstRow.getLayoutParams();
            AppUtils.setLayoutParams(layoutParams, -1, 110 * AppSettings.appScale, -1, -1, -1, -1);

            layoutParams = secondRow.getLayoutParams();
            AppUtils.setLayoutParams(layoutParams, -1, 110 * AppSettings.appScale, 20 * AppSettings.appScale, -1, -1, -1);
        }

        /**
         * One row makes the container 110 tall and hides the second row. Two rows make it 240: two
         * rows of 110 plus 20 spacing.
         */
        void setRowCount(int rows) {
            int spacing = (int) (20 * AppSettings.appScale);
            if (rows == 1) {
                ViewGroup.LayoutParams layoutParams = all.getLayoutParams();
                AppUtils.setLayoutParams(layoutParams, -1, 110 * AppSettings.appScale, spacing, spacing, spacing, spacing);
                secondRow.setVisibility(View.GONE);
            } else {
                ViewGroup.LayoutParams layoutParams = all.getLayoutParams();
                AppUtils.setLayoutParams(layoutParams, -1, 240 * AppSettings.appScale, spacing, spacing, spacing, spacing);
                secondRow.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void ServerEvent(WSTask.QueueEntry qEntry) {
        // Replies that arrive after the activity is gone or finishing are dropped, before any view
        // is touched.
        if (activityRef.get() == null || activityRef.get().isFinishing()) {
            return;
        }

        // A non-200 status shows an alert, with the retry message for 408 and the generic error
        // otherwise, then hides the spinner. The lists are left unchanged.
        if (qEntry.getResponseCode() != 200) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (qEntry.getResponseCode() == 408) {
                        AppUtils.showOKAlert(activityRef.get(), getString(AppUtils.getIDString("STR_NETWORK_ERROR_RETRY_MESSAGE", activityRef.get())), null, null);
                    } else {
                        AppUtils.showOKAlert(activityRef.get(), getString(AppUtils.getIDString("STR_ERROR", activityRef.get())), null, null);
                    }
                    progressBar.setVisibility(View.GONE);
                }
            });
        } else {
            // These WSManager sentinel replies carry no data, so only the spinner is hidden.
            if (qEntry.getResponse().equals(WSManager.TIMEOUT) || qEntry.getResponse().equals(WSManager.NORESULTS)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                return;
            }

            // Only browse and random replies are handled here. A nonzero "err.code" falls through
            // with no visible change.
            if (qEntry.getMethod() == WSManager.WS_BROWSE_SCENARIOS || qEntry.getMethod() == WSManager.WS_GET_RANDOM) {
                JsonParser parser = new JsonParser();
                JsonObject json = parser.parse(qEntry.getResponse()).getAsJsonObject();
                // get err
                JsonObject err = json.getAsJsonObject("err");
                int code = err.getAsJsonPrimitive("code").getAsInt();
                if (code == 0) {
                    JsonObject data = json.get("data").getAsJsonObject();

                    // Which has-more flag is written depends on `filtering` when the reply
                    // arrives, not when the request was sent.
                    if (!filtering) {
                        mainHasMore = data.getAsJsonPrimitive("has_more").getAsInt() == 1;
                    } else {
                        filteredHasMore = data.getAsJsonPrimitive("has_more").getAsInt() == 1;
                    }

                    JsonArray scenarios = data.getAsJsonArray("scenarios");

                    final ArrayList<Object> newScenarios = new ArrayList<>();
                    // The JSON is parsed on the calling thread into a fresh list. Only the list
                    // changes and view updates are posted to the handler.
                    SupportHelpers.parseScenariosJson(activityRef.get(), newScenarios, scenarios);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);

                            if (filtering) {
                                // When loading more, the trailing marker is removed only if it
                                // really is the "LOADING" string, and then the page is appended. A
                                // first page instead rebuilds the list behind the filter header.
                                if (filteredAdapter.isLoadingMore()) {
                                    // remove loader
                                    if (filteredItems.size() - 1 >= 0 && filteredItems.get(filteredItems.size() - 1) instanceof String && filteredItems.get(filteredItems.size() - 1).equals("LOADING")) {
                                        filteredItems.remove(filteredItems.size() - 1);
                                    }

                                    filteredItems.addAll(newScenarios);
                                    filteredAdapter.setLoadingMore(false);
                                } else {
                                    filteredItems.clear();
                                    filteredItems.add(filterViewHolder);
                                    filteredItems.addAll(newScenarios);
                                }

                                // Size 1 means only the header is present, so nothing matched.
                                if (filteredItems.size() == 1) {
                                    noMatchPanel.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // Removes the last entry without checking it; this relies on
                                // onBottomReached having appended the "LOADING" marker as the
                                // final item.
                                if (adapter.isLoadingMore()) {
                                    // remove loader
                                    items.remove(items.size() - 1);
                                    items.addAll(newScenarios);
                                    adapter.setLoadingMore(false);
                                } else {
                                    // A first page rebuilds the list. The no-ads header goes back
                                    // at index 0 only while ads are on.
                                    items.clear();
                                    if (AppSettings.useAds) {
                                        items.add(noAdsViewHolder);
                                    }
                                    items.addAll(newScenarios);
                                }

                                // With ads on, the header is always present, so the list can be
                                // empty only when ads are off and no scenarios came back.
                                if (items.size() == 0) {
                                    noMatchPanel.setVisibility(View.VISIBLE);
                                }
                            }

                            // Grid visibility follows `filtering` as it is when this post runs,
                            // and only the matching adapter is refreshed.
                            if (filtering) {
                                recyclerView.setVisibility(View.GONE);
                                filteredRecyclerView.setVisibility(View.VISIBLE);
                                filteredAdapter.notifyDataSetChanged();
                            } else {
                                recyclerView.setVisibility(View.VISIBLE);
                                filteredRecyclerView.setVisibility(View.GONE);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        }
    }

    //
    // MyRecyclerView.OnBottomReachedListener
    //


    @Override
    public void onBottomReached(RecyclerView v) {

        // Both grids report here, and `filtering` selects which list pages. A page is requested
        // only while the server reported more and the adapter is not already loading.
        if (!filtering) {
            if (mainHasMore && !adapter.isLoadingMore()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // The adapter is marked as loading before the marker is added, so the span
                        // lookup gives the marker a full row on the next layout. Example: page 1
                        // becomes 2 and the request is sent for page 2.
                        adapter.setLoadingMore(true);
                        items.add("LOADING");
                        browseParams.page++;

                        adapter.notifyDataSetChanged();

                        WSManager.doBrowseScenarios(ScenariosFragment.this, browseParams);
                    }
                });
            }
        } else {
            if (filteredHasMore && !filteredAdapter.isLoadingMore()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        filteredAdapter.setLoadingMore(true);
                        filteredItems.add("LOADING");
                        filterParams.page++;

                        filteredAdapter.notifyDataSetChanged();

                        WSManager.doBrowseScenarios(ScenariosFragment.this, filterParams);
                    }
                });
            }
        }
    }


    //
    // InAppsClientInterface
    //

    @Override
    public void onInAppsResponse(InAppsOperation operation) {
        // On success, the global ads flag is cleared and the no-ads state is saved through
        // ScenariosManager, then the host is told to remove ads.
        if (operation.isOk) {
            AppSettings.useAds = false;
            ScenariosManager.sharedInstance(activityRef.get()).setNoAds(1);

            // The header is checked for now but removed later on the handler, and
            // reloadPurchaseStatus removes it again by identity if it is still present.
            if (items.get(0) instanceof NoAdsViewHolder) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        items.remove(0);
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            if (mainInterface != null) {
                mainInterface.removeAds();
            }
        }
    }

    //
    // Runnables
    //

    private Runnable showSearchBarRunnable = new Runnable() {
        @Override
        public void run() {
            searchBar.setY(-AppSettings.barsHeight);
            searchBar.setVisibility(View.VISIBLE);

            AppUtils.playAnimatorFloat(searchBar, "y", searchBar.getY(), 0, 300, null, null);

            searchInput.requestFocus();
            overlayView.setVisibility(View.VISIBLE);

            AppUtils.showKeyboard(activityRef.get());
        }
    };

    /**
     * Slides the bar back up by one bar height. The bar is set to GONE only when the animation
     * ends, so it stays visible while it moves, while the overlay disappears at once.
     */
    private Runnable hideSearchBarRunnable = new Runnable() {
        @Override
        public void run() {

            searchBar.setY(0);

            AppUtils.playAnimatorFloat(searchBar, "y", 0, -AppSettings.barsHeight, 300, null, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    searchBar.setVisibility(View.GONE);
                }
            });

            AppUtils.hideKeyboard(activityRef.get(), searchInput.getWindowToken());

            overlayView.setVisibility(View.GONE);
        }
    };

    private View.OnClickListener galleryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mainInterface != null) {
                mainInterface.goMyCreations();
            }
        }
    };

    /**
     * Fires on the Enter key or the IME done action, and ignores empty text. It returns false in
     * every case, so the editor's default handling still runs.
     */
    private TextView.OnEditorActionListener searchActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {

            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                if (!searchInput.getText().toString().equals("")) {

                    handler.post(hideSearchBarRunnable);
                    AppUtils.hideKeyboard(activityRef.get(), searchInput.getWindowToken());

                    // Builds a fresh filterParams with every field at its default and the search
                    // text set, using a fixed page size of 51 rather than spanCount * 10.
                    handler.post(new Runnable() {
                        public void run() {
                            filterParams = new ScenarioBrowse();
                            filterParams.holes = 100;
                            filterParams.cat = 0;
                            filterParams.skin.clear();
                            filterParams.skin.add(200);
                            filterParams.gender.clear();
                            filterParams.gender.add(300);
                            filterParams.safe = 1;
                            filterParams.page = 1;
                            filterParams.rows = 51;
                            filterParams.mobile = 1;
                            filterParams.random = 0;
                            filterParams.search = searchInput.getText().toString();

                            filtering = true;

                            filteredLayoutManager.smoothScrollToPosition(filteredRecyclerView, null, 0);

                            filteredItems.clear();

                            filterViewHolder.filterButtons.get(0).setVisibility(View.INVISIBLE);
                            filterViewHolder.filterButtons.get(1).setVisibility(View.GONE);
                            filterViewHolder.filterButtons.get(2).setVisibility(View.GONE);
                            filterViewHolder.filterButtons.get(3).setVisibility(View.GONE);

                            Button button;

                            button = filterViewHolder.filterButtons.get(0);
                            button.setText(filterParams.search);
                            button.setVisibility(View.VISIBLE);
                            // Tag -99 matches no branch in filterOptionClickListener, so tapping
                            // this chip calls updateFilters with all-default params, which returns
                            // to the main grid.
                            button.setTag(-99); // NOTE: search tag
                            filterViewHolder.setRowCount(1);

                            // The request is sent before the view changes that follow. It runs
                            // inside the post, so `filtering` is already true when the reply
                            // arrives.
                            WSManager.doBrowseScenarios(ScenariosFragment.this, filterParams);

                            noMatchPanel.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);

                            recyclerView.setVisibility(View.GONE);
                            filteredRecyclerView.setVisibility(View.VISIBLE);
                            filteredAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            return false;
        }
    };

    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mainInterface != null) {
                // Opens the filter screen with the current filterParams object itself, not a copy
                // made here.
                mainInterface.goFilter(filterParams);
            }
        }
    };

    private View.OnClickListener shuffleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Shuffle resets every filter and sets random to 1. The request goes through
            // doGetRandomScenarios, whose reply ServerEvent handles as WS_GET_RANDOM.
            filterParams = new ScenarioBrowse();
            filterParams.holes = 100;
            filterParams.cat = 0;
            filterParams.skin.clear();
            filterParams.skin.add(200);
            filterParams.gender.clear();
            filterParams.gender.add(300);
            filterParams.safe = 1;
            filterParams.page = 1;
            filterParams.rows = 51;
            filterParams.mobile = 1;
            filterParams.random = 1;

            // Unlike search, the flag is set and the list cleared right away rather than in a
            // posted task.
            filtering = true;

            layoutManager.smoothScrollToPosition(recyclerView, null, 0);

            filteredItems.clear();

            filterViewHolder.filterButtons.get(0).setVisibility(View.INVISIBLE);
            filterViewHolder.filterButtons.get(1).setVisibility(View.GONE);
            filterViewHolder.filterButtons.get(2).setVisibility(View.GONE);
            filterViewHolder.filterButtons.get(3).setVisibility(View.GONE);

            Button button;

            button = filterViewHolder.filterButtons.get(0);
            button.setText(getResources().getString(AppUtils.getIDString("STR_RANDOM", activityRef.get())));
            button.setVisibility(View.VISIBLE);
            // Tapping this chip sets random back to 0. With every other field already at its
            // default, updateFilters then returns to the main grid.
            button.setTag(-100); // NOTE: random tag
            filterViewHolder.setRowCount(1);

            WSManager.doGetRandomScenarios(ScenariosFragment.this);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    noMatchPanel.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);

                    recyclerView.setVisibility(View.GONE);
                    filteredRecyclerView.setVisibility(View.VISIBLE);
                    filteredAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            handler.post(showSearchBarRunnable);
        }
    };

    private View.OnClickListener filterOptionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The chip's tag names the field to reset to its default, and updateFilters then
            // reapplies what is left. Example: with category and holes set, tapping the category
            // chip (tag 0) clears the category and refetches with only the holes chip showing.
            int option = (int) v.getTag();

            if (option == 0) {
                filterParams.cat = 0;
            } else if (option == 100) {
                filterParams.holes = 100;
            } else if (option == 200) {
                filterParams.skin.clear();
                filterParams.skin.add(200);
            } else if (option == 300) {
                filterParams.gender.clear();
                filterParams.gender.add(300);
            } else if (option == -100) { // NOTE: random tag
                filterParams.random = 0;
            }

            updateFilters(filterParams);
        }
    };

    private View.OnClickListener noAdsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A purchase starts only when the host provides an in-app interface that reports a
            // successful setup. This fragment is passed as the client, so the result arrives in
            // onInAppsResponse.
            if (mainInterface != null) {
                InAppsInterface inappInterface = mainInterface.getInAppInterface();

                if (inappInterface == null) {
                    return;
                }

                InAppsOperation opp = new InAppsOperation();
                opp.operation = 4496;
                if (inappInterface.isSetupSuccessful()) {
                    inappInterface.doPurchase(1, AppSettings.INAPPPREFIX + "noads", ScenariosFragment.this);
                }
            }
        }
    };

    private View.OnClickListener scenarioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The cell's tag is read as an index into the live list, and the entry there is cast
            // to Scenario. Untagged views are ignored.
            if (v.getTag() != null) {
                int item = (int) v.getTag();

                Scenario selectedScenario;

                if (filtering) {
                    selectedScenario = (Scenario) filteredItems.get(item);
                } else {
                    selectedScenario = (Scenario) items.get(item);
                }

                // The scenarios that follow the chosen one in the live list are passed along with
                // it when the scenario is opened for editing.
                ArrayList<Scenario> nextScenarios = getNextScenarios(selectedScenario.scenarioId);

                if (mainInterface != null) {
                    mainInterface.goEditScenario(false, selectedScenario.scenarioId, nextScenarios);
                }
            }
        }
    };
}
