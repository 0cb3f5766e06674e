package com.belberex.faceinhole.common;

/**
 * Contract for screens that reload content, purchase status and layout size when asked.
 */
public interface FragmentInterface {

	/*
	 * Reload Scenarios
	 */
	void reload();

	/*
	 * Reload Purchase Status
	 */
	void reloadPurchaseStatus();
		
	/*
	 * Update Layout if orientation changes
	 */
	void updateUISize();
	
	/*
	 * User back
	 */
	boolean onBackPressed();
}
