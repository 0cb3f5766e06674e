package com.belberex.faceinhole.common;

import com.belberex.faceinhole.common.model.Scenario;
import com.belberex.faceinhole.common.model.ScenarioBrowse;
import com.belberex.faceinhole.common.model.Video;
import com.belberex.inapps.InAppsInterface;

import java.util.ArrayList;

/**
 * Navigation and service calls a screen makes on its host. goEditScenario takes the default flag,
 * the scenario id and the hole list. doUpload reports back through UploadInterface.uploadComplete.
 * onFlagScenario opens the report for one scenario.
 */
public interface MainInterface {

	/**
	 * Go to Create your own
	 */
	void goCreateYourOwn();
	
	/**
	 * Go to Creator
	 */
	void goCreateScenario();

	/**
	 * Did Create
	 */
	void didCreateScenario();
	
	/**
	 * Go to My Creations
	 */
	void goMyCreations();
	
	/*
	 * Remove Ads
	 */
	void removeAds();
	
	/*
	 * Update Filter
	 */
	void onUpdateFilter(ScenarioBrowse f);
	
	/*
	 * User Back
	 */
	void onFragmentBack();
	
	/*
	 * Reload Gallery Items
	 */
	void requestReload();
	
	/*
	 * Reload PurchaseButtons
	 */
	void requestReloadPurchaseStatus();
	
	/*
	 * Go to Gallery filter
	 */
	void goFilter(ScenarioBrowse s);
	
	/*
	 * Go to Editor
	 */
	void goEditScenario(boolean isDefault, String scenarioId, ArrayList<Scenario> holes);
	
	/*
	 * Go to Video Preview
	 */
	void goVideoPreview(Video video);
	/*
	 * Go to Video Editor
	 */
	void goEditVideo(Video video);
	
	/*
	 * Get In-app Interface
	 */
	InAppsInterface getInAppInterface();
	
	/*
	 * Send user Feedback
	 */
	void onSendFeedback();
	
	/*
	 * Go Flag/Report
	 */
	void onFlagScenario(Scenario s);
	
	/****
	 * Upload
	 */
	void doUpload(Scenario scenario, UploadInterface caller);

}
