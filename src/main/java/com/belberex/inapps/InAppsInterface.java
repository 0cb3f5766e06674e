package com.belberex.inapps;

import java.util.ArrayList;

/**
 * One store's in-app purchases. Results reach the listener as an InAppsOperation.
 */
public interface InAppsInterface {

    boolean isSetupSuccessful();

    void destroy();

    void doPurchase(int purchaseType, String sku, InAppsClientInterface listener);

    void doQueryInventory(int type, InAppsClientInterface listener, ArrayList<String> skus);

    void doQueryPurchases(InAppsClientInterface listener);
}
