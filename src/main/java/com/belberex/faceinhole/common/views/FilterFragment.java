/*
 * Shows a full-screen filter picker with four single-choice button groups (category, number of
 * holes, skin, gender) and writes the picked values into a ScenarioBrowse when the user confirms.
 * newInstance stores the filter, activity and host callback. onCreateView tags each button with an
 * int, selects the buttons that match the filter and gives each group its own listener. Each group
 * listener selects the tapped button, resets conflicting groups through performClick and calls
 * updateApplyLabel, which sets the shared unchanged flag by comparing the selection with the
 * filter. The apply listener reads that flag to decide whether to call onUpdateFilter before
 * onFragmentBack, while the bar slide animations are posted to a Handler from the lifecycle
 * callbacks.
 */
package com.belberex.faceinhole.common.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belberex.faceinhole.common.AppSettings;
import com.belberex.faceinhole.common.FragmentInterface;
import com.belberex.faceinhole.common.MainInterface;
import com.belberex.faceinhole.common.model.ScenarioBrowse;
import com.belberex.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FilterFragment extends Fragment implements FragmentInterface {

    /**
     * Set in newInstance and again in onAttach from the host context, then cleared in onDetach, so
     * the apply listener does nothing once the fragment is detached.
     */
    private MainInterface mainInterface;
    /**
     * Held weakly and used for every resource id lookup through AppUtils; onCreateView and
     * updateApplyLabel call get() without a null check, so the activity must still be alive while
     * the view is built or a button is clicked.
     */
    private WeakReference<Activity> activityRef;
    /**
     * The filter being edited, the same object the caller passed in unless it was null, so the
     * apply listener's writes are visible through the caller's reference.
     */
    private ScenarioBrowse scenarioBrowse;

    private FrameLayout topBar;
    private FrameLayout bottomBar;
    private Button applyButton;

    /**
     * Filled in onCreateView in a fixed order. Index 0 of each list is that group's All button,
     * which the listeners rely on when they reset a group with get(0).performClick().
     */
    private ArrayList<Button> catButtons = new ArrayList<>();
    private ArrayList<Button> holeButtons = new ArrayList<>();
    private ArrayList<Button> skinButtons = new ArrayList<>();
    private ArrayList<Button> genderButtons = new ArrayList<>();

    /**
     * Becomes false once any group's selected button differs from scenarioBrowse; recomputed by
     * updateApplyLabel after each group click and read by applyListener.
     */
    private boolean unchanged = true;

    private OnClickListener applyListener  = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mainInterface != null) {
                // When nothing differs, the filter is left untouched and only the back navigation
                // happens.
                if(!unchanged) {
                    // Each group writes the tag of its first selected button, and a group with no
                    // selected button keeps its old value. Choosing All stores that group's own
                    // tag, for example holes becomes 100 and skin becomes a list holding only 200.
                    for (Button bt : catButtons) {
                        if (bt.isSelected()) {
                            scenarioBrowse.cat = (int) bt.getTag();
                            break;
                        }
                    }
                    for (Button bt : holeButtons) {
                        if (bt.isSelected()) {
                            scenarioBrowse.holes = (int) bt.getTag();
                            break;
                        }
                    }
                    for (Button bt : skinButtons) {
                        if (bt.isSelected()) {
                            // The filter keeps only the one selected tag: clear() drops any
                            // earlier entries before the new one is added.
                            scenarioBrowse.skin.clear();
                            scenarioBrowse.skin.add((int) bt.getTag());
                            break;
                        }
                    }
                    for (Button bt : genderButtons) {
                        if (bt.isSelected()) {
                            scenarioBrowse.gender.clear();
                            scenarioBrowse.gender.add((int) bt.getTag());
                            break;
                        }
                    }
                    mainInterface.onUpdateFilter(scenarioBrowse);
                }
                mainInterface.onFragmentBack();
            }
        }
    };

    private OnClickListener catListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tags are compared by reference. This matches because v is itself one of the listed
            // buttons and carries the same Integer object.
            for(Button bt : catButtons) {
                if(bt.getTag() == v.getTag()) {
                    bt.setSelected(true);
                }
                else
                    bt.setSelected(false);
            }
            // Tag 99 is the favourites button, and choosing it resets holes, skin and gender to
            // their All buttons. Those clicks reach the other listeners with tags 100, 200 and
            // 300, so none of them resets the category again and the chain stops after one step.
            if((int)v.getTag() == 99) {
                holeButtons.get(0).performClick();
                skinButtons.get(0).performClick();
                genderButtons.get(0).performClick();
            }
            updateApplyLabel();
        }
    };

    private OnClickListener holeListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            for(Button bt : holeButtons) {
                if(bt.getTag() == v.getTag()) {
                    bt.setSelected(true);
                }
                else
                    bt.setSelected(false);
            }
            // Any hole count other than All sends the category back to All. For example, tapping
            // btHoleTwo (tag 2) selects it and then clicks btCatAll; catListener sees tag 0, not
            // 99, so it leaves holes alone.
            if((int)v.getTag() != 100)
                catButtons.get(0).performClick();
            updateApplyLabel();
        }
    };

    private OnClickListener skinListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            for(Button bt : skinButtons) {
                if(bt.getTag() == v.getTag()) {
                    bt.setSelected(true);
                }
                else
                    bt.setSelected(false);
            }
            // Same rule as for holes: any skin choice other than All (200) resets the category to
            // All.
            if((int)v.getTag() != 200)
                catButtons.get(0).performClick();
            updateApplyLabel();
        }
    };

    private OnClickListener genderListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            for(Button bt : genderButtons) {
                if(bt.getTag() == v.getTag()) {
                    bt.setSelected(true);
                }
                else
                    bt.setSelected(false);
            }
            // Same rule again: any gender other than All (300) resets the category to All.
            if((int)v.getTag() != 300)
                catButtons.get(0).performClick();
            updateApplyLabel();
        }
    };

    /**
     * Bound to the looper of the thread that constructs the fragment; the bar Runnables posted to
     * it run only after the lifecycle callback that posts them has returned.
     */
    private Handler handler = new Handler();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement MainInterface, otherwise attaching fails with a
        // RuntimeException.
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
     * The filter, activity and callback go straight into fields rather than into fragment
     * arguments. A null filter is replaced by a fresh ScenarioBrowse, so later code reads
     * scenarioBrowse's fields and lists without null checks.
     */
    public static FilterFragment newInstance(ScenarioBrowse scenarioBrowse, MainInterface mainInterface, Activity activity) {
        FilterFragment f = new FilterFragment();
        f.scenarioBrowse = scenarioBrowse;
        f.activityRef = new WeakReference<>(activity);
        if(f.scenarioBrowse == null)
            f.scenarioBrowse = new ScenarioBrowse();
        f.mainInterface = mainInterface;
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both bars are moved off screen and slid in; posting defers this until after
        // onActivityCreated returns.
        handler.post(showTopBar);
        handler.post(showBottomBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layouts, ids and strings are looked up by name through AppUtils with the activity as
        // context.
        View v = inflater.inflate(AppUtils.getIDLayout("filter_fragment", activityRef.get()), container, false);
        v.setOnClickListener(AppSettings.emptyClick);
        // Padding around the scrolling content is 40 scaled units; with appScale 1.5 it is 60.
        int inPadding = (int)(AppSettings.appScale * 40);

        topBar = v.findViewById(AppUtils.getID("topBar", activityRef.get()));
        AppUtils.setLayoutParams(topBar.getLayoutParams(), -1.0F, AppSettings.barsHeight, -1.0F, -1.0F, -1.0F, -1.0F);

        bottomBar = v.findViewById(AppUtils.getID("bottomBar", activityRef.get()));
        AppUtils.setLayoutParams(bottomBar.getLayoutParams(), -1.0F, AppSettings.barsHeight, -1.0F, -1.0F, -1.0F, -1.0F);

        ScrollView scroll = v.findViewById(AppUtils.getID("content", activityRef.get()));
        // The scroll height is the space between the two bars minus padding at top and bottom. For
        // example, contentHeight 1800, barsHeight 150 and inPadding 40 give 1800 - 300 - 80 =
        // 1420.
        AppUtils.setLayoutParams(scroll.getLayoutParams(), -1.0F, AppSettings.contentHeight - AppSettings.barsHeight * 2 - inPadding * 2, inPadding, inPadding, inPadding, inPadding);

        // Places the scroll view directly below the top bar.
        scroll.setY(AppSettings.barsHeight);

        TextView title = v.findViewById(AppUtils.getID("title", activityRef.get()));
        AppUtils.setTextProperties(title, AppSettings.fontLight, AppSettings.appScale * 68.0F);

        title = v.findViewById(AppUtils.getID("title_cats", activityRef.get()));
        AppUtils.setTextProperties(title, AppSettings.fontBold, AppSettings.appScale * 50.0F);

        title = v.findViewById(AppUtils.getID("title_holes", activityRef.get()));
        AppUtils.setTextProperties(title, AppSettings.fontBold, AppSettings.appScale * 50.0F);

        title = v.findViewById(AppUtils.getID("title_skin", activityRef.get()));
        AppUtils.setTextProperties(title, AppSettings.fontBold, AppSettings.appScale * 50.0F);

        title = v.findViewById(AppUtils.getID("title_gender", activityRef.get()));
        AppUtils.setTextProperties(title, AppSettings.fontBold, AppSettings.appScale * 50.0F);

        applyButton = v.findViewById(AppUtils.getID("bt", activityRef.get()));
        AppUtils.setTextProperties(applyButton, AppSettings.fontLight, AppSettings.appScale * 60.0F);
        AppUtils.setLayoutParams(applyButton.getLayoutParams(), AppSettings.screenWidth / 2, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F);
        applyButton.setOnClickListener(applyListener);

        // Each button's tag is the int value the filter stores for that choice, and 99 marks
        // favourites. The setSelected(true) calls on the All buttons are overwritten by the
        // selection loops further down.
        Button bt = v.findViewById(AppUtils.getID("btCatAll", activityRef.get()));
        bt.setSelected(true);
        bt.setTag(0);
        catButtons.add(bt);

        bt = v.findViewById(AppUtils.getID("btCatAdv", activityRef.get()));
        bt.setTag(5);
        catButtons.add(bt);

        bt = v.findViewById(AppUtils.getID("btCatArt", activityRef.get()));
        bt.setTag(8);
        catButtons.add(bt);

        bt = v.findViewById(AppUtils.getID("btCatBooks", activityRef.get()));
        bt.setTag(13);
        catButtons.add(bt);

        bt = v.findViewById(AppUtils.getID("btCatCostumes", activityRef.get()));
        bt.setTag(14);
        catButtons.add(bt);

        bt = v.findViewById(AppUtils.getID("btCatFilm", activityRef.get()));
        bt.setTag(1);
        catButtons.add(bt);

        bt = v.findViewById(AppUtils.getID("btCatMisc", activityRef.get()));
        bt.setTag(10);
        catButtons.add(bt);

        bt = v.findViewById(AppUtils.getID("btCatKids", activityRef.get()));
        bt.setTag(11);
        catButtons.add(bt);

        bt = v.findViewById(AppUtils.getID("btCatMusic", activityRef.get()));
        bt.setTag(2);
        catButtons.add(bt);

        bt = v.findViewById(AppUtils.getID("btCatPeople", activityRef.get()));
        bt.setTag(6);
        catButtons.add(bt);

        bt = v.findViewById(AppUtils.getID("btCatSports", activityRef.get()));
        bt.setTag(4);
        catButtons.add(bt);

        bt = v.findViewById(AppUtils.getID("btCatFavs", activityRef.get()));
        bt.setTag(99);
        catButtons.add(bt);

        // The All buttons of the other groups use tags 100, 200 and 300, which the listeners test
        // to decide whether to reset the category.
        bt = v.findViewById(AppUtils.getID("btHoleAll", activityRef.get()));
        bt.setTag(100);
        bt.setSelected(true);
        holeButtons.add(bt);

        bt = v.findViewById(AppUtils.getID("btHoleOne", activityRef.get()));
        bt.setTag(1);
        holeButtons.add(bt);

        bt = v.findViewById(AppUtils.getID("btHoleTwo", activityRef.get()));
        bt.setTag(2);
        holeButtons.add(bt);

        bt = v.findViewById(AppUtils.getID("btHoleThree", activityRef.get()));
        bt.setTag(3);
        holeButtons.add(bt);


        bt = v.findViewById(AppUtils.getID("btSkinAll", activityRef.get()));
        bt.setTag(200);
        bt.setSelected(true);
        skinButtons.add(bt);

        bt = v.findViewById(AppUtils.getID("btSkinLight", activityRef.get()));
        bt.setTag(1);
        skinButtons.add(bt);

        bt = v.findViewById(AppUtils.getID("btSkinDark", activityRef.get()));
        bt.setTag(2);
        skinButtons.add(bt);

        bt = v.findViewById(AppUtils.getID("btGenderAll", activityRef.get()));
        bt.setTag(300);
        bt.setSelected(true);
        genderButtons.add(bt);

        bt = v.findViewById(AppUtils.getID("btGenderMan", activityRef.get()));
        bt.setTag(1);
        genderButtons.add(bt);

        bt = v.findViewById(AppUtils.getID("btGenderWoman", activityRef.get()));
        bt.setTag(2);
        genderButtons.add(bt);

        bt = v.findViewById(AppUtils.getID("btGenderKids", activityRef.get()));
        bt.setTag(3);
        genderButtons.add(bt);

        // Styles and wires every category button, then selects the one whose tag equals
        // scenarioBrowse.cat. If no tag matches, no category button ends up selected.
        for(Button btTmp : catButtons) {
            AppUtils.setTextProperties(btTmp, AppSettings.fontLight, AppSettings.appScale * 45.0F);
            AppUtils.setLayoutParams(btTmp.getLayoutParams(), -1.0F, AppSettings.appScale * 140.0F, -1.0F, -1.0F, -1.0F, -1.0F);
            btTmp.setOnClickListener(catListener);
            if(scenarioBrowse != null && scenarioBrowse.cat == (int)btTmp.getTag())
                btTmp.setSelected(true);
            else
                btTmp.setSelected(false);
        }

        for(Button btTmp : holeButtons) {
            AppUtils.setTextProperties(btTmp, AppSettings.fontLight, AppSettings.appScale * 45.0F);
            AppUtils.setLayoutParams(btTmp.getLayoutParams(), -1.0F, AppSettings.appScale * 140.0F, -1.0F, -1.0F, -1.0F, -1.0F);
            btTmp.setOnClickListener(holeListener);
            if(scenarioBrowse.holes == (int)btTmp.getTag())
                btTmp.setSelected(true);
            else
                btTmp.setSelected(false);
        }

        // An empty skin list counts as All (200); otherwise only the first entry decides the
        // selection, so [2] selects btSkinDark.
        int skinType = 200;
        if(scenarioBrowse.skin.size() > 0)
            skinType = scenarioBrowse.skin.get(0);
        for(Button btTmp : skinButtons) {
            AppUtils.setTextProperties(btTmp, AppSettings.fontLight, AppSettings.appScale * 45.0F);
            AppUtils.setLayoutParams(btTmp.getLayoutParams(), -1.0F, AppSettings.appScale * 140.0F, -1.0F, -1.0F, -1.0F, -1.0F);
            btTmp.setOnClickListener(skinListener);
            if(skinType == (int)btTmp.getTag())
                btTmp.setSelected(true);
            else
                btTmp.setSelected(false);
        }

        // Gender follows the same rule, with 300 standing for All when the list is empty.
        int gen = 300;
        if(scenarioBrowse.gender.size() > 0)
            gen = scenarioBrowse.gender.get(0);
        for(Button btTmp : genderButtons) {
            AppUtils.setTextProperties(btTmp, AppSettings.fontLight, AppSettings.appScale * 45.0F);
            AppUtils.setLayoutParams(btTmp.getLayoutParams(), -1.0F, AppSettings.appScale * 140.0F, -1.0F, -1.0F, -1.0F, -1.0F);
            btTmp.setOnClickListener(genderListener);
            if(gen == (int)btTmp.getTag())
                btTmp.setSelected(true);
            else
                btTmp.setSelected(false);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        // The slide-out animations are posted, so they start after this callback returns and still
        // act on the bars of the view being torn down.
        handler.post(hideTopBar);
        handler.post(hideBottomBar);

        super.onDestroyView();
    }

    /**
     * Compares the first selected button of each group with the filter, using the same empty-list
     * defaults (200 and 300) as onCreateView so an untouched group counts as unchanged. For
     * example, with cat 5 stored and btCatFilm (tag 1) selected, unchanged becomes false and the
     * button is relabelled with STR_FILTER_APPLY instead of STR_FILTER_BACK.
     */
    private void updateApplyLabel() {
        unchanged = true;
        for(Button btTmp : catButtons) {
            if(btTmp.isSelected()) {
                if((int)btTmp.getTag() != scenarioBrowse.cat)
                    unchanged = false;
                break;
            }
        }
        for(Button btTmp : holeButtons) {
            if(btTmp.isSelected()) {
                if((int)btTmp.getTag() != scenarioBrowse.holes)
                    unchanged = false;
                break;
            }
        }

        int type = 200;
        if(scenarioBrowse.skin.size() > 0)
            type = scenarioBrowse.skin.get(0);
        for(Button btTmp : skinButtons) {
            if(btTmp.isSelected()) {
                if((int)btTmp.getTag() != type)
                    unchanged = false;
                break;
            }
        }

        int gen = 300;
        if(scenarioBrowse.gender.size() > 0)
            gen = scenarioBrowse.gender.get(0);
        for(Button btTmp : genderButtons) {
            if(btTmp.isSelected()) {
                if((int)btTmp.getTag() != gen)
                    unchanged = false;
                break;
            }
        }

        if(unchanged) {
            applyButton.setText(getResources().getString(AppUtils.getIDString("STR_FILTER_BACK", activityRef.get())));
        } else {
            applyButton.setText(getResources().getString(AppUtils.getIDString("STR_FILTER_APPLY", activityRef.get())));
        }
    }

    //AnimationTimers
    private Runnable showTopBar = new Runnable() {
        @Override
        public void run() {
            // Starts one bar height above the top edge and slides to y 0 with a duration of 300.
            topBar.setY(-AppSettings.barsHeight);
            AppUtils.playAnimatorFloat(topBar, "y", topBar.getY(), 0, 300, null, null);
        }
    };

    private Runnable showBottomBar = new Runnable() {
        @Override
        public void run() {
            bottomBar.setY(-AppSettings.barsHeight);
            // Animates from contentHeight, just below the content area, up to contentHeight -
            // barsHeight, so the bar ends flush with the bottom of the content.
            AppUtils.playAnimatorFloat(bottomBar,"y", AppSettings.contentHeight, AppSettings.contentHeight - AppSettings.barsHeight, 300, null, null);
        }
    };

    private Runnable hideTopBar = new Runnable() {
        @Override
        public void run() {
            // Reverse of showTopBar: slides from 0 back to one bar height above the top edge.
            AppUtils.playAnimatorFloat(topBar,"y", 0, -AppSettings.barsHeight, 300, null, null);
        }
    };

    private Runnable hideBottomBar = new Runnable() {
        @Override
        public void run() {
            bottomBar.setY(-AppSettings.barsHeight);
            // Slides down from its place at the bottom, the reverse of showBottomBar.
            AppUtils.playAnimatorFloat(bottomBar,"y", AppSettings.contentHeight - AppSettings.barsHeight, AppSettings.contentHeight, 300, null, null);
        }
    };

    /**
     * These FragmentInterface hooks have empty bodies: this screen has nothing to resize, reload
     * or refresh.
     */
    @Override
    public void updateUISize() {
    }

    @Override
    public void reloadPurchaseStatus() {
    }

    @Override
    public void reload() {
    }

    /**
     * Returns false and does no back handling of its own.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }
}
