/*
 * Stub implementation of the in-app purchase interface: the constructor ignores its Context, the
 * request and destroy methods do nothing and never call their listener, and setup counts as
 * successful only when apiKey is non-null.
 */
package com.belberex.inapps;

import android.content.Context;

import java.util.ArrayList;

public class InAppsAmazon implements InAppsInterface {

    private String apiKey;
    private boolean initialized = false;

    public InAppsAmazon(Context ctx) {
    }

    @Override
    public boolean isSetupSuccessful() {
        return apiKey != null;
    }

    @Override
    public void destroy() {

    }

    @Override
    public void doPurchase(int purchaseType, String sku, InAppsClientInterface listener) {

    }

    @Override
    public void doQueryInventory(int type, InAppsClientInterface listener, ArrayList<String> skus) {

    }

    @Override
    public void doQueryPurchases(InAppsClientInterface listener) {

    }
}
