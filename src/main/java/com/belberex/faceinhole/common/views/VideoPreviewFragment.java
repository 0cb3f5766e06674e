/*
 * Shows a preview of one video by embedding its YouTube link in a WebView iframe sized to the
 * screen, slides a top bar in from above, and offers buttons to buy the video or restore earlier
 * purchases. Views are looked up in onCreateView and then configured in onActivityCreated, so that
 * order is required. newInstance supplies the video, main interface and activity reference, and
 * onAttach sets the main interface again from the host. Buy and restore both report back through
 * onInAppsResponse, which records purchases in VideoManager and ScenariosManager and notifies the
 * main interface.
 */
package com.belberex.faceinhole.common.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.belberex.faceinhole.common.AppSettings;
import com.belberex.faceinhole.common.FragmentInterface;
import com.belberex.faceinhole.common.MainInterface;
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

public class VideoPreviewFragment extends Fragment implements YouTubePlayer.OnInitializedListener, FragmentInterface, InAppsClientInterface {
    /**
     * Assigned by newInstance and again by onAttach, then cleared in onDetach, which is why every
     * use checks for null first.
     */
    private MainInterface mainInterface;
    /**
     * Held weakly so the fragment does not keep the activity alive; every resource and id lookup
     * goes through get(), which returns null once the activity has been collected.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Only assigned in newInstance; the buy, preview and response code all read it.
     */
    private Video video;

    private FrameLayout player;
    private WebView webView;
    private FrameLayout topBar;

    /**
     * Created on each restore click and dismissed when a non-purchase response arrives in
     * onInAppsResponse.
     */
    private AlertDialog restoreDialog;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment.
     */
    private Handler handler = new Handler();



    //
    // Bought
    //
    private View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Builds the SKU as INAPPPREFIX + "video." + id, so video id 12 gives the prefix
            // followed by "video.12". If billing setup has not succeeded, the click does nothing.
            if(mainInterface!=null && mainInterface.getInAppInterface()!=null) {
                InAppsInterface inappsInterface = mainInterface.getInAppInterface();
                StringBuilder sb = new StringBuilder(50);
                sb.append(AppSettings.INAPPPREFIX).append("video.");
                sb.append(video.id);
                InAppsOperation operation = new InAppsOperation();
                operation.operation = 4496;

                if (inappsInterface.isSetupSuccessful()) {
                    // Passing this fragment as the client makes the result arrive in
                    // onInAppsResponse.
                    inappsInterface.doPurchase(1, sb.toString(), VideoPreviewFragment.this);
                }
            }
        }
    };

    private View.OnClickListener restoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(mainInterface!=null && mainInterface.getInAppInterface()!=null) {
                InAppsInterface inappsInterface = mainInterface.getInAppInterface();
                InAppsOperation operation = new InAppsOperation();
                operation.operation = 8848;

                if (inappsInterface.isSetupSuccessful()) {
                    // A non-cancelable spinner stays up until the restore answer reaches
                    // onInAppsResponse, which dismisses it.
                    restoreDialog = new SpotsDialog.Builder().setContext(activityRef.get()).setCancelable(false).setMessage(getResources().getString(AppUtils.getIDString("STR_STORE_RESTORING", activityRef.get()))).build();
                    restoreDialog.show();

                    inappsInterface.doQueryPurchases(VideoPreviewFragment.this);
                }
            }
        }
    };



    //
    // Show Preview
    //
    private Runnable showPreviewRunnable = new Runnable() {
        @Override
        public void run() {
            // Places the bar one bar height above its resting spot, then animates y back to 0 with
            // 300 as the duration argument.
            topBar.setY(-AppSettings.barsHeight);
            AppUtils.playAnimatorFloat(topBar, "y", topBar.getY(), 0, 300, null, null);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement MainInterface; attaching to any other context throws.
        if (context instanceof MainInterface) {
            mainInterface = (MainInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainInterface = null;
    }

    /**
     * Fields are set directly rather than through an arguments Bundle, so only this factory fills
     * in the video and activity reference.
     */
    public static VideoPreviewFragment newInstance(Video video, MainInterface mainInterface, Activity activity) {
        VideoPreviewFragment fragment = new VideoPreviewFragment();
        fragment.video = video;
        fragment.mainInterface = mainInterface;
        fragment.activityRef = new WeakReference<Activity>(activity);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Width is the screen width minus 40 scaled units, and height keeps an 858:480 ratio. With
        // screenWidth 1080 and appScale 1, width is 1040 and height is 1040*480/858 = 581 after
        // integer division. Multiplying before dividing keeps that precision.
        int paddingX = (int) (40*AppSettings.appScale);
        int playerWidth = AppSettings.screenWidth - paddingX;
        int playerHeight = playerWidth*480/858;

        // get video code
        int indexStartVideo = video.preview.lastIndexOf("v=");
        String videoId = video.preview.substring(indexStartVideo+2);
        final String html = "<html><body><iframe style=\"float:middle;width:100%;height:100%\" width=\"" + playerWidth + "\" height=\"" + playerHeight + "\" src=\"https://www.youtube.com/embed/" + videoId + "\" frameborder=\"0\" allowfullscreen></iframe></body></html>";

        // The casts need the player's parent to be a LinearLayout and the WebView's parent to be a
        // FrameLayout, otherwise a ClassCastException is thrown.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) player.getLayoutParams();
        params.width = playerWidth;
        params.height = playerHeight;

        FrameLayout.LayoutParams paramsWeb = (FrameLayout.LayoutParams) webView.getLayoutParams();
        paramsWeb.width = playerWidth;
        paramsWeb.height = playerHeight;

        // An initial scale of 1, together with the wide viewport and overview mode set below,
        // makes the page fit the view's width.
        webView.setInitialScale(1);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setEnableSmoothTransition(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(true);

        webSettings.setAppCacheEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        // The iframe page is loaded inline, so no local file is involved.
        webView.loadData(html, "text/html", "utf-8");

        webView.setVisibility(View.VISIBLE);

        // Posting defers the slide-in until after onActivityCreated returns and the current
        // message finishes.
        handler.post(showPreviewRunnable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout and view ids are resolved by name through the activity, so activityRef must
        // already be set by newInstance.
        View view = inflater.inflate(AppUtils.getIDLayout("videopreview_fragment", activityRef.get()), container, false );
        view.setOnClickListener(AppSettings.emptyClick); // disable

        player = view.findViewById(AppUtils.getID("player", activityRef.get()));

        // topBar
        topBar = view.findViewById(AppUtils.getID("topBar", activityRef.get()));
        // Gives the top bar a height of 172 scaled units.
        AppUtils.setLayoutParams(topBar.getLayoutParams(), -1, 172 * AppSettings.appScale, -1 , -1, -1, -1);

        // content
        FrameLayout content = view.findViewById(AppUtils.getID("content", activityRef.get()));
        int paddingX = (int) (40*AppSettings.appScale);
        // Content height is contentHeight minus two bar heights. It is shifted down by one bar
        // height so it starts below the top bar.
        AppUtils.setLayoutParams(content.getLayoutParams(), -1 , AppSettings.contentHeight-AppSettings.barsHeight*2 , paddingX , paddingX, paddingX, paddingX);
        content.setY(AppSettings.barsHeight);

        view.findViewById(AppUtils.getID("btHome", activityRef.get())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mainInterface!=null) {
                    mainInterface.onFragmentBack();
                }
            }
        });
        // The home button is a square 70% of the bar height, truncated to int.
        double buttonSize = AppSettings.barsHeight*0.7;
        AppUtils.setLayoutParams(view.findViewById(AppUtils.getID("btHome", activityRef.get())).getLayoutParams(), (int) buttonSize , (int) buttonSize , -1 ,-1, -1, -1 );

        Button btBuy = view.findViewById(AppUtils.getID("btBuy", activityRef.get()));
        AppUtils.setLayoutParams(btBuy.getLayoutParams(), 700 * AppSettings.appScale, 138 * AppSettings.appScale, -1 , -1, -1, -1);
        AppUtils.setTextProperties(btBuy, AppSettings.fontLight, 55* AppSettings.appScale);
        btBuy.setOnClickListener(buyClickListener);

        // btRestore
        Button btRestore = view.findViewById(AppUtils.getID("btRestore", activityRef.get()));
        AppUtils.setLayoutParams(btRestore.getLayoutParams(), 700 * AppSettings.appScale, 138 * AppSettings.appScale, -1 , -1, -1, -1);
        AppUtils.setTextProperties(btRestore, AppSettings.fontLight, 55* AppSettings.appScale);
        btRestore.setOnClickListener(restoreClickListener);

        // Looked up here because onActivityCreated configures and loads it afterward.
        webView = view.findViewById(AppUtils.getID("webView", activityRef.get()));

        return view;
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean restored) {
        // Do any work here to cue video, play video, etc.
        if (!restored && video!=null) {
            // Uses the first "v=", whereas onActivityCreated uses the last; the two match when the
            // link holds only one.
            int indexStartVideo = video.preview.indexOf("v=");
            youTubePlayer.addFullscreenControlFlag(8);
            youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);

            youTubePlayer.cueVideo(video.preview.substring(indexStartVideo+2));
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
    }

    /**
     * reload, updateUISize and reloadPurchaseStatus do nothing for this fragment.
     */
    @Override
    public void reload() {
    }

    @Override
    public void updateUISize() {
    }

    @Override
    public void onInAppsResponse(InAppsOperation operation) {
        // Only 4496 is handled as a purchase result. Every other operation code is handled as the
        // answer to the restore purchases query, so the restore dialog is dismissed here.
        if(operation.operation==4496) {
            // On success the video is marked bought both on this object and through VideoManager.
            // The purchase status is then reloaded, this fragment is popped, and the editor opens
            // for the same video.
            if(operation.isOk) {
                video.bought = 1;
                VideoManager.sharedInstance(activityRef.get()).setBought(video.id);

                if(mainInterface!=null) {
                    mainInterface.requestReloadPurchaseStatus();
                    mainInterface.onFragmentBack();
                    mainInterface.goEditVideo(video);
                }
            }

        }

        else {
            // Any response that is not the purchase code ends the restore spinner, whether it
            // succeeded or not.
            if (restoreDialog != null)
                restoreDialog.dismiss();
            if (operation.isOk) {
                // Each SKU is matched in order: an exact createmyscenario SKU, then one containing
                // ".video.all", then ".noads", and otherwise the text after the last dot is parsed
                // as a video id. For example, the prefix followed by "video.12" gives 12. A
                // non-numeric tail throws NumberFormatException.
                for (UserPurchase purchase : operation.purchases) {
                    if (purchase.sku.equals(AppSettings.INAPPPREFIX + "createmyscenario")) {
                        ScenariosManager.sharedInstance(activityRef.get()).setCreateOwn(1);
                    } else if (purchase.sku.contains(".video.all")) {
                        VideoManager.sharedInstance(activityRef.get()).setBuyAll(1);
                    } else if (purchase.sku.contains(".noads")) {
                        AppSettings.useAds = false;
                        ScenariosManager.sharedInstance(activityRef.get()).setNoAds(1);
                        if (mainInterface != null) {
                            mainInterface.removeAds();
                        }
                        MyLog.d(MyLog.logName, "RESTORE: NOADS");
                    } else {
                        // videos basic
                        int videoId = Integer.parseInt(purchase.sku.substring(purchase.sku.lastIndexOf(".") + 1));
                        // Ids that VideoManager does not know are skipped without an error.
                        Video v = VideoManager.sharedInstance(activityRef.get()).getVideo(videoId);
                        if (v != null) {
                            VideoManager.sharedInstance(activityRef.get()).setBought(v.id);

                            // The title is logged only when MyLog.LEVEL equals Log.ERROR.
                            if (MyLog.LEVEL == Log.ERROR)
                                MyLog.d(MyLog.logName, "RESTORE: " + v.title);
                        }
                    }
                }
                if(mainInterface!=null) {
                    mainInterface.requestReloadPurchaseStatus();
                }

                // The success alert is shown even when no purchases were returned.
                AppUtils.showOKAlert(activityRef.get(), getResources().getString(AppUtils.getIDString("STR_DONE", activityRef.get())), getResources().getString(AppUtils.getIDString("STR_STORE_RESTORED", activityRef.get())), null);
            } else {
                // A failed query changes no purchase state and only shows an error alert.
                AppUtils.showOKAlert(activityRef.get(), getResources().getString(AppUtils.getIDString("STR_ERROR", activityRef.get())), getResources().getString(AppUtils.getIDString("STR_STORE_RESTORED_FAIL", activityRef.get())), null);
            }
        }
    }

    @Override
    public void reloadPurchaseStatus() {
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

}
