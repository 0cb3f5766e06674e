/*
 * Callback that receives a scenario and whether its upload completed.
 */
package com.belberex.faceinhole.common;

import com.belberex.faceinhole.common.model.Scenario;

public interface UploadInterface {

	public void uploadComplete(Scenario scenario, boolean isComplete);
	
}
