/*
 * Shows the video catalogue as a grid and handles buying and restoring video purchases.
 * onCreateView builds a GridLayoutManager whose first cell, while hasBuyAll is false, is a
 * full-width buy-all banner, so adapter positions run one ahead of indices in the videos list in
 * that state. The restore and buy-all buttons start store operations through the host's
 * InAppsInterface, and results come back through onInAppsResponse, which records purchases in
 * VideoManager and ScenariosManager and then refreshes the grid. The videos list and the hasBuyAll
 * flag are shared by the adapter, the span lookup and the purchase callback, and the refresh
 * methods called from outside post their work through the handler.
 */
package com.belberex.faceinhole.common.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belberex.faceinhole.common.AppSettings;
import com.belberex.faceinhole.common.FragmentInterface;
import com.belberex.faceinhole.common.MainInterface;
import com.belberex.faceinhole.common.core.MyRecyclerView;
import com.belberex.faceinhole.common.core.ScenariosManager;
import com.belberex.faceinhole.common.core.VideoManager;
import com.belberex.faceinhole.common.model.Video;
import com.belberex.inapps.InAppsClientInterface;
import com.belberex.inapps.InAppsInterface;
import com.belberex.inapps.InAppsOperation;
import com.belberex.inapps.UserPurchase;
import com.belberex.utils.AppUtils;
import com.belberex.utils.MyLog;

import dmax.dialog.SpotsDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VideoFragment extends Fragment implements FragmentInterface, InAppsClientInterface {

    /**
     * Set only by newInstance; every layout, resource and manager lookup goes through get(), so
     * the fragment is expected to be built with that factory.
     */
    private WeakReference<Activity> activityRef;

    private MainInterface mainInterface;

    private MyRecyclerView recyclerView;
    private RecycleAdapter adapter;

    /**
     * Created with no explicit Looper, so posted work runs on the looper of the thread that
     * constructed the fragment; reload and reloadPurchaseStatus touch the adapter through it.
     */
    private Handler handler = new Handler();

    private ArrayList<Video> videos;
    /**
     * Number of grid columns, also the divisor for cell width in onBindViewHolder.
     */
    private int spanCount = 3;
    /**
     * While false, the banner occupies position 0, getItemCount adds one, and video positions are
     * shifted by one.
     */
    private boolean hasBuyAll;
    /**
     * Kept as a field so onInAppsResponse can dismiss the dialog opened by the restore click.
     */
    private AlertDialog restoreDialog;

    /**
     * spanCount has to be final before onCreateView builds the GridLayoutManager, so the tablet
     * case is set here in the constructor.
     */
    public VideoFragment() {
        if(AppSettings.isTablet) {
            spanCount = 5;
        }
    }

    @Override
    public void updateUISize() {
        FrameLayout.LayoutParams prms;

        prms = (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
        // Subtracts two bar heights from the content height; for example, a content height of 1800
        // and bars of 120 give a height of 1560.
        prms.height = AppSettings.contentHeight - 2* AppSettings.barsHeight;
    }

    @Override
    public void reloadPurchaseStatus(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Re-reading both values from VideoManager updates bought flags, item count and
                // banner presence together before the adapter is notified.
                videos = VideoManager.sharedInstance(activityRef.get()).getVideos();
                hasBuyAll = VideoManager.sharedInstance(activityRef.get()).hasBuyAll();

                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void reload(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement MainInterface; otherwise attaching fails at once with a
        // RuntimeException instead of failing later on a null interface.
        if (context instanceof MainInterface) {
            mainInterface = (MainInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, which is why each listener and callback checks mainInterface for null
        // before using it.
        mainInterface = null;
    }

    public static VideoFragment newInstance(MainInterface iface, Activity act) {
        VideoFragment fragment = new VideoFragment();
        fragment.mainInterface = iface;
        fragment.activityRef = new WeakReference<Activity>(act);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Read before the span lookup and adapter are created, since both depend on it for the
        // first layout.
        hasBuyAll = VideoManager.sharedInstance(activityRef.get()).hasBuyAll();

        ViewGroup.LayoutParams prms;
        View v = inflater.inflate(AppUtils.getIDLayout("video_fragment", activityRef.get()), container, false);

        FrameLayout topBar = (FrameLayout) v.findViewById(AppUtils.getID("topBar", activityRef.get()));
        prms = topBar.getLayoutParams();
        // The top bar is stretched to the parent's width, with a height scaled from 172 units by
        // appScale.
        AppUtils.setLayoutParams(prms, ViewGroup.LayoutParams.MATCH_PARENT, 172*AppSettings.appScale, -1, -1, -1, -1);

        ImageButton bt = (ImageButton) v.findViewById(AppUtils.getID("btRestore", activityRef.get()));
        bt.setOnClickListener(restoreClickListener);

        recyclerView = (MyRecyclerView) v.findViewById(AppUtils.getID("recyclerView", activityRef.get()));
        adapter = new RecycleAdapter(activityRef.get());
        recyclerView.setAdapter(adapter);
        GridLayoutManager manager = new GridLayoutManager(activityRef.get(), spanCount);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // the buy-all banner takes a whole row
                switch(position) {
                    case 0:
                        // With 3 columns and no buy-all yet, position 0 spans 3 and each video row
                        // below holds 3 cells; once hasBuyAll is true, position 0 is an ordinary
                        // video with span 1.
                        return hasBuyAll?1:spanCount;
                    default:
                        return 1;
                }
            }
        });

        recyclerView.setLayoutManager(manager);

        // The list is assigned after setAdapter, but the adapter reads it only once the first
        // layout pass asks for counts and bindings.
        videos = VideoManager.sharedInstance(activityRef.get()).getVideos();

        return v;
    }

    private View.OnClickListener restoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mainInterface != null && mainInterface.getInAppInterface() != null) {
                InAppsInterface iface = mainInterface.getInAppInterface();
                InAppsOperation op = new InAppsOperation();

                // Marks the request as a restore; onInAppsResponse checks this same code to
                // recognise a restore result.
                op.operation = 8848;
                // When store setup has not succeeded, the click does nothing: no dialog is shown
                // and no query starts.
                if (iface.isSetupSuccessful() == true) {

                    restoreDialog = new SpotsDialog.Builder()
                            .setContext(activityRef.get())
                            .setMessage(getResources().getString(AppUtils.getIDString("STR_STORE_RESTORING", activityRef.get())))
                            .setCancelable(false)
                            .build();
                    restoreDialog.show();
                    // The dialog cannot be cancelled, so it stays up until onInAppsResponse
                    // dismisses it.
                    iface.doQueryPurchases(VideoFragment.this);
                }
            }
        }
    };


    @Override
    public void onInAppsResponse(InAppsOperation operation) {
        // The dialog is dismissed first, so both the success and failure paths end with just their
        // own alert on screen.
        if (operation.operation == 8848) {
            if(restoreDialog != null) {
                restoreDialog.dismiss();
            }

            if(operation.isOk == true) {
                // set purchases
                for (UserPurchase purchase : operation.purchases) {

                    // SKUs are checked in this order: the exact create-own SKU, then anything
                    // containing ".noads", then ".video.all", and anything else is treated as a
                    // single video.
                    if (purchase.sku.equals(AppSettings.INAPPPREFIX + "createmyscenario")) {
                        ScenariosManager.sharedInstance(activityRef.get()).setCreateOwn(1);
                        MyLog.d(MyLog.logName, "RESTORE: CREATE");
                    }else if (purchase.sku.contains(".noads")) {
                        // Turns ads off both in the in-memory setting and in the persisted
                        // ScenariosManager flag, then asks the host to take down the ads already
                        // showing.
                        AppSettings.useAds = false;
                        ScenariosManager.sharedInstance(activityRef.get()).setNoAds(1);
                        if (mainInterface != null) {
                            mainInterface.removeAds();
                        }

                        MyLog.d(MyLog.logName, "RESTORE: NOADS");

                    } else if (purchase.sku.contains(".video.all")) {
                        // Marks every video both in storage and in the in-memory list, so cells
                        // rebound later already show them as bought.
                        for (Video video: videos) {
                            VideoManager.sharedInstance(activityRef.get()).setBought(video.id);
                            video.bought = 1;
                            MyLog.d(MyLog.logName, "BUY ALL: " + video.title);
                        }
                        VideoManager.sharedInstance(activityRef.get()).setBuyAll(1);
                        hasBuyAll = true;
                    } else {
                        // The text after the last dot is taken as the numeric video id; for
                        // example, a SKU ending in ".12" marks video 12. An id with no matching
                        // video is skipped.
                        int videoID = Integer.parseInt(purchase.sku.substring(purchase.sku.lastIndexOf(".") + 1));
                        Video video = VideoManager.sharedInstance(activityRef.get()).getVideo(videoID);
                        if(video != null) {
                            VideoManager.sharedInstance(activityRef.get()).setBought(video.id);

                            MyLog.d(MyLog.logName, "RESTORE: " + video.title);
                        }
                    }
                }
                // Asks the host to refresh purchase state once, after all restored purchases are
                // stored, rather than once per purchase.
                if (mainInterface != null) {
                    mainInterface.requestReloadPurchaseStatus();
                }
                AppUtils.showOKAlert(activityRef.get(), getResources().getString(AppUtils.getIDString("STR_DONE", activityRef.get())), getResources().getString(AppUtils.getIDString("STR_STORE_RESTORED", activityRef.get())), null);
            }else{
                AppUtils.showOKAlert(activityRef.get(), getResources().getString(AppUtils.getIDString("STR_ERROR", activityRef.get())), getResources().getString(AppUtils.getIDString("STR_STORE_RESTORED_FAIL", activityRef.get())), null);
            }
        }
        // Result of the buy-all purchase started by buyAllClickListener; a failed result changes
        // nothing.
        if (operation.operation == 4496) {
            if(operation.isOk == true) {
                // Only the stored flags are set here; the in-memory list picks up the bought state
                // when reloadPurchaseStatus re-reads videos.
                for (Video video: videos) {
                    VideoManager.sharedInstance(activityRef.get()).setBought(video.id);
                    MyLog.d(MyLog.logName, "BUY ALL: " + video.title);
                }
                VideoManager.sharedInstance(activityRef.get()).setBuyAll(1);
                hasBuyAll = true;
                // the banner row goes now, with the flag that counts it
                adapter.notifyDataSetChanged();

                // Posts a second refresh that reloads videos and hasBuyAll from VideoManager, so
                // the grid matches the stored state.
                reloadPurchaseStatus();
            }
        }
    }

    private View.OnClickListener buyAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mainInterface != null && mainInterface.getInAppInterface() != null) {
                InAppsInterface iface = mainInterface.getInAppInterface();
                InAppsOperation op = new InAppsOperation();

                op.operation = 4496;
                if (iface.isSetupSuccessful() == true) {
                    // The purchase result comes back to this fragment through onInAppsResponse
                    // under code 4496.
                    iface.doPurchase(1, AppSettings.INAPPPREFIX + "video.all", VideoFragment.this);
                }
            }
        }
    };

    @Override
    public boolean onBackPressed(){
        return false;
    }


    private class RecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        public class ViewHolder extends RecyclerView.ViewHolder {
            public String id;
            public ImageView image;
            public ProgressBar loading;
            ImageView cartView;
            int position;

            ViewHolder(View itemView) {
                super(itemView);
                loading = (ProgressBar) itemView.findViewById(AppUtils.getID("loading", context));
                image = (ImageView) itemView.findViewById(AppUtils.getID("preview", context));
                image.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // position is the value saved at bind time, so a tap reads whatever cell
                        // this holder showed last.
                        int type = adapter.getItemViewType(position);
                        Video video;

                        switch(type) {
                            case 1:
                                // Maps the adapter position back to a list index: with the banner
                                // present, position 4 is videos[3], and without it, position 4 is
                                // videos[4].
                                if (!hasBuyAll) {
                                    video = videos.get(position - 1);
                                }else {
                                    video = videos.get(position);
                                }

                                if(mainInterface != null) {
                                    // An unbought video opens the preview; a bought video, or any
                                    // video once everything is bought, opens the editor.
                                    if (!hasBuyAll && video.bought != 1) {
                                        mainInterface.goVideoPreview(video);
                                    }else{
                                        mainInterface.goEditVideo(video);
                                    }
                                }
                                break;

                            default:
                                break;
                        }
                    }
                });
                cartView = (ImageView) itemView.findViewById(AppUtils.getID("cart", context));
            }
        }

        private class BuyAllViewHolder extends RecyclerView.ViewHolder {
            private View buyAllView;

            BuyAllViewHolder(View itemView) {
                super(itemView);
                // The banner's outer view is kept so onBindViewHolder can set its width to the
                // screen width.
                buyAllView = itemView.findViewById(AppUtils.getID("theView", context));
                View button = itemView.findViewById(AppUtils.getID("bt", context));

                button.setOnClickListener(buyAllClickListener);
            }
        }


        private Context context;
        RecycleAdapter(Context ctx){
            context = ctx;
        }




        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(context);

            View view;
            // View type 0 always gets the banner layout and holder, and any other type gets a grid
            // cell; onBindViewHolder casts on the same types.
            switch(viewType) {
                case 0:
                    view = inflater.inflate(AppUtils.getIDLayout("cell_buyall_element", context), parent, false);
                    return new BuyAllViewHolder(view);
                default:
                    view = inflater.inflate(AppUtils.getIDLayout("video_grid_element", context), parent, false);
                    return new ViewHolder(view);

            }
        }

        // type 0 is the buy-all banner shown first until everything is bought
        @Override
        public int getItemViewType(int position) {
            if(!hasBuyAll && position == 0) return 0;

            return 1;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            Video video;
            int type = getItemViewType(position);

            switch(type) {
                case 0:
                    BuyAllViewHolder bholder = (BuyAllViewHolder)holder;
                    ViewGroup.LayoutParams prms;
                    prms = bholder.buyAllView.getLayoutParams();
                    // Forces the banner to the full screen width, matching the full-row span from
                    // the span lookup.
                    AppUtils.setLayoutParams(prms, AppSettings.screenWidth, -1, -1, -1, -1, -1);
                    break;
                case 1:
                    ViewHolder vholder = (ViewHolder)holder;

                    if (!hasBuyAll) {
                        video = videos.get(position - 1);
                    } else {
                        video = videos.get(position);
                    }

                    // Saved for the click listener, which has no position argument of its own.
                    vholder.position = vholder.getAdapterPosition();
                    ViewGroup.LayoutParams params;
                    Point size = new Point();
                    // Each cell is one column wide: on a 1080-pixel screen with 3 columns, that is
                    // 360 pixels.
                    size.x = (AppSettings.screenWidth / spanCount);
                    // Height keeps the reference preview's aspect ratio with integer division; a
                    // 16 by 9 reference would give 360 * 9 / 16 = 202.
                    size.y = (size.x * AppSettings.previewVideoRefSize.y) / AppSettings.previewVideoRefSize.x;

                    params = vholder.image.getLayoutParams();
                    AppUtils.setLayoutParams(params, size.x, size.y, -1, -1, -1, -1);

                    params = vholder.cartView.getLayoutParams();
                    AppUtils.setLayoutParams(params, 80*AppSettings.appScale, 80*AppSettings.appScale, -1, -1, -1, -1);

                    // The cart badge is shown only on videos that are still for sale.
                    if (hasBuyAll || video.bought == 1) {
                        vholder.cartView.setVisibility(View.GONE);
                    }else{
                        vholder.cartView.setVisibility(View.VISIBLE);
                    }

                    String url = String.format("file:///android_asset/%d_thumb.jpg", video.id);
                    Glide.with(context)
                            .load(url)
                            .into(vholder.image);

                    break;
            }
        }


        @Override
        public int getItemCount() {
            // With 10 videos this returns 11 while the banner is shown, and 10 once everything is
            // bought.
            return hasBuyAll ? videos.size() : videos.size() + 1;
        }
    }
}
