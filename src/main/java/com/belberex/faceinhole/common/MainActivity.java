/*
 * Starts the app. onCreate fills the static AppSettings from the screen, resources and device,
 * then loads the SQLCipher libraries, creates the database and scenario managers, and picks a
 * store implementation for in-app purchases. After that it lays out the main bar and puts the
 * scenario gallery in mainContent. Every other screen is a fragment that addOnTop puts in
 * topContent and pushes on the back stack, so Back or onFragmentBack pops it. Fragments call back
 * through MainInterface, and reload or purchase-status requests fan out to every attached fragment
 * that implements FragmentInterface.
 */
package com.belberex.faceinhole.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belberex.faceinhole.common.core.DataBaseHelper;
import com.belberex.faceinhole.common.core.ScenariosManager;
import com.belberex.faceinhole.common.core.WSManager;
import com.belberex.faceinhole.common.model.Scenario;
import com.belberex.faceinhole.common.model.ScenarioBrowse;
import com.belberex.faceinhole.common.model.Video;
import com.belberex.faceinhole.common.views.CreationsFragment;
import com.belberex.faceinhole.common.views.EditorFragment;
import com.belberex.faceinhole.common.views.FilterFragment;
import com.belberex.faceinhole.common.views.MoreFragment;
import com.belberex.faceinhole.common.views.MyEditorFragment;
import com.belberex.faceinhole.common.views.ScenariosFragment;
import com.belberex.faceinhole.common.views.UploadFragment;
import com.belberex.faceinhole.common.views.VideoEditorFragment;
import com.belberex.faceinhole.common.views.VideoFragment;
import com.belberex.faceinhole.common.views.VideoPreviewFragment;
import com.belberex.inapps.InAppsAmazon;
import com.belberex.inapps.InAppsAndroid;
import com.belberex.inapps.InAppsClientInterface;
import com.belberex.inapps.InAppsInterface;
import com.belberex.inapps.InAppsOperation;
import com.belberex.utils.AppUtils;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The launcher. Sets AppSettings, the database and the in-app interface, shows the scenario
 * gallery with a bar below it, and hosts every other screen as a fragment added on top.
 */
public class MainActivity extends FragmentActivity implements MainInterface, InAppsClientInterface {

	/**
	 * Chosen once in onCreate from the device check. It is used for the create-your-own purchase,
	 * handed to fragments by getInAppInterface and released in onDestroy.
	 */
	private InAppsInterface inAppsInterface;
	/**
	 * Kept so onUpdateFilter can pass a new filter straight to the gallery, which stays in
	 * mainContent and never goes on the back stack.
	 */
	private ScenariosFragment scenariosFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragments keep their arguments in fields, so none is restored from a saved state.
		super.onCreate(null);

		Point size = AppUtils.getScreenSize(this);
		AppSettings.screenWidth = size.x;
		AppSettings.screenHeight = size.y;
		AppSettings.density = getResources().getDisplayMetrics().density;
		AppSettings.statusBarHeight = AppUtils.getStatusBarHeight(this);
		AppSettings.navigationHeight = AppUtils.getNavigationBarHeight(this);
		// The screens are designed for a 1080 px wide screen with 150 px bars.
		AppSettings.appScale = size.x / 1080f;
		// Example: a 720 px wide screen gives appScale 720 / 1080 = 0.667 and bars of (int) (150 *
		// 0.667) = 100 px.
		AppSettings.barsHeight = (int) (150 * AppSettings.appScale);
		// Height between the status bar and the navigation bar, e.g. 1920 - 63 - 126 = 1731.
		AppSettings.contentHeight = size.y - AppSettings.statusBarHeight - AppSettings.navigationHeight;
		// A screen of 7 inches or more by getScreenInches counts as a tablet.
		AppSettings.isTablet = AppUtils.getScreenInches(this) >= 7;
		// Both flags take the same device check, so the store implementation chosen below follows
		// it.
		AppSettings.isKindle = AppSettings.useAmazonServices = AppUtils.isFireDevice();
		AppSettings.fontLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
		AppSettings.fontBold = Typeface.DEFAULT_BOLD;
		AppSettings.fontSF = Typeface.create("sans-serif-condensed", Typeface.BOLD);
		// Filter values are paired in order with the entries of the named string array, so each
		// array needs at least as many entries as values are given here (12, 4, 3 and 4).
		AppSettings.catsLabels = labels("filter_cats_labels", 0, 5, 8, 13, 14, 1, 10, 11, 2, 6, 4, 99);
		AppSettings.holesLabels = labels("filter_holes_labels", 100, 1, 2, 3);
		AppSettings.skinLabels = labels("filter_skin_labels", 200, 1, 2);
		AppSettings.genderLabels = labels("filter_gender_labels", 300, 1, 2, 3);
		AppSettings.previewRefSize = new Point(640, 480);
		AppSettings.previewVideoRefSize = new Point(640, 360);
		// Product ids are built as the package name, a dot and a suffix, as goCreateYourOwn does.
		AppSettings.INAPPPREFIX = getPackageName() + ".";

		// Static request fields for the web service layer, set before any manager exists.
		WSManager.DEVICE = android.os.Build.MODEL;
		WSManager.LANG = Locale.getDefault().getLanguage();
		// The SQLCipher native libraries must be loaded before DataBaseHelper opens its database.
		SQLiteDatabase.loadLibs(this);
		DataBaseHelper.sharedInstance(this);
		AppSettings.useAds = ScenariosManager.sharedInstance(this).hasNoAds();
		inAppsInterface = AppSettings.useAmazonServices ? new InAppsAmazon(this) : new InAppsAndroid(this);

		// Layouts and views are looked up by resource name through AppUtils.
		setContentView(AppUtils.getIDLayout("main_activity", this));
		View bar = findViewById(AppUtils.getID("mainBar", this));
		// The bar height follows appScale, so it keeps the 150 px design proportion at any width.
		bar.getLayoutParams().height = AppSettings.barsHeight;
		findViewById(AppUtils.getID("btVideos", this)).setOnClickListener(v -> addOnTop(VideoFragment.newInstance(this, this)));
		findViewById(AppUtils.getID("btCreate", this)).setOnClickListener(v -> goCreateYourOwn());
		findViewById(AppUtils.getID("btMore", this)).setOnClickListener(v -> addOnTop(MoreFragment.newInstance(this, this)));

		scenariosFragment = ScenariosFragment.newInstance(this, this);
		// commitNow attaches the gallery synchronously, so scenariosFragment is attached before
		// onCreate returns and any callback can reach it.
		getSupportFragmentManager().beginTransaction().add(AppUtils.getID("mainContent", this), scenariosFragment).commitNow();
	}

	/**
	 * Builds a map of filter value to label by position, with values[i] getting texts[i]. Too few
	 * array entries throw an index exception, extra entries are ignored, and a repeated value
	 * keeps the later text.
	 */
	private HashMap<Integer, String> labels(String arrayName, int... values) {
		String[] texts = getResources().getStringArray(getResources().getIdentifier(arrayName, "array", getPackageName()));
		HashMap<Integer, String> map = new HashMap<>();
		for (int i = 0; i < values.length; i++) map.put(values[i], texts[i]);
		return map;
	}

	/**
	 * Adds the screen over the gallery and records the transaction on the back stack, so a single
	 * pop removes just this screen. A plain commit runs later on the main thread.
	 */
	private void addOnTop(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().add(AppUtils.getID("topContent", this), fragment).addToBackStack(null).commit();
	}

	/**
	 * The last fragment in the manager's list is taken as the one shown on top, or null when there
	 * is none.
	 */
	private Fragment topFragment() {
		java.util.List<Fragment> fragments = getSupportFragmentManager().getFragments();
		return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
	}

	/**
	 * Tries the store app's own scheme first and falls back to the store's web page when no app
	 * handles that scheme.
	 */
	public static void openOnAmazonMarket(Activity activity, String packageName) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + packageName)));
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=" + packageName)));
		}
	}

	/**
	 * The top fragment can consume Back by returning true. Otherwise the activity pops the back
	 * stack, or finishes when only the gallery is left.
	 */
	@Override
	public void onBackPressed() {
		Fragment top = topFragment();
		if (top instanceof FragmentInterface && ((FragmentInterface) top).onBackPressed()) return;
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// The check covers the case where onCreate ended before the interface was set.
		if (inAppsInterface != null) inAppsInterface.destroy();
		super.onDestroy();
	}

	@Override
	public void goCreateYourOwn() {
		// Opens the scenario maker if the purchase is already recorded. Otherwise it starts
		// purchase type 1, and the answer comes to onInAppsResponse on this activity.
		if (ScenariosManager.sharedInstance(this).hasCreateOwn()) goCreateScenario();
		else inAppsInterface.doPurchase(1, AppSettings.INAPPPREFIX + "createmyscenario", this);
	}

	/** The answer to the "createmyscenario" purchase asked for in goCreateYourOwn. */
	@Override
	public void onInAppsResponse(InAppsOperation operation) {
		// A purchase that did not succeed is ignored. On success, setCreateOwn(1) is stored before
		// the editor opens, so later taps skip the purchase.
		if (operation.isOk) {
			ScenariosManager.sharedInstance(this).setCreateOwn(1);
			goCreateScenario();
		}
	}

	@Override
	public void goCreateScenario() {
		addOnTop(MyEditorFragment.newInstance(this, this));
	}

	@Override
	public void didCreateScenario() {
		// Every fragment reloads so that lists such as the gallery can show the new scenario.
		requestReload();
	}

	@Override
	public void goMyCreations() {
		addOnTop(CreationsFragment.newInstance(this, this));
	}

	@Override
	public void removeAds() {
		// The shared flag is cleared first, so fragments that reload their purchase status already
		// see ads off. Nothing is stored here.
		AppSettings.useAds = false;
		requestReloadPurchaseStatus();
	}

	@Override
	public void onUpdateFilter(ScenarioBrowse f) {
		scenariosFragment.updateFilters(f);
	}

	@Override
	public void onFragmentBack() {
		// Pops only the latest screen on top, because the gallery itself is never on the back
		// stack.
		getSupportFragmentManager().popBackStack();
	}

	@Override
	public void requestReload() {
		// Every attached fragment that implements FragmentInterface reloads, the gallery included.
		// Other fragments are skipped.
		for (Fragment f : getSupportFragmentManager().getFragments())
			if (f instanceof FragmentInterface) ((FragmentInterface) f).reload();
	}

	@Override
	public void requestReloadPurchaseStatus() {
		for (Fragment f : getSupportFragmentManager().getFragments())
			if (f instanceof FragmentInterface) ((FragmentInterface) f).reloadPurchaseStatus();
	}

	@Override
	public void goFilter(ScenarioBrowse s) {
		addOnTop(FilterFragment.newInstance(s, this, this));
	}

	@Override
	public void goEditScenario(boolean isDefault, String scenarioId, ArrayList<Scenario> holes) {
		addOnTop(EditorFragment.newInstance(scenarioId, isDefault, holes, this, this));
	}

	@Override
	public void goVideoPreview(Video video) {
		addOnTop(VideoPreviewFragment.newInstance(video, this, this));
	}

	@Override
	public void goEditVideo(Video video) {
		addOnTop(VideoEditorFragment.newInstance(video, this, this));
	}

	@Override
	public InAppsInterface getInAppInterface() {
		// Fragments use this to share the activity's single store connection.
		return inAppsInterface;
	}

	@Override
	public void onSendFeedback() {
		// The address comes from the feedback_email string resource, and the chooser title is
		// empty.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(AppUtils.getIDString("feedback_email", this))));
		startActivity(Intent.createChooser(intent, ""));
	}

	@Override
	public void onFlagScenario(Scenario s) {
		// The report screen receives only the scenario's filename.
		startActivity(new Intent(this, FlagActivity.class).putExtra("filename", s.filename));
	}

	@Override
	public void doUpload(Scenario scenario, UploadInterface caller) {
		// The upload screen gets the caller to report back to, as well as this activity.
		addOnTop(UploadFragment.newInstance(this, caller, scenario, this));
	}
}
